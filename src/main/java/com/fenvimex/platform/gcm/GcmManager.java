package com.fenvimex.platform.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.fenvimex.platform.JLogger;

public final class GcmManager {

	// //////////////////////////////////////////////////////////////////////////////////////
	// STATIC VARIABLES
	// //////////////////////////////////////////////////////////////////////////////////////

	private static Activity s_cContext = null;

	private static GcmManager s_cInstance = null;

	private static String s_cGcmSenderId = null;

	private static String s_cGcmDeviceToken = null;

	// //////////////////////////////////////////////////////////////////////////////////////
	// INTERFACE METHODS
	// //////////////////////////////////////////////////////////////////////////////////////

	public static void Initialize(Activity context, String szGcmSenderId) {
		s_cContext = context;
		s_cGcmSenderId = szGcmSenderId;
	}

	public static GcmManager GetInstance() {
		if (s_cInstance == null) {
			s_cInstance = new GcmManager();
		}
		return s_cInstance;
	}

	public static Activity GetContext() {
		return s_cContext;
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// INTERNAL VARIABLES
	// //////////////////////////////////////////////////////////////////////////////////////

	private AsyncTask<Void, Void, Void> mRegisterTask;

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			JLogger.e("Pair", "PAIR : onReceive:" + newMessage);

			JLogger.i("gcm", "GcmManager.received! " + newMessage);
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////
	// INTERNAL METHODS
	// //////////////////////////////////////////////////////////////////////////////////////

	private GcmManager() {

	}

	/**
	 * Broadcasting intent for recieving GCM message
	 */
	public void onCreate() {

		JLogger.d("Platform", "Android SDK Level: " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// Only Android SDK Level 8 (FROYO) or higher supports GCM.
			JLogger.d("Platform", "GCM is not supported for SDK Level: " + Build.VERSION.SDK_INT);
			return;
		}

		if (s_cContext == null || s_cGcmSenderId == null) {
			JLogger.e("Platform", "GcmManager.Initialize must be called first!");
		}

		// make sure device supports GCM
		try {
			GCMRegistrar.checkDevice(s_cContext);
			// make sure manifest was correctly set
			GCMRegistrar.checkManifest(s_cContext);
		} catch (Exception e) {
			JLogger.d("Platform", "GCM is not supported on this device:" + e.getMessage());
			return;
		}

		// broadcast receiver
		s_cContext.registerReceiver(mHandleMessageReceiver, new IntentFilter("com.fenvimex.platform.gcm.DISPLAY_MESSAGE"));

		// obtain token
		s_cGcmDeviceToken = GCMRegistrar.getRegistrationId(s_cContext);
		JLogger.e("gcm", "GcmManager.registrationId: " + s_cGcmDeviceToken);

		// register id
		if (s_cGcmDeviceToken == null || s_cGcmDeviceToken.equals("")) {
			// not registered yet.

			// register to GCM server
			GCMRegistrar.register(s_cContext, s_cGcmSenderId);

			// set flag to not registered yet
			GCMRegistrar.setRegisteredOnServer(s_cContext, false);
		} else {
			// already registered.

			// check with server side
			if (GCMRegistrar.isRegisteredOnServer(s_cContext)) {
				JLogger.d("Platform", "GcmManager.onCreate > already registered!");
				// Skips registration.
			} else {
				// Try to register again, but not on the UI thread.
				// It's also necessary to cancel the task in onDestroy().
				final Context context = s_cContext;
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {

						boolean registered = ServerUtilities.register(context, s_cGcmDeviceToken);

						// At this point all attempts to register with the
						// app
						// server failed, so we need to unregister the device
						// from GCM - the app will try to register again when
						// it is restarted. Note that GCM will send an
						// unregistered callback upon completion, but
						// FenvimexGCMIntentService.onUnregistered() will ignore it.
						if (!registered) {
							JLogger.e("Platform", "GcmManager.onCreate fail to register!");
							GCMRegistrar.unregister(context);
						} else {
							JLogger.e("Platform", "GcmManager.onCreate registered!");
							GCMRegistrar.setRegisteredOnServer(context, true);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	public void onDestroy() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// Only Android SDK Level 8 (FROYO) or higher supports GCM.
			JLogger.d("Platform", "GCM is not supported for SDK Level: " + Build.VERSION.SDK_INT);
			return;
		}

		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		try {
			s_cContext.unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(s_cContext);
		} catch (Exception e) {
			// GCM not supported
			JLogger.d("Platform", "GCM is not supported on this device )");
			return;
		} finally {
			// The destroyed activity is not kept; the next Initialize sets one again.
			s_cContext = null;
		}
	}

	public String getGcmSenderId() {
		return s_cGcmSenderId;
	}

	public String getGcmDeviceToken() {
		return s_cGcmDeviceToken;
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// STATIC METHODS
	// //////////////////////////////////////////////////////////////////////////////////////

	public static void displayGcmMessage(Context context, String message) {
		JLogger.i("GCM", "NBSettings.displayGcmMessage: " + message);
		JLogger.e("Pair", "PAIR : onSend:" + message);

		Intent intent = new Intent("com.fenvimex.platform.gcm.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

}
