// Stand-in for Apache Cordova's DroidGap (the modified copy the platform was built on, with getRootLayout() and
// resetDisplay()): an Activity whose root layout holds a real WebView, with the plugin bridge of ExposedJsApi.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginManager;

import java.util.ArrayList;
import java.util.List;

public class DroidGap extends Activity implements CordovaInterface {
	protected LinearLayout root;
	protected WebView appView;
	protected PluginManager pluginManager;
	private final List<String> jsMessages = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.getSettings().setDomStorageEnabled(true);
		pluginManager = new PluginManager(this);
		appView.addJavascriptInterface(new ExposedJsApi(pluginManager, this), "_cordovaNative");
		root.addView(appView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	public View getRootLayout() {
		return root;
	}

	/** Takes the root layout out of any parent it was shown in, so that it can be set as content again. */
	public void resetDisplay() {
		if (root.getParent() instanceof ViewGroup) {
			((ViewGroup) root.getParent()).removeView(root);
		}
	}

	/** Queues a statement for the page, which takes the queue through the bridge (polling bridge mode). */
	public void sendJavascript(String statement) {
		synchronized (jsMessages) {
			jsMessages.add(statement);
		}
	}

	String retrieveJsMessages() {
		synchronized (jsMessages) {
			StringBuilder sb = new StringBuilder();
			for (String message : jsMessages) {
				sb.append(message).append('\n');
			}
			jsMessages.clear();
			return sb.toString();
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		appView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appView.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		appView.destroy();
	}
}
