/*
 * Holds two activity references and a state flag in a lazily created singleton, so other code can
 * ask for the activity currently in front. The platform activity counts only when the state is
 * ESTATE_PLATFORM and it has been registered. Otherwise the main activity is returned, which is
 * null before registration or after release.
 */
package com.fenvimex.platform.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvimex.platform.config.NBConfig;

/**
 * Keeps the game's main activity and the platform's dashboard activity, and which of them is current.
 */
public class NBContextManager {
	public enum ESTATE {
		ESTATE_MAIN, ESTATE_PLATFORM
	}

	private static NBContextManager s_instance = null;
	private Activity m_mainActivity = null;
	private Activity m_platformActivity = null;
	private ESTATE m_eState = ESTATE.ESTATE_MAIN;

	public static synchronized NBContextManager getInstance() {
		if (s_instance == null) {
			s_instance = new NBContextManager();
		}
		return s_instance;
	}

	public void registerMainActivity(Activity activity) {
		m_mainActivity = activity;
	}

	public void registerPlatformActivity(Activity activity) {
		m_platformActivity = activity;
	}

	public void setCurrentContextState(ESTATE eState) {
		m_eState = eState;
	}

	public NBConfig getConfig() {
		// The config lives on NBConnect, so this is null until NBConnect has had onCreate or
		// setConfig.
		return NBConnect.getInstance().getConfig();
	}

	public Activity getMainActivity() {
		return m_mainActivity;
	}

	public Activity getPlatformActivity() {
		return m_platformActivity;
	}

	public Activity getCurrentActivity() {
		return m_eState == ESTATE.ESTATE_PLATFORM && m_platformActivity != null ? m_platformActivity : m_mainActivity;
	}

	public Context getCurrentContext() {
		return getCurrentActivity();
	}

	/** Starts the dashboard early; it loads its page and moves its task to the back. */
	public void preLoadNBPlatformActivity() {
		Intent intent = new Intent();
		// The class is named by string, so nothing here links to it at compile time.
		// registerMainActivity must have run first, since the package name comes from the main
		// activity.
		intent.setClassName(m_mainActivity, "com.fenvimex.platform.activity.NBPlatformActivity");
		m_mainActivity.startActivity(intent);
	}

	/**
	 * Drops both activity references and resets the state, so getCurrentActivity returns null
	 * until an activity is registered again.
	 */
	public void release() {
		m_mainActivity = null;
		m_platformActivity = null;
		m_eState = ESTATE.ESTATE_MAIN;
	}
}
