/*
 * Connects in-app store billing to the native game and to the game server through a lazily created
 * singleton. onCreate stores the activity, GL view and application context; native code calls the
 * static store methods, which switch to the UI thread to set up billing, request a purchase or
 * confirm one. A purchase result is saved to shared preferences and posted to the server, and the
 * saved pair is cleared once the server answers. The notification ids in the response are
 * confirmed with the store and the reported cash goes to native code. While resumed, native
 * callbacks go through the GL view's queue; otherwise they are called directly.
 */
package com.fenvimex.samuraiempire;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.payment.android.GooglePaymentListener;
import com.fenvimex.platform.payment.android.GooglePaymentManager;
import com.fenvimex.samuraiempire.http.HttpPostHandler;
import com.fenvimex.samuraiempire.http.UrlRequestManager;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager implements GooglePaymentListener  {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static PaymentManager mPaymentManager = null;
	private Activity mActivity = null;
	private GLSurfaceView mGLView = null;
	
	private Context mContext = null;
	/**
	 * Starts true, so until onResume is called, native callbacks run on the calling thread instead
	 * of being queued to the GL view.
	 */
	private boolean mPause = true;

	private GooglePaymentManager mGooglePaymentManager = null;

	public native static void onInitalize();
	public native static void purchaseSuccess(String purchaseToken, String serialNumber);
	
	public native static void purchaseSuccessWithCash(int cash);
	
	public native static void purchaseFail(int errorCode);
	
	public native static int purchasePolling();
	
	private PaymentManager() {}

	public static PaymentManager getInstance() {
		if(mPaymentManager == null) {
			mPaymentManager = new PaymentManager();
		}
		return mPaymentManager;
	}
	
	/**
	 * Runs on the UI thread through storeInitialize. The store manager is created and this
	 * listener registered only once; later calls reuse them.
	 */
	private void initialize(Context context) {
		if(mGooglePaymentManager == null) {
			mGooglePaymentManager = GooglePaymentManager.getInstance();
			mGooglePaymentManager.onCreate(context);
			mGooglePaymentManager.setPaymentListener(this);
		}
		
		// Reports the failure but goes on, so a saved purchase is still resent and onInitalize may
		// still run.
		if(!isPaymentSupported()) {
			handlePurchaseFail(ErrorCode.E_PURCHASE_RESULT_IN_APP_DISABLED.ordinal());
		}
		
		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		      
		   // Both values must be non-empty for a resend; then onInitalize is skipped and the
		   // server round-trip reports the result instead.
		   String signature = prefs.getString("signature", null);
		   String signedData = prefs.getString("signedData", null);
		    
		   // Resend a purchase that was stored but not yet confirmed by the server
		   if(signature != null && !signature.equals("") && signedData != null && !signedData.equals("")) {
			   handlePurchaseSuccess(signature, signedData);
		   } else {
			   onInitalize();
		   }
	}

	public boolean isPaymentSupported() {
		if(mGooglePaymentManager != null)
			return mGooglePaymentManager.isPaymentSupported();
		else
			return false;
	}

	public void startPaymentService() {
		JLogger.d("NBL","startPaymentService()");
		if (mGooglePaymentManager != null) {
			mGooglePaymentManager.onStart();
		}
	}

	public void stopPaymentService() {
		JLogger.d("NBL","stopPaymentService()");
		if (mGooglePaymentManager != null) {
			mGooglePaymentManager.onStop();
		}
	}
	
	public void closePaymentService() {
		JLogger.d("NBL","closePaymentService()");
		if (mGooglePaymentManager != null) {
			mGooglePaymentManager.onDestroy();
		}
	}
	
	/**
	 * onStart is called before every request, so the service is started even if
	 * startPaymentService never ran.
	 */
	public void purchaseItem(String productId) {
		JLogger.d("NBL","PaymentManager.purchaseItem productId: "+ productId);
		if (mGooglePaymentManager != null) {
			mGooglePaymentManager.onStart();
			mGooglePaymentManager.requestPurchase(productId);
		}
	}
	
	public void comfirmPurchaseByNotificationId(String notificactionId) {
		JLogger.d("NBL","PaymentManager.comfirmPurchaseByNotificationId notificationId: "+ notificactionId);
		comfirmPurchase(new String[]{notificactionId});
	}

	public void comfirmPurchase(String[] notificactionId) {	
		JLogger.d("NBL","comfirmPurchase("+notificactionId+")");
		if (mGooglePaymentManager != null) {
			JLogger.d("NBL","mGooglePaymentManager.confirmPurchases()");
			mGooglePaymentManager.confirmPurchases(notificactionId);
		}
	}
	
	/**
	 * Copies the ids in order; an empty vector passes an empty array on.
	 */
	public void comfirmPurchase(Vector<String> notificactionIds) {
		if (mGooglePaymentManager != null) {
			String notifications[] = new String[notificactionIds.size()];
			for(int i=0;i<notificactionIds.size();i++){
				notifications[i] = notificactionIds.get(i); 
			}
			comfirmPurchase(notifications);
		}
	}
	
	
	
	@Override
	public void onBillingSupported(boolean supported) {
		JLogger.d("NBL","PaymentManager.onBillingSupported : " + supported);		
	}

	@Override
	public void onPurchaseStateChanged(String signedData, String signature) {				
		JLogger.d("NBL", "signedData:" + signedData);
		JLogger.d("NBL", "signature:" + signature);
		
		handlePurchaseSuccess(signature, signedData);		
	}

	@Override
	public void onRequestPurchaseUserCancelled(String szProductId) {
		handlePurchaseFail(ErrorCode.E_PURCHASE_RESULT_CANCELLED.ordinal());
	}

	@Override
	public void onRequestPurchaseItemUnavailable(String szProductId) {
		handlePurchaseFail(ErrorCode.E_PURCHASE_RESULT_ITEM_UNAVAILABLE.ordinal());
	}

	@Override
	public void onRequestPurchaseOtherError(String szProductId) {
		handlePurchaseFail(ErrorCode.E_PURCHASE_RESULT_OTHER_ERROR.ordinal());
	}

	/**
	 * The pair is saved before posting, so if the app stops before the server answers, initialize
	 * resends it on the next start.
	 */
	private void handlePurchaseSuccess(String signature, String signedData) {
		JLogger.d("NBL","PaymentManager.handlePurchaseSuccess()");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
		SharedPreferences.Editor e = prefs.edit();
		e.putString("signature", signature);
		e.putString("signedData", signedData);
		e.commit();
		
		UrlRequestManager.startPurchaseCash(signature, signedData, new HttpPostHandler() {
			@Override
			public void onPostSuccess(String responseBody) {
				JLogger.d("NBL", "handlePurchaseSuccess onPostSuccess:" + responseBody);
				
				final int cash;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
				SharedPreferences.Editor e = prefs.edit();
				// Cleared as soon as the server answers, before the body is parsed, so a response
				// that fails to parse is not resent.
				e.remove("signature");
				e.remove("signedData");
				e.commit();
				
		    	try {
			    	JSONObject signedDataObject = new JSONObject(responseBody);
		    		
		    		JSONArray orderArray = signedDataObject.getJSONArray("orders");
		    		
		    		Vector<String> notificationIds = new Vector<String>();
		    		
		    		if(orderArray.length() > 0) {
		    			String notificationId;
		    			JSONObject jsonOrder;
		    			// Each order's notificationId is collected and all are confirmed in one
		    			// call; with no orders nothing is confirmed.
		    			for (int i = 0; i < orderArray.length(); i++) {
		    				jsonOrder = orderArray.optJSONObject(i);
		    				notificationId = jsonOrder.optString("notificationId");
		    				JLogger.d("NBL","notificationId: "+ notificationId);	    					
    					    notificationIds.add(notificationId);
		    			}
		    			   
		    			comfirmPurchase(notificationIds);
		    		}
		    		
		    		JSONObject userObject = signedDataObject.optJSONObject("user_info");
		    		// optInt gives 0 when cash is missing or not a number, which leads to the
		    		// failure branch below.
		    		cash = userObject.optInt("cash");
		    		
		    	} catch (JSONException ex) {
		    		JLogger.d("NBL", "onPurchaseStateChanged fail:" + ex.getMessage());
		    		handlePurchaseFail(ErrorCode.E_PURCHASE_RESULT_ORDER_ENCODING_ERROR.ordinal());
	    			return;
		    	}
		    	
		    	// Only positive cash counts as success; cash 0 reports
		    	// E_PURCHASE_RESULT_ORDER_ENCODING_ERROR, ordinal 11.
		    	if(cash > 0) {
		    		final int i = cash;
		    		// While resumed with a view, the native call runs on the GL thread; when
		    		// paused it runs on the HTTP callback's thread.
		    		if(!mPause && mGLView != null) {
		    			mGLView.queueEvent(new Runnable() {
							public void run() {
								purchaseSuccessWithCash(i);
							}
						});
		    		} else {
		    			purchaseSuccessWithCash(i);
		    		}
		    	} else {
		    		JLogger.d("NBL", "onPurchaseStateChanged fail: cash=" + cash);
		    		handlePurchaseFail(ErrorCode.E_PURCHASE_RESULT_ORDER_ENCODING_ERROR.ordinal());
		    	}
				
			}

			@Override
			public void onPostFailure(String errorMessage) {
				JLogger.d("NBL", "handlePurchaseSuccess onPostFailure:" + errorMessage);
				// The saved pair stays in preferences, so the next initialize resends it.
				handlePurchaseFail(ErrorCode.E_PURCHASE_RESULT_CANNOT_CONNECT.ordinal());
			}
			
		});
	}
	
	/**
	 * Codes are sent as ErrorCode ordinals, so native code depends on the enum order.
	 */
	private void handlePurchaseFail(int errorCode) {
		final int i = errorCode;
		if(!mPause && mGLView != null) {
			mGLView.queueEvent(new Runnable() {
				public void run() {
					purchaseFail(i);
				}
			});
		} else {
			purchaseFail(i);
		}
	}
	
	public void onCreate(Activity activity, GLSurfaceView view) {
		mActivity = activity;
		mGLView = view;
		mContext = mActivity.getApplicationContext();
	}

	public void onResume() {
		mPause=false;
	}
	
	public void onPause() {		
		mPause=true;
	}

	/**
	 * Only drops the activity and view; afterwards storeInitialize and storePurchaseItem do
	 * nothing until onCreate runs again, while storePurchaseFinish confirms on the caller's
	 * thread.
	 */
	public void onDestroy() {
		mActivity = null;
		mGLView = null;
	}
	
	/**
	 * Does nothing if onCreate has not yet set the activity.
	 */
	public static void storeInitialize() {
		JLogger.d("NBL", "storeInitialize");
		final PaymentManager manager = getInstance();
		if (manager.mActivity != null)
		{
			manager.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					manager.initialize(manager.mContext);
				}
			});
		}
	}
	
	public static void storePurchaseItem(final String productId) {
		JLogger.d("NBL", "storePurchaseItem productId:" + productId);
		
		final PaymentManager manager = getInstance();
		if (manager.mActivity != null)
		{
			manager.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					manager.purchaseItem(productId);
				}
			});
		}
	}
	
	public static void storePurchaseFinish(final String notificationId) {
		JLogger.d("NBL", "storePurchaseFinish notificationId:" + notificationId);
		
		final PaymentManager manager = getInstance();
		
		// While resumed with an activity, the confirmation is posted to the UI thread; otherwise
		// it runs on the caller's thread.
		if(!manager.mPause && manager.mActivity != null) {
			if (manager.mActivity != null)
			{
				manager.mActivity.runOnUiThread(new Runnable() {
					public void run() {
						manager.comfirmPurchaseByNotificationId(notificationId);
					}
				});
			}
		} else {
			manager.comfirmPurchaseByNotificationId(notificationId);
		}
		
	}

	/**
	 * Native code gets these values as ordinals, so adding or reordering entries changes the codes
	 * it receives.
	 */
	enum ErrorCode {
			E_PURCHASE_RESULT_OK,
			E_PURCHASE_RESULT_ERROR,
			E_PURCHASE_RESULT_INITIALIZE_ERROR,
			E_PURCHASE_RESULT_CANNOT_CONNECT,
			E_PURCHASE_RESULT_FAILED,
			E_PURCHASE_RESULT_CANCELLED,
			E_PURCHASE_RESULT_IN_APP_DISABLED,
			E_PURCHASE_RESULT_STORE_NOT_INITIALISE,
			E_PURCHASE_RESULT_RECEIPT_VERIFY_ERROR,
			E_PURCHASE_RESULT_ITEM_UNAVAILABLE,
			E_PURCHASE_RESULT_OTHER_ERROR,
			E_PURCHASE_RESULT_ORDER_ENCODING_ERROR;
	}

}
