/*
 * Platform hookup for a Unity player activity built on NBUnityPlayerActivity. onCreate installs an
 * NBConnectDelegate before the base class starts and then preloads the platform activity. Pause
 * and resume are forwarded to NBConnect, pause also dismisses any open platform browser dialog,
 * and onDestroy shuts down GcmManager and NBContextManager and then ends the process. Unlike
 * GameActivity, onCreate sets up neither GcmManager nor a launcher view, and both notify callbacks
 * are empty.
 */
package com.fenvimex.platform.sample_games;

import android.os.Bundle;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.activity.NBUnityPlayerActivity;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.gcm.GcmManager;
import com.fenvimex.platform.launcher.BrowserBuilder;

import org.json.JSONArray;

public class UnityGameActivity extends NBUnityPlayerActivity {

	// =========================================================================
	// Overriding of Android Activity lifecycle methods
	// =========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The listener is set before super.onCreate, so it is in place while the Unity base
		// activity starts.
		NBConnect.getInstance().setEventListener(new NBConnectDelegate());
		super.onCreate(savedInstanceState);

		NBContextManager.getInstance().preLoadNBPlatformActivity();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JLogger.e("Platform", "UnityGameActivity.onPause");
		NBConnect.getInstance().onPause();
		// After NBConnect is told about the pause, any open platform browser dialog is dismissed
		// so it is not left over the backgrounded game.
		BrowserBuilder.getInstance().dismissCurrentBrowserDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JLogger.e("Platform", "UnityGameActivity.onResume");
		NBConnect.getInstance().onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JLogger.e("Platform", "UnityGameActivity.onDestroy");
		GcmManager.GetInstance().onDestroy();
		NBContextManager.getInstance().release();

		// System.exit ends the process after the two managers are cleaned up.
		System.exit(0);
	}

	// =========================================================================
	// Event notification from Platform
	// =========================================================================
	@Override
	public void onReceivePlatformNotify(String message) {
	}

	@Override
	public void onReceivePlatformNotify(NBPlatformInterface.EMESSAGE type, JSONArray message) {
	}

	// =========================================================================
	// configuration checking from NBPlatformInterface
	// =========================================================================
	@Override
	public NBConfig.ESERVER_TYPE getServerType() {
		// The development server is selected, the same as the native and test activities.
		return NBConfig.ESERVER_TYPE.ESERVER_DEVELOPMENT;
	}

	@Override
	public String getAppId() {
		return "YOUR_APP_ID";
	}

	@Override
	public String getHashSalt() {
		return "YOUR_HASH_SALT";
	}

	@Override
	public int getContentViewResource() {
		return 0;
	}

}
