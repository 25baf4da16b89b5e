package com.fenvimex.platform;

import org.json.JSONArray;

/**
 * Implemented by the game's main activity: notices that the platform sends to the game.
 */
public interface NBPlatformInterface {
	public enum EMESSAGE {
		EMESSAGE_SET_BUTTON_BADGE_COUNT
	}

	public int getContentViewResource();

	public void onReceivePlatformNotify(String szMessage);

	public void onReceivePlatformNotify(EMESSAGE eMessage, JSONArray jParams);
}
