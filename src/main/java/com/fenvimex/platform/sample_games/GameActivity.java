/*
 * Sample host activity built on NBGameActivity. onCreate registers an NBConnectDelegate as the
 * platform event listener, sets up push messaging through GcmManager, lays out the screen with a
 * launcher web view and preloads the platform activity. The lifecycle overrides forward pause and
 * resume to the NBConnect singleton, and onDestroy releases GcmManager and NBContextManager before
 * ending the process. Launcher touches open the dashboard tour page, plain-text platform notices
 * are written into an EditText of the main layout, and the configuration getters supply the server
 * type, identifiers and push target class that the platform reads.
 */
package com.fenvimex.platform.sample_games;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.R;
import com.fenvimex.platform.activity.NBGameActivity;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.gcm.GcmManager;
import com.fenvimex.platform.launcher.BrowserBuilder;
import com.fenvimex.platform.launcher.LauncherWebView;

import org.json.JSONArray;

public class GameActivity extends NBGameActivity {

	// =========================================================================
	// Overriding of Android Activity lifecycle methods
	// =========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The listener is set before super.onCreate, so it is already in place while the base
		// class's onCreate runs.
		NBConnect.getInstance().setEventListener(new NBConnectDelegate());
		super.onCreate(savedInstanceState);
		// Initialize is called before GetInstance on the next line, so the instance that receives
		// onCreate is the one set up with this activity.
		GcmManager.Initialize(GameActivity.this,
				"YOUR_GCM_SENDER_ID");
		GcmManager.GetInstance().onCreate();

		// setupGameView is where the LauncherWebView is created with createInstance;
		// showGameLauncherView and hideGameLauncherView later reach it only through getInstance.
		this.setupGameView();

		NBContextManager.getInstance().preLoadNBPlatformActivity();

		JLogger.d("Platform", "GameActivity.onCreate");
	}

	@Override
	protected void onPause() {
		super.onPause();
		JLogger.e("Platform", "GameActivity.onPause");
		NBConnect.getInstance().onPause();

		// Dismiss the current platform browser dialog when the app is backgrounded
		BrowserBuilder.getInstance().dismissCurrentBrowserDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JLogger.e("Platform", "GameActivity.onResume");
		NBConnect.getInstance().onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JLogger.e("Platform", "GameActivity.onDestroy");
		GcmManager.GetInstance().onDestroy();
		NBContextManager.getInstance().release();

		// System.exit ends the whole process after cleanup, so static state such as the NBConnect
		// and NBContextManager singletons does not carry over into the next launch.
		System.exit(0);
	}

	// =========================================================================
	// Platform Provided View
	// =========================================================================
	/*
	 * Showing Platform UI
	 */
	public void showGameLauncherView() {

		// The view work is posted with runOnUiThread so these methods can be called from any
		// thread; when the caller is already on the UI thread, Android runs the Runnable at once.
		this.runOnUiThread(new Runnable() {

			public void run() {
				LauncherWebView launcher = LauncherWebView
						.getInstance(GameActivity.this);
				launcher.showView();
			}
		});
	}

	public void hideGameLauncherView() {
		this.runOnUiThread(new Runnable() {

			public void run() {
				LauncherWebView launcher = LauncherWebView
						.getInstance(GameActivity.this);
				launcher.hideView();
			}
		});
	}

	/**
	 * Builds the screen in a fixed order: the main layout comes first, then the launcher is
	 * created for this activity, loaded with the bundled button page from the app's assets, given
	 * a transparent background, and added last.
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
		// Touching the launcher opens the dashboard at its tour page, and onLauncherExited closes
		// the dashboard again.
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

	@Override
	public void onReceivePlatformNotify(String message) {
		JLogger.d("Platform", message);

		// The message is copied into a final local so the anonymous Runnable can capture it; the
		// lookup of editText1 relies on the main layout that setupGameView installs.
		final String m = message;
		GameActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				EditText edit = (EditText) findViewById(R.id.editText1);
				edit.setText(m);
			}
		});
	}

	/**
	 * The typed variant with a JSONArray payload is ignored, so only plain-string notices reach
	 * the screen.
	 */
	@Override
	public void onReceivePlatformNotify(NBPlatformInterface.EMESSAGE type, JSONArray message) {
	}

	// =========================================================================
	// configuration checking from NBPlatformInterface
	// =========================================================================
	@Override
	public NBConfig.ESERVER_TYPE getServerType() {
		// This activity points the platform at the staging servers, while the other sample
		// activities use development.
		return NBConfig.ESERVER_TYPE.ESERVER_STAGING;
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

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	JLogger.d("Platform", "GameActivity.onConfigurationChanged");
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    public String getGcmActivityClassName() {
    	// This string must name this exact class, so renaming or moving GameActivity means
    	// changing it as well.
    	return "com.fenvimex.platform.sample_games.GameActivity";
    }
}
