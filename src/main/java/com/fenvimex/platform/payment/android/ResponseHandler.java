package com.fenvimex.platform.payment.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenvimex.platform.JLogger;
import com.fenvimex.samuraiempire.GameActivity;

public class ResponseHandler {
	private static final String LOG_TAG = "GOOG_IAP";
	
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	/**
	 * This is called when we receive a response code from Android Market for
	 * a RequestPurchase request that we made. This is used for reporting
	 * various errors and also for acknowledging that an order was sent to
	 * the server. This is NOT used for any purchase state changes. All
	 * purchase state changes are received in the {@link PurchaseObserver}.
	 * 
	 * @param context the context
	 * @param request the RequestPurchase request for which we made a purchase
	 * @param responseCode a ResponseCode for the request
	 */
	public static void responseCodeReceived(Context context,
			BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context,
			BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}
	
	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}
	
	public static void buyPageIntentResponse(PendingIntent pendingIntent,
			Intent purchaseIntent) {
		if (sPurchaseObserver == null) {
			JLogger.d(LOG_TAG, "UI is not running");
			return;
		}

		sPurchaseObserver.startBuyPageActivity(pendingIntent, purchaseIntent);
	}

	/**
	 * This is called when the state of a purchased product has changed
	 * (for example, it has been purchased, canceled, or refunded).
	 * On a background thread, a purchased product's stored quantity is
	 * increased, a cancel or refund is reported to the game, and the
	 * change is then passed on to the registered {@link PurchaseObserver}.
	 *
	 * @param context the context
	 * @param purchaseState the purchase state of the product
	 * @param productId the Android Market product id (sku) of the product
	 * @param orderId a string containing the ordered ID for a purchase
	 * @param purchaseTime	the time the product was purchased, in milliseconds 
	 * 						since the epoch (Jan. 1, 1970)
	 * @param developerPayload	a developer-specified string that Android Market sends 
	 * 							back with purchase state
	 */
	public static void purchaseResponse(final Context context,
			final Consts.PurchaseState purchaseState, final String productId, final String orderId, final long purchaseTime,
			final String developerPayload) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {

					JLogger.e(LOG_TAG, "ResponseHandler.purchaseResponse( state:"+String.valueOf(purchaseState)+", productId:"
							+productId+", orderId:"+orderId+", developerPayload:"+developerPayload);
			        
					if ( purchaseState == Consts.PurchaseState.PURCHASED ) {
						JLogger.d(LOG_TAG, "start Get Diamond");
						SharedPreferences pref = context.getSharedPreferences("com.fenvimex.japanlife.d14m0nd5", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();							
						int iQuantity = pref.getInt(productId, 0);
						
						if ( iQuantity > 0 )
						{
							iQuantity++;
						}
						else
						{
							iQuantity = 1;
						}
						
						edit.putInt(productId, iQuantity);
						edit.commit();
						JLogger.d(LOG_TAG, "Products saved: " + productId + " Quantity = " + iQuantity);
						
						JLogger.d(LOG_TAG, "end Get Diamond");
					}
					else if ( purchaseState == Consts.PurchaseState.CANCELED ) {
						JLogger.d(LOG_TAG, "Purchase cancelled");
						GameActivity.OnMarketPaymentCancelled(productId);
					}
					else if ( purchaseState == Consts.PurchaseState.REFUNDED ) {
						JLogger.d(LOG_TAG, "Purchase refunded");
						GameActivity.OnMarketPaymentRefunded(productId);
					}
					else
					{ 
						JLogger.e(LOG_TAG, "Unrecognized PurchaseState");
					}
					
					synchronized (ResponseHandler.class) {
						JLogger.e(LOG_TAG, "ResponseHandler.purchaseResponse : "+String.valueOf(sPurchaseObserver));
						if (sPurchaseObserver != null) {
							sPurchaseObserver.postPurchaseStateChange(
									purchaseState, productId, purchaseTime, developerPayload);
						}
					}
				}
			}).start();
		} catch (Exception e) {
			JLogger.e(LOG_TAG, e.getClass().getName() + " > " + e.getMessage());
		}
	}
}
