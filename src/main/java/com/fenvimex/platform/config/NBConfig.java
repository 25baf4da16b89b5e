package com.fenvimex.platform.config;

import android.app.Activity;
import android.content.Context;

/**
 * Configuration of the platform, given by the game's activity.
 */
public interface NBConfig {
	/** Declaration order matters: JLogger prints a message when the configured level's ordinal is not above it. */
	public enum ELOGGING_LEVEL {
		ELOGGING_VERBOSE, ELOGGING_DEBUG, ELOGGING_INFO, ELOGGING_WARN, ELOGGING_ERROR, ELOGGING_NONE
	}

	public enum ESERVER_TYPE {
		ESERVER_DEVELOPMENT, ESERVER_STAGING, ESERVER_LIVE
	}

	public ELOGGING_LEVEL getLoggingLevel();

	public String getServerUrlBase();

	public String getServerUrlFull();

	public String getServerPathTour();

	public String getGcmServerUrlBase();

	public String getGcmActivityClassName();

	public int getGcmIcon();

	public ESERVER_TYPE getServerType();

	public String getAppId();

	public String getHashSalt();

	public Activity getActivity();

	public Context getContext();
}
