/*
 * Persists Weibo login state in a private SharedPreferences file: the access token with its
 * expiry, the user id and the screen name. One Editor is created in the constructor and reused.
 * Each save or clear calls commit, which writes before the method returns.
 */
package com.fenvimex.platform.libs.nbweibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.net.AccessToken;

public class WeiboSession {
	private static final String SHARE_PREF_KEY = "japanlife_weibo";
	private static final String ACCESS_TOKEN_STR = "japanlife_weibo_access_token_str";
	private static final String ACCESS_TOKEN_EXPIRESIN = "japanlife_weibo_access_token_expiresin";
	private static final String SCREEN_NAME = "japanlife_weibo_screenname";
	private static final String USER_ID = "japanlife_weibo_uid";
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	private WeiboManager m_pManager = null;
	
	public WeiboSession(Context context, WeiboManager pManager) {
		sharedPref = context.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		m_pManager = pManager;
	}
	
	public void SaveAccessToken(AccessToken access) {
        editor.putString(ACCESS_TOKEN_STR, access.getToken());
        editor.putLong(ACCESS_TOKEN_EXPIRESIN, access.getExpiresIn());
        editor.commit();
	}
	
	/**
	 * Rebuilds a token only when both a token string and a nonzero expiry are stored. For example,
	 * after ClearAccessToken the expiry reads as the default 0, so null is returned. The secret
	 * comes from the owning manager, so that manager's secret must already be set.
	 */
	public AccessToken LoadAccessToken() {
		AccessToken accessToken = null;
		String token = sharedPref.getString(ACCESS_TOKEN_STR, null);
		long expiresIn = sharedPref.getLong(ACCESS_TOKEN_EXPIRESIN, 0);
		if(token != null && expiresIn != 0) {
			accessToken = new AccessToken(token, m_pManager.getAppSecret());
	        accessToken.setExpiresIn(expiresIn);
		}
		return accessToken;
	}
	
	public void SaveScreenName(String screenName) {
        editor.putString(SCREEN_NAME, screenName);
        editor.commit();
	}
	
	public String LoadScreenName() {
		return sharedPref.getString(SCREEN_NAME, null);
	}
	
	public void SaveUserID(String uid)
	{
		editor.putString(USER_ID, uid);
        editor.commit();
	}
	
	/**
	 * Defaults to "", unlike LoadScreenName, whose null result WeiboManager.GetUsername checks
	 * for.
	 */
	public String LoadUserID() {
		return sharedPref.getString(USER_ID, "");
	}
	
	public void ClearScreenName() {
        editor.remove(SCREEN_NAME);
        editor.commit();
	}
	
	public void ClearUserId() {
        editor.remove(USER_ID);
        editor.commit();
	}
	
	public void ClearAccessToken() {
        editor.remove(ACCESS_TOKEN_STR);
        editor.remove(ACCESS_TOKEN_EXPIRESIN);
        editor.commit();
	}
}
