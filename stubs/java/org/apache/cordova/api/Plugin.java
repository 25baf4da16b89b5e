// Stand-in for Apache Cordova's Plugin base class (Cordova 1.x/2.x plugin API).
package org.apache.cordova.api;

import android.content.Intent;

import org.json.JSONArray;

/**
 * Base for plugins: PluginManager sets the context, then execute answers each call.
 */
public abstract class Plugin {
	protected CordovaInterface ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void setContext(CordovaInterface ctx) {
		this.ctx = ctx;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void sendJavascript(String statement) {
		ctx.sendJavascript(statement);
	}

	public void success(PluginResult result, String callbackId) {
		sendJavascript(result.toCallbackString(callbackId));
	}
}
