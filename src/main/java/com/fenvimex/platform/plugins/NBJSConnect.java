/*
 * Dispatches calls from the dashboard page by action name: closing the dashboard, registration and
 * logout events for the NBConnect listener, platform notifications, and a text input screen. Each
 * call returns a PluginResult straight away, except inputText, which returns NO_RESULT and answers
 * later when onTextResult sends the typed text to the callback id carried in the intent.
 */
package com.fenvimex.platform.plugins;

import android.content.Intent;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBConnectEventListener;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The dashboard page's bridge to the game (Cordova plugin "NBJSConnect").
 */
public class NBJSConnect extends Plugin {
	private static final String LOG_TAG = "Platform";

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		JLogger.d(LOG_TAG, "NBJSConnect.execute: " + action + " " + args);
		// Fetched before the action is known, including for actions that don't use it.
		NBConnectEventListener listener = NBConnect.getInstance().getEventListener();
		try {
			if ("closeDashboard".equals(action)) {
				NBConnect.getInstance().closeDashboardScreen();
			} else if ("registrationCompleted".equals(action)) {
				listener.onRegistrationCompleted();
			} else if ("loggedOutWithNewFenvimexId".equals(action)) {
				listener.onPlayerLoggedOutWithNewFenvimexId(args.getString(0));
			} else if ("notify".equals(action)) {
				NBConnect.getInstance().getPlatformInterface().onReceivePlatformNotify(args.getString(0));
			} else if ("notifyMessage".equals(action)) {
				NBConnect.getInstance().getPlatformInterface().onReceivePlatformNotify(
						NBPlatformInterface.EMESSAGE.valueOf(args.getString(0)), args.getJSONArray(1));
			} else if ("inputText".equals(action)) {
				// args: text to show, maximum length (0 = none), single line
				Intent intent = new Intent(ctx.getContext(), NBInputPageActivity.class);
				// Missing arguments fall back to defaults here, while the other actions' getString
				// and getJSONArray throw.
				intent.putExtra("showText", args.optString(0, ""));
				intent.putExtra("maxLength", args.optInt(1, 0));
				intent.putExtra("singleLine", args.optBoolean(2, true));
				// The callback id travels through the activity so that onTextResult can answer
				// this exact call.
				intent.putExtra("callbackId", callbackId);
				ctx.getActivity().startActivity(intent);
				// The text comes back later through onTextResult.
				return new PluginResult(PluginResult.Status.NO_RESULT);
			} else {
				return new PluginResult(PluginResult.Status.INVALID_ACTION);
			}
		} catch (JSONException e) {
			// Missing or wrongly typed arguments read by getString or getJSONArray end here.
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from any branch is returned as ERROR carrying its
			// message.
			return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
		}
		// Actions that did not return earlier report OK with no payload.
		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * Returns the text typed on NBInputPageActivity to the page callback named in the intent.
	 */
	public void onTextResult(Intent intent) {
		// Both the text and the callback id are read from the intent NBInputPageActivity hands
		// back.
		success(new PluginResult(PluginResult.Status.OK, intent.getStringExtra("inputText")),
				intent.getStringExtra("callbackId"));
	}
}
