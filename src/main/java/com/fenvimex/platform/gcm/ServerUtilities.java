/*
 * Both register and unregister post the registration id and the app id as a form to the GCM server
 * base from the shared config, under /register or /unregister. Only a 200 reply updates
 * GCMRegistrar's registered-on-server flag. Any other status or an exception leaves the flag as it
 * was, because post logs the problem and returns false instead of throwing.
 */
package com.fenvimex.platform.gcm;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.google.android.gcm.GCMRegistrar;
import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.HTTPManager;
import com.fenvimex.platform.data.NBContextManager;

/**
 * Registers and unregisters the GCM registration id with the notification server.
 */
public final class ServerUtilities {

	private ServerUtilities() {
	}

	/**
	 * Posts the id to the notification server; on success the device counts as registered on
	 * the server.
	 */
	public static boolean register(Context context, String regId) {
		JLogger.d("Platform", "ServerUtilities.register (regId = " + regId + ")");
		if (post("/register", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		}
		return false;
	}

	/**
	 * Unlike register, the outcome is not returned, and a failed unregister leaves the device
	 * marked as registered.
	 */
	public static void unregister(Context context, String regId) {
		JLogger.d("Platform", "ServerUtilities.unregister (regId = " + regId + ")");
		if (post("/unregister", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	private static boolean post(String path, String regId) {
		try {
			// The config comes from NBConnect through NBContextManager, so a post made before the
			// config is set ends in the catch and returns false.
			NBConfig config = NBContextManager.getInstance().getConfig();
			HttpPost post = new HttpPost(config.getGcmServerUrlBase() + path);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("regId", regId));
			params.add(new BasicNameValuePair("app_id", config.getAppId()));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = HTTPManager.GetHttpClient().execute(post);
			// The body is consumed though never read, so the connection is released back to the
			// shared client for reuse.
			EntityUtils.consume(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			JLogger.d("Platform", "ServerUtilities " + path + ": " + status);
			return status == 200;
		} catch (Exception e) {
			JLogger.e("Platform", "ServerUtilities " + path + " failed", e);
			return false;
		}
	}
}
