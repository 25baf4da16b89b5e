/*
 * Cordova-based activity that shows the platform's web dashboard. On creation it registers itself
 * with NBContextManager, loads the configured page, replays any JavaScript lines passed in the
 * launching intent, notifies NBConnect that the dashboard opened, and then sends its task to the
 * back. Dismissing reorders the registered main activity to the front and notifies NBConnect that
 * the dashboard closed. Later intents carrying request code 100, and all activity results, are
 * handed to fresh NBJSConnect and NBSocialPlugin instances.
 */
package com.fenvimex.platform.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.plugins.NBJSConnect;
import com.fenvimex.platform.plugins.nbsocialplugin.NBSocialPlugin;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;

public class NBPlatformActivity extends DroidGap implements NBPlatformInterface {
	private static final String LOG_TAG = "Platform";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NBContextManager.getInstance().registerPlatformActivity(this);

		JLogger.w(LOG_TAG, "NBPlatformActivity > onCreate: " + JLogger.debugBundle(getIntent().getExtras()));
		// Called from onCreate on the UI thread, so runOnUiThread runs the load at once and it is
		// complete before moveTaskToBack sends the task behind others.
		launchFenvimexPlatform();
		moveTaskToBack(true);
	}

	@Override
	protected void onStart() {
		super.onStart();

		JLogger.w(LOG_TAG, "NBPlatformActivity > onStart: " + JLogger.debugBundle(getIntent().getExtras()));
	}

	@Override
	protected void onPause() {
		super.onPause();

		JLogger.w(LOG_TAG, "NBPlatformActivity > onPause: " + JLogger.debugBundle(getIntent().getExtras()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		JLogger.w(LOG_TAG, "NBPlatformActivity > onResume: " + JLogger.debugBundle(getIntent().getExtras()));

		NBContextManager.getInstance().registerPlatformActivity(this);
		NBContextManager.getInstance().setCurrentContextState(NBContextManager.ESTATE.ESTATE_PLATFORM);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		JLogger.d(LOG_TAG, "NBPlatformActivity > onNewIntent: " + intent);

		if (intent != null) {
			JLogger.w(LOG_TAG, "NBPlatformActivity > onNewIntent: " + JLogger.debugBundle(intent.getExtras()));

			Bundle pBundle = intent.getExtras();
			if (pBundle != null) {
				// A missing requestCode reads as -1, so only an explicit 100 routes the intent to
				// NBJSConnect.
				int iRequestCode = pBundle.getInt("requestCode", -1);
				if (iRequestCode == 100) {
					// re-invoke JS connect, and inject this as result
					NBJSConnect connect = new NBJSConnect();
					connect.setContext(NBPlatformActivity.this);
					connect.onTextResult(intent);
				}
			}
		}
	}

	private void launchFenvimexPlatform() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Restore anything that has been modified for web view.
				resetDisplay();

				// Load the platform.
				NBConfig config = NBContextManager.getInstance().getConfig();
				StringBuilder sbUrl = new StringBuilder(config.getServerUrlFull());

				loadUrl(sbUrl.toString());
				setContentView(getRootLayout());

				// Check if need to execute some JS
				Bundle pBundle = getIntent().getExtras();
				if (pBundle != null) {
					// Check for outstanding operations to execute
					Bundle pJavascript = pBundle.getBundle("com.fenvimex.platform.data.NBConnect.INTENT_EXTRA_KEY_JAVASCRIPT");
					if (pJavascript != null) {
						// Lines are stored under keys "0", "1", ... and read up to the bundle's
						// size, so {"0": a, "1": b} runs a then b; a key outside that range is
						// never read and a missing index is skipped.
						int iSize = pJavascript.size();
						for (int iIndex = 0; iIndex < iSize; iIndex++) {
							String szLine = pJavascript.getString(new Integer(iIndex).toString());
							JLogger.w(LOG_TAG, "NBJS: LINE: " + szLine);
							if (szLine != null) {
								executeJavascript(szLine);
							}
						}
					}
				}

				// Set state to open from JS
				executeJavascript("$('body').trigger('dashboardIsOpening');");

				// Trigger connect event.
				NBConnect.getInstance().onDashboardOpened(getRootLayout());
			}
		});
	}

	public void dismissFenvimexPlatform() {
		// Requires a main activity registered with NBContextManager, as the game activities do in
		// onCreate and onResume.
		Activity activity = NBContextManager.getInstance().getMainActivity();
		Intent intent = new Intent();
		intent.setClass(this, activity.getClass());
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the main activity forward
		// instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		// Trigger connect event.
		NBConnect.getInstance().onDashboardClosed(getRootLayout());
	}

	public void executeJavascript(String javascript) {
		JLogger.d(LOG_TAG, "NBPlatformActivity.executeJavascript: " + "javascript:" + javascript);
		// The "javascript:" prefix appears only in the log; sendJavascript receives the bare code.
		sendJavascript(javascript);
	}

	// Back button closes the dashboard
	@Override
	public void onBackPressed() {
		// super is not called, so Back does not finish this activity; NBConnect decides how the
		// dashboard closes.
		NBConnect.getInstance().closeDashboardScreen();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		JLogger.d(LOG_TAG, "NBPlatformActivity.onConfigurationChanged");
	}

	@Override
	public Activity getActivity() {
		return NBPlatformActivity.this;
	}

	@Override
	public Context getContext() {
		return NBPlatformActivity.this;
	}

	@Override
	public int getContentViewResource() {
		return 0;
	}

	@Override
	public void onReceivePlatformNotify(String message) {
	}

	@Override
	public void onReceivePlatformNotify(EMESSAGE type, JSONArray payload) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NBSocialPlugin plugin = new NBSocialPlugin();
		// Every result is passed on regardless of requestCode, to a new NBSocialPlugin created for
		// each result.
		plugin.onActivityResult(requestCode, resultCode, data);
		JLogger.d(LOG_TAG, "NBPlatformActivity onActivityresutl");
	}
}
