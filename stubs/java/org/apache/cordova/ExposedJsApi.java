// Stand-in for Apache Cordova's JS bridge object, exposed to the page as window._cordovaNative: exec() hands a call
// (service, action, callback id, JSON arguments) to the plugin manager and returns the JavaScript queued for the page.
package org.apache.cordova;

import android.webkit.JavascriptInterface;

import org.apache.cordova.api.PluginManager;

public class ExposedJsApi {
	private final PluginManager pluginManager;
	private final DroidGap droidGap;

	ExposedJsApi(PluginManager pluginManager, DroidGap droidGap) {
		this.pluginManager = pluginManager;
		this.droidGap = droidGap;
	}

	@JavascriptInterface
	public String exec(String service, String action, String callbackId, String arguments) {
		pluginManager.exec(service, action, callbackId, arguments);
		return retrieveJsMessages();
	}

	@JavascriptInterface
	public String retrieveJsMessages() {
		return droidGap.retrieveJsMessages();
	}
}
