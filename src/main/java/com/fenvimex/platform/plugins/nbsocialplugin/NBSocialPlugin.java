package com.fenvimex.platform.plugins.nbsocialplugin;

import android.content.Intent;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.libs.nbfacebook.FacebookManager;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

/**
 * The dashboard's social plugin (Cordova plugin "NBSocialPlugin"): activity results of the social logins go on to
 * the platform's Facebook library.
 */
public class NBSocialPlugin extends Plugin {

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		JLogger.printCookies();
		return new PluginResult(PluginResult.Status.INVALID_ACTION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		FacebookManager.onActivityResult(requestCode, resultCode, intent);
	}
}
