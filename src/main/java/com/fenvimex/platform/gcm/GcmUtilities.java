/*
 * Sends a GCM registration id to the platform server and records the reply with GCMRegistrar.
 * NPGcmIntentService calls register once GCM issues an id, and the server's answer decides whether
 * the device stays registered.
 */
package com.fenvimex.platform.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;

public final class GcmUtilities {

	public static void register(final Context context, String regId) {
		NPLog.d("Platform", "registering device (regId = " + regId + ")");

		//send regId to server(platform)
		FenvimexPlatform.getConnection().registerDeviceToken(regId, new NPConnection.OnSendRequestListener() {
			@Override
			public void onRequestCompleted(NPConnection.ConnectionResult result) {
				// Any result other than RESULT_OK undoes the GCM registration. The onUnregistered
				// callback that follows sees isRegisteredOnServer as false and does nothing more.
				// On success the flag is set, so a later onUnregistered calls
				// GcmUtilities.unregister.
				if (result.resultCode != NPConst.RESULT_OK) {
					NPLog.e("Platform", "GcmManager.onCreate fail to register!");
					GCMRegistrar.unregister(context);
				} else {
					NPLog.d("Platform", "GcmManager.onCreate registered!");
					GCMRegistrar.setRegisteredOnServer(context, true);
				}
			}
		});
	}

	public static void unregister(final Context context, String regId) {
		NPLog.d("Platform", "unregistering device (regId = " + regId + ")");
	}
}
