/*
 * Follows the same host flow as GameActivity but builds on NBNativeGameActivity. onCreate installs
 * an NBConnectDelegate, sets up GcmManager, builds the main layout with a launcher web view and
 * preloads the platform activity. Pause and resume are forwarded to NBConnect, and onDestroy
 * releases GcmManager and NBContextManager before ending the process. Both platform notify
 * callbacks are empty, and the configuration getters select the development server.
 */
package com.fenvimex.platform.sample_games;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.R;
import com.fenvimex.platform.activity.NBNativeGameActivity;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.gcm.GcmManager;
import com.fenvimex.platform.launcher.BrowserBuilder;
import com.fenvimex.platform.launcher.LauncherWebView;

import org.json.JSONArray;

public class NativeGameActivity extends NBNativeGameActivity {

	// =========================================================================
	// Overriding of Android Activity lifecycle methods
	// =========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The listener is set before super.onCreate, so it is already registered while the base
		// class's onCreate runs.
		NBConnect.getInstance().setEventListener(new NBConnectDelegate());
		super.onCreate(savedInstanceState);
		// Initialize is called before GetInstance, the same order every activity here keeps.
		GcmManager.Initialize(this,
				"YOUR_GCM_SENDER_ID");
		GcmManager.GetInstance().onCreate();
		
		// Only setupGameView creates the LauncherWebView; the show and hide methods below reach it
		// through getInstance.
		this.setupGameView();

		JLogger.d("Platform", "NativeGameActivity.onCreate");
		NBContextManager.getInstance().preLoadNBPlatformActivity();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JLogger.e("Platform", "NativeGameActivity.onPause");
		NBConnect.getInstance().onPause();

		// Dismiss the current platform browser dialog when the app is backgrounded
		BrowserBuilder.getInstance().dismissCurrentBrowserDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JLogger.e("Platform", "NativeGameActivity.onResume");
		NBConnect.getInstance().onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JLogger.e("Platform", "NativeGameActivity.onDestroy");
		GcmManager.GetInstance().onDestroy();
		NBContextManager.getInstance().release();
		
		// System.exit ends the process after cleanup, so the platform singletons start fresh on
		// the next launch.
		System.exit(0);
	}

	// =========================================================================
	// Platform Provided View
	// =========================================================================
	/*
	 * Showing Platform UI
	 */
	public void showGameLauncherView() {

		// runOnUiThread lets this method be called from any thread while the view itself is only
		// touched on the UI thread.
		this.runOnUiThread(new Runnable() {

			public void run() {
				LauncherWebView launcher = LauncherWebView
						.getInstance(NativeGameActivity.this);
				launcher.showView();
			}
		});
	}

	public void hideGameLauncherView() {
		this.runOnUiThread(new Runnable() {

			public void run() {
				LauncherWebView launcher = LauncherWebView
						.getInstance(NativeGameActivity.this);
				launcher.hideView();
			}
		});
	}

	/**
	 * The layout is set first; the launcher is then created, given the bundled button page and a
	 * transparent background, and added last.
	 */
	private void setupGameView() {
		// アプリケーションviewの設定
		setContentView(R.layout.main);

		// launcher webview の作成
		LauncherWebView launcher = LauncherWebView.createInstance(this);
		launcher.preloadUrl("file:///android_asset/www/html/html-button.html");
		launcher.setBackgroundColor(Color.TRANSPARENT);
		launcher.addView();
	}

	/*
	 * Dashboard popup delegations
	 */
	public void onLauncherTouched() {
		JLogger.e("Platform", "Activity.onLauncherTouched");
		// Touching the launcher opens the dashboard tour page, and onLauncherExited closes the
		// dashboard.
		NBConnect.getInstance().openDashboardScreenTourPage();
	}

	public void onLauncherExited() {
		JLogger.e("Platform", "Activity.onLauncherExited");
		NBConnect.getInstance().closeDashboardScreen();
	}

	// =========================================================================
	// Event notification from Platform
	// =========================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Plain-string notices are dropped here, unlike GameActivity, which writes them into an
	 * EditText.
	 */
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
		// The development server is selected here, whereas GameActivity uses staging.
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
		// This returns 0 because the layout is set directly by setupGameView.
		return 0;
	}

}
