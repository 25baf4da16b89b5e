/*
 * Abstract base activity that is both the host for a game and its own platform configuration.
 * onCreate registers it as the main activity, gives it to NBConnect as context and config, then
 * starts a background login, and onResume re-registers it and marks the main state so
 * NBContextManager tracks which screen is in front. The server address getters switch on
 * getServerType, which this class leaves to subclasses, with any value other than development or
 * staging falling to the default host.
 */
package com.fenvimex.platform.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;

/**
 * Base activity for games connected to the platform.
 */
public abstract class NBGameActivity extends Activity implements NBPlatformInterface, NBConfig {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NBContextManager.getInstance().registerMainActivity(this);

		// Registration comes first and setConfig runs before loginInBackground, so the login
		// starts only after NBConnect has this activity as its config.
		NBConnect.getInstance().onCreate(this, this);

		NBConnect.getInstance().setConfig(this);

		NBConnect.getInstance().loginInBackground();

		JLogger.d("Platform", "NBGameActivity.onCreate");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		JLogger.e("Platform", "NBGameActivity.onResume");

		NBContextManager.getInstance().registerMainActivity(this);
		NBContextManager.getInstance().setCurrentContextState(NBContextManager.ESTATE.ESTATE_MAIN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only logs; neither super nor setIntent is called, so getIntent() keeps returning the
		// intent that created the activity.
		JLogger.e("Platform", "onNewIntent: " + intent.getDataString());
	}

	/** NBConfig methods */
	@Override
	public ELOGGING_LEVEL getLoggingLevel() {
		return ELOGGING_LEVEL.ELOGGING_VERBOSE;
	}

	@Override
	public String getServerUrlBase() {
		switch (getServerType()) {
		case ESERVER_DEVELOPMENT: {
			return "https://dev2-api.platform.example/";
		}
		case ESERVER_STAGING: {
			return "https://st-api.platform.example/";
		}
		default: {
			return "https://connect.platform.example/";
		}
		}
	}

	@Override
	public String getServerUrlFull() {
		switch (getServerType()) {
		case ESERVER_DEVELOPMENT: {
			return "https://dev2-api.platform.example/contents/index-dev.html";
		}
		case ESERVER_STAGING: {
			return "https://st-api.platform.example/contents/index.html";
		}
		default: {
			return "https://connect.platform.example/contents/index.html";
		}
		}
	}

	@Override
	public String getServerPathTour() {
		return "#";
	}

	@Override
	public String getGcmServerUrlBase() {
		switch (getServerType()) {
		case ESERVER_DEVELOPMENT: {
			return "http://st-notifications.platform.example";
		}
		case ESERVER_STAGING: {
			return "http://st-notifications.platform.example";
		}
		default: {
			return "http://notifications.platform.example";
		}
		}
	}

	@Override
	public String getGcmActivityClassName() {
		// Fully qualified name kept as a string, so renaming or moving NBPlatformActivity requires
		// updating it here.
		return "com.fenvimex.platform.activity.NBPlatformActivity";
	}

	@Override
	public int getGcmIcon() {
		return R.drawable.gcm_ic_stat_gcm;
	}

	@Override
	public Activity getActivity() {
		return NBGameActivity.this;
	}

	@Override
	public Context getContext() {
		return NBGameActivity.this;
	}
}
