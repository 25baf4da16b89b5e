// Stand-in for Apache Cordova's CordovaInterface: what a plugin reaches of its activity.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Context;

public interface CordovaInterface {
	Activity getActivity();

	Context getContext();

	void sendJavascript(String statement);
}
