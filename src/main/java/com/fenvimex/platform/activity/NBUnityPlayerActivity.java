/*
 * Abstract Unity player activity that hosts the game and supplies the platform configuration. Its
 * onCreate follows the same steps as the other game activities but also asks NBContextManager to
 * preload the platform activity right after registering itself as main activity, before NBConnect
 * is set up. onResume re-registers and sets the main state; unlike the other two game activities
 * it does not override onNewIntent.
 */
package com.fenvimex.platform.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Base Unity player activity connected to the platform.
 */
public abstract class NBUnityPlayerActivity extends UnityPlayerActivity implements
		NBPlatformInterface, NBConfig {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NBContextManager.getInstance().registerMainActivity(this);
		// Placed after registerMainActivity and before NBConnect.onCreate, so the preload runs
		// with this activity already registered.
		NBContextManager.getInstance().preLoadNBPlatformActivity();
		NBConnect.getInstance().onCreate(this, this);
		NBConnect.getInstance().setConfig(this);
		NBConnect.getInstance().loginInBackground();

		JLogger.d("Platform", "NBUnityPlayerActivity.onCreate");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		NBContextManager.getInstance().registerMainActivity(this);
		NBContextManager.getInstance().setCurrentContextState(NBContextManager.ESTATE.ESTATE_MAIN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** NBConfig methods */
	@Override
	public String getServerUrlBase() {
		// getServerType is not defined here, so each concrete subclass picks the environment;
		// development and staging have their own hosts and any other type uses the default.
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
	public ELOGGING_LEVEL getLoggingLevel() {
		return ELOGGING_LEVEL.ELOGGING_VERBOSE;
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
	public Activity getActivity() {
		return NBUnityPlayerActivity.this;
	}

	@Override
	public Context getContext() {
		return NBUnityPlayerActivity.this;
	}

	@Override
	public String getGcmActivityClassName() {
		// Fully qualified class name as a string, so it must follow any rename or move of
		// NBPlatformActivity.
		return "com.fenvimex.platform.activity.NBPlatformActivity";
	}

	@Override
	public int getGcmIcon() {
		return R.drawable.gcm_ic_stat_gcm;
	}

}
