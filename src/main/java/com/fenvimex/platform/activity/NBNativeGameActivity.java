/*
 * Same platform hookup as NBGameActivity, applied to a NativeActivity. It registers itself with
 * NBContextManager as the main activity, passes itself to NBConnect as context and config before
 * starting the background login, and on resume re-registers and sets the main state. Server
 * address getters pick a host from getServerType, left to subclasses, with the default branch
 * taking any type other than development or staging; unlike NBGameActivity, onResume writes no
 * log.
 */
package com.fenvimex.platform.activity;

import android.app.Activity;
import android.app.NativeActivity;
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
 * Android Native Activity (android.app.NativeActivity) connected to the platform. See also {@link NBGameActivity}.
 */
public abstract class NBNativeGameActivity extends NativeActivity implements NBPlatformInterface, NBConfig {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NBContextManager.getInstance().registerMainActivity(this);

		NBConnect.getInstance().onCreate(this, this);

		// setConfig precedes loginInBackground, keeping the same order as the other game
		// activities.
		NBConnect.getInstance().setConfig(this);

		NBConnect.getInstance().loginInBackground();

		JLogger.d("Platform", "NBNativeGameActivity.onCreate");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, not just onCreate, so ESTATE_MAIN replaces the ESTATE_PLATFORM
		// that NBPlatformActivity sets in its own onResume.
		NBContextManager.getInstance().registerMainActivity(this);
		NBContextManager.getInstance().setCurrentContextState(NBContextManager.ESTATE.ESTATE_MAIN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only logs the data string; the activity's stored intent is left unchanged.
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
		return "com.fenvimex.platform.activity.NBPlatformActivity";
	}

	@Override
	public int getGcmIcon() {
		return R.drawable.gcm_ic_stat_gcm;
	}

	@Override
	public Activity getActivity() {
		return NBNativeGameActivity.this;
	}

	@Override
	public Context getContext() {
		return NBNativeGameActivity.this;
	}

}
