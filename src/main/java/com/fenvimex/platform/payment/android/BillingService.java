/*
 * Sends in-app billing requests to the market's billing service through a bound
 * IMarketBillingService and routes the market's later intents back to the request they answer.
 * Each request is a BillingRequest subclass whose run builds a request Bundle and sends it.
 * runRequest sends at once when mService is set; otherwise it binds and queues the request in
 * mPendingRequests, and onServiceConnected drains that queue in order. Requests that got a
 * non-negative request id wait in mSentRequests until a RESPONSE_CODE intent, handled by
 * onStartCommand and handleCommand, reaches them. The binder, the queue and the sent-request map
 * are static, so every instance of this service shares them.
 */
package com.fenvimex.platform.payment.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.fenvimex.platform.JLogger;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the market's billing service (protocol version 2). Requests made before the market is
 * bound wait for the connection. Started with an intent, it confirms notifications, fetches the
 * purchase information the market notifies, and hands on response codes and purchase state changes.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String LOG_TAG = "GOOG_IAP";

	/**
	 * Set by onServiceConnected and cleared on disconnect or on a RemoteException; null means
	 * requests must wait for a binding.
	 */
	private static IMarketBillingService mService;
	/**
	 * First-in, first-out queue of requests made while unbound; runPendingRequests sends them from
	 * the head once the binder arrives.
	 */
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the market's request id so checkResponseCode can find the request a response code
	 * belongs to.
	 */
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A request to the market. It is sent at once when the market is bound, or after binding.
	 */
	abstract class BillingRequest {
		protected long mRequestId;

		/**
		 * Returns true when the request was sent or queued for the binding, and false only when it
		 * is unbound and binding fails; in that case the request is dropped.
		 */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		public boolean runIfConnected() {
			if (mService != null) {
				try {
					// run returns the market's request id, or -1
					// (BILLING_RESPONSE_INVALID_REQUEST_ID) when no later response code is
					// expected, so only ids of 0 or more are tracked.
					mRequestId = run();
					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}
					return true;
				} catch (RemoteException e) {
					JLogger.e(LOG_TAG, "remote billing service crashed: " + e.getMessage());
					// Clearing the binder makes the next runRequest bind again; returning false
					// also stops runPendingRequests with this request still at the head of the
					// queue.
					mService = null;
				}
			}
			return false;
		}

		/**
		 * Does nothing by default; among the requests here only RequestPurchase overrides it.
		 */
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		protected long requestId(Bundle response) {
			JLogger.d(LOG_TAG, getClass().getSimpleName() + " : " + Consts.ResponseCode.valueOf(
					response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
			// A response without a request id yields -1, so the request is not tracked.
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		abstract protected long run() throws RemoteException;
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle(Consts.CHECK_BILLING_SUPPORTED));
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			// Billing counts as supported only when the code equals RESULT_OK's ordinal, 0; any
			// other code, including unknown ones, reports it unsupported.
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
			// Its answer is complete in the response Bundle, so -1 keeps it out of mSentRequests.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.REQUEST_PURCHASE);
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Without a buy page intent nothing is shown, and -1 means no response code will ever
			// reach this request.
			if (pendingIntent == null) {
				JLogger.e(LOG_TAG, "no buy page for " + mProductId);
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return requestId(response);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			// Passes the service along with the request so ResponseHandler can act on both.
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}

		@Override
		public String toString() {
			return "RequestPurchase(" + mProductId + ")";
		}
	}

	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.CONFIRM_NOTIFICATIONS);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return requestId(mService.sendBillingRequest(request));
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		final String[] mNotifyIds;

		public GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.GET_PURCHASE_INFORMATION);
			// Each fetch sends a new random nonce together with the notification ids.
			request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return requestId(mService.sendBillingRequest(request));
		}
	}

	/**
	 * Names a restore of past transactions in the observers' callbacks; this game sends none.
	 */
	public class RestoreTransactions {
		@Override
		public String toString() {
			return "RestoreTransactions";
		}
	}

	public BillingService() {
		super();
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleCommand(intent);
		}
		// START_NOT_STICKY asks the system not to recreate the service after it is killed unless
		// new intents are waiting.
		return START_NOT_STICKY;
	}

	private void handleCommand(Intent intent) {
		String action = intent.getAction();
		JLogger.d(LOG_TAG, "BillingService handleCommand : " + action);
		if (Consts.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
			new ConfirmNotifications(intent.getStringArrayExtra(Consts.NOTIFICATION_ID)).runRequest();
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			// A notify intent carries a single id, which is wrapped in an array for
			// GET_PURCHASE_INFORMATION.
			new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
					intent.getStringExtra(Consts.INAPP_SIGNATURE));
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing request id becomes -1, which matches no tracked request; a missing code
			// becomes RESULT_ERROR.
			checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1),
					Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
							Consts.ResponseCode.RESULT_ERROR.ordinal())));
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(Consts.MARKET_PACKAGE);
			// A true result only means binding has started; the binder arrives later in
			// onServiceConnected.
			if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				return true;
			}
			JLogger.e(LOG_TAG, "could not bind to the market's billing service");
		} catch (SecurityException e) {
			JLogger.e(LOG_TAG, "security exception: " + e.getMessage());
		}
		return false;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	/**
	 * The game's server checks the signed data, so it goes to GooglePaymentManager as it is; each
	 * order's state goes to ResponseHandler.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		// Runs before parsing, so the raw signed data is passed on even when the JSON below is
		// bad.
		GooglePaymentManager.internalOnPurchaseStateChanged(signedData, signature);
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			// The null check in the loop condition treats signed data without an orders array as
			// zero orders.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// A missing orderId becomes "" and a missing developerPayload becomes null, but a
				// missing purchaseState, productId or purchaseTime throws and stops at that order
				// after the earlier orders were passed on; unknown state numbers map to CANCELED.
				ResponseHandler.purchaseResponse(this,
						Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			JLogger.e(LOG_TAG, "bad signed data: " + e.getMessage());
		}
	}

	private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		// Removing the entry delivers each response code at most once; a repeated or unknown id
		// finds nothing and is ignored.
		BillingRequest request = mSentRequests.remove(requestId);
		if (request != null) {
			JLogger.d(LOG_TAG, request + " : " + responseCode);
			request.responseCodeReceived(responseCode);
		}
	}

	private void runPendingRequests() {
		BillingRequest request;
		// Peeking before removing keeps a request at the head when runIfConnected fails, so it is
		// retried first on the next connection.
		while ((request = mPendingRequests.peek()) != null) {
			if (!request.runIfConnected()) {
				return;
			}
			mPendingRequests.remove();
		}
	}

	public void unbind() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		JLogger.d(LOG_TAG, "Billing service connected");
		// Set before draining the queue because runIfConnected sends only when mService is not
		// null.
		mService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		JLogger.w(LOG_TAG, "Billing service disconnected");
		mService = null;
	}
}
