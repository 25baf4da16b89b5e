package com.fenvimex.platform.payment.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.fenvimex.platform.JLogger;

/**
 * Observes the billing responses that ResponseHandler dispatches. The market's buy page is
 * started from the given context, and purchase state changes are passed on on the handler's thread.
 */
public abstract class PurchaseObserver {
	private static final String LOG_TAG = "GOOG_IAP";

	private final Context mContext;
	private final Handler mHandler;

	public PurchaseObserver(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * Shows the market's buy page for a purchase request.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			pendingIntent.send(mContext, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			JLogger.e(LOG_TAG, "buy page could not be started: " + e.getMessage());
		}
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload);
			}
		});
	}
}
