/*
 * Wraps the billing service in a single shared manager. onCreate must run first: it stores the
 * context, creates the handler, builds the observer and the billing service, and registers the
 * observer with ResponseHandler. onStop and onStart unregister and re-register that observer, and
 * onDestroy unbinds the service. Request response codes reach the inner observer, which maps them
 * to listener callbacks. Purchase state changes enter through the static method and are posted to
 * the handler's thread before reaching the listener.
 */
package com.fenvimex.platform.payment.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.fenvimex.platform.JLogger;

public class GooglePaymentManager {
	private static Context s_cContext = null;
	private static GooglePaymentManager s_cInstance = null;
	private static String LOG_TAG = "GOOG_IAP";
	
	private Handler m_pHandler = null;
	private InternalPurchaseObserver m_pPurchaseObserver = null;
	private BillingService m_pBillingService = null;
	private GooglePaymentListener m_pListener = null;
	
	
	private GooglePaymentManager() { 
		
	}
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static GooglePaymentManager getInstance() {
		if(s_cInstance == null) {
			s_cInstance = new GooglePaymentManager();
		}
		
		return s_cInstance;
	}
	
	/**
	 * isPaymentSupported, confirmPurchases and internalPostPurchaseStateChanged use the fields set
	 * here without null checks, so this must run before them.
	 */
	public void onCreate(Context pContext) {
		// Context
		s_cContext = pContext;
		
		// Google Purchase Service Handler and Observer
		m_pHandler = new Handler();
		// The observer is built after s_cContext is stored because its constructor passes that
		// context to PurchaseObserver. It also copies the current listener, so a listener set
		// before onCreate still reaches it.
		m_pPurchaseObserver = new InternalPurchaseObserver(this, m_pHandler);
		
		// Google Billing Service
		m_pBillingService = new BillingService();
		m_pBillingService.setContext(s_cContext);
		
		// Purchase Observer register
		ResponseHandler.register(m_pPurchaseObserver);
	}
	
	/**
	 * Pairs with onStart: while stopped, ResponseHandler has no observer and drops request
	 * responses.
	 */
	public void onStop() {
		// Purchase Observer unregister
		ResponseHandler.unregister(m_pPurchaseObserver);
	}
	
	public void onStart() {
		// re-register Purchase Observer
		ResponseHandler.register(m_pPurchaseObserver);
	}
	
	/**
	 * The null check covers onDestroy being called without a prior onCreate.
	 */
	public void onDestroy() {
		// Billing Service release
		if(m_pBillingService != null) {
			m_pBillingService.unbind();
		}
	}
	
	public GooglePaymentListener getPaymentListener() {
		return m_pListener;
	}
	
	/**
	 * The observer keeps its own copy of the listener, read in onRequestPurchaseResponse, so the
	 * new listener is pushed to it as well.
	 */
	public void setPaymentListener(GooglePaymentListener pListener) {
		m_pListener = pListener;
		if(m_pPurchaseObserver != null) {
			m_pPurchaseObserver.setGooglePaymentListener(pListener);
		}
	}
	
	public boolean isPaymentSupported() {
		return m_pBillingService.checkBillingSupported();
	}
	
	/**
	 * Returns false without calling the billing service when no listener is set or onCreate has
	 * not run; otherwise it returns the service's result.
	 */
	public boolean requestPurchase(String szProductId) {
		JLogger.d(LOG_TAG, "GooglePaymentManager > requestPurchase : " + szProductId);
		
		boolean bReuslt = false;
		
		if(m_pListener == null) {
			JLogger.e(LOG_TAG, "GooglePaymentManager > Should not purchase without listener!");
		}
		else if(m_pBillingService != null) {
			bReuslt = m_pBillingService.requestPurchase(szProductId, null);
		}
		
		return bReuslt;
	}
	
	/**
	 * Sends the ids to BillingService through an explicit intent started as a service. An empty
	 * array still sends the intent; a null array throws in the logging loop.
	 */
	public void confirmPurchases(String[] notificationIds) {
		for( String strNotifyId : notificationIds ) {
			JLogger.d(LOG_TAG, "GooglePaymentManager > confirmPurchases : " + strNotifyId);
		}

		Intent intent = new Intent("com.android.vending.billing.CONFIRM_NOTIFICATION");
		intent.setClass(s_cContext, BillingService.class); // service!!!
		intent.putExtra("notification_id", notificationIds);
		s_cContext.startService(intent);
	}
	
	/**
	 * Does nothing but log if getInstance has never created the instance.
	 */
	public static void internalOnPurchaseStateChanged(String signedData, String signature) {
		if(s_cInstance != null) {
			s_cInstance.internalPostPurchaseStateChanged(signedData, signature);
		}
		else {
			JLogger.e(LOG_TAG, "GooglePaymentManager is NULL when purchase state changed!");
		}
	}
	
	/**
	 * With no arguments, new Handler() used the looper of the thread that ran onCreate, so the
	 * listener is called on that thread. The instance and listener are checked when the runnable
	 * runs, not when it is posted.
	 */
	public void internalPostPurchaseStateChanged(final String signedData, final String signature) {
		m_pHandler.post(new Runnable() {
			public void run() {
				// this code will be executed on the handler's thread
    			if(s_cInstance != null && s_cInstance.m_pListener != null) {
    				s_cInstance.m_pListener.onPurchaseStateChanged(signedData, signature);
    			}
    			else {
    				JLogger.e(LOG_TAG, "GooglePaymentManager instance or listener is NULL!");
    			}
			}
		});
	}
	
	private class InternalPurchaseObserver extends PurchaseObserver {
		private GooglePaymentManager m_pGooglePaymentManager = null;
		private GooglePaymentListener m_pGooglePaymentListener = null;
		
		public InternalPurchaseObserver(GooglePaymentManager pManager, Handler handler) {
			super(s_cContext, handler);
			m_pGooglePaymentManager = pManager;
			m_pGooglePaymentListener = m_pGooglePaymentManager.getPaymentListener();
		}
		
		public void setGooglePaymentListener(GooglePaymentListener pListener) {
			m_pGooglePaymentListener = pListener;
		}
		
		@Override
		public void onBillingSupported(boolean supported) {
			JLogger.d(LOG_TAG, "InternalPurchaseObserver : onBillingSupported > " + supported);
		}
	
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, long purchaseTime, String developerPayload) {
			JLogger.d(LOG_TAG, "InternalPurchaseObserver : onPurchaseStateChange > " + purchaseState.toString() + " itemId=" + itemId + " developerPayload=" + developerPayload);
		}
		
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			JLogger.d(LOG_TAG, "InternalPurchaseObserver : onRequestPurchaseResponse > " + request.toString() + " responseCode=" + responseCode.toString());
			if(m_pGooglePaymentListener != null) {
				// Groups the codes into three callbacks; for example, RESULT_SERVICE_UNAVAILABLE
				// reports the item as unavailable. Any code not listed gets no callback.
				switch(responseCode) {
				case RESULT_USER_CANCELED:
					m_pGooglePaymentListener.onRequestPurchaseUserCancelled(request.mProductId);
					break;
				case RESULT_SERVICE_UNAVAILABLE:
				case RESULT_BILLING_UNAVAILABLE:
				case RESULT_ITEM_UNAVAILABLE:
					m_pGooglePaymentListener.onRequestPurchaseItemUnavailable(request.mProductId);
					break;
				case RESULT_ERROR:
				case RESULT_DEVELOPER_ERROR:
					m_pGooglePaymentListener.onRequestPurchaseOtherError(request.mProductId);
					break;
				default:
					break;
				}
			}
		}
		
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			JLogger.d(LOG_TAG, "InternalPurchaseObserver : onRestoreTransactionResponse > " + request.toString() + " responseCode=" + responseCode.toString());
		}
	}
}
