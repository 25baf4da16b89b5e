package com.fenvimex.nbmixi;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

import org.json.JSONObject;

/**
 * Helper class used to save and retrieve the access token and secret from
 * {@link android.content.SharedPreferences}
 *
 */
public class MixiSession {

    /** Defines the key against the access token stored in SharedPreferences */
    private final String ACCESS_KEY_ID = "accessKey";

    /** Defines the key against the access secret stored in SharedPreferences */
    private final String ACCESS_SECRET_ID = "accessSecret";

    /**
     * User info and friend ids live only in memory and are lost with this object. Only the token
     * pair is persisted.
     */
    private JSONObject m_UserInfo;

    /** Defines the shared prefs key which the access token and secret are stored against */
    private String SHARE_PREF_KEY="sg1-mixi";

    /** Reference to Shared Preferences used to store stuff */
    private SharedPreferences sharedPref;

    /** Editor used to store stuff in shared Preferences */
    private SharedPreferences.Editor editor;

    private String mFriendIds;
    /**
     * Session Constructor
     *
     * @param context The application Context
     * @param szAppKey Used as the shared prefs key when not empty
     */
    public MixiSession( Context context, String szAppKey) {

        // The prefs file is named after the app key, so each app key keeps its own saved token.
        // The default name is used only for a null or empty key.
        if(szAppKey != null && szAppKey.length() > 0)
            SHARE_PREF_KEY = szAppKey;
        sharedPref = context.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
        // One editor is reused for all writes. commit() writes synchronously.
        editor = sharedPref.edit();
    }

    public void clear() {
        // Clears the persisted token as well as the in-memory data.
        ClearAccessToken();
        ClearUserInfo();
        ClearFriendIds();
    }

    /**
     * Saves the Access Token that this application uses.
     *
     * @param access_token the token to save
     */
    public void SaveAccessToken(Token access_token) {
        editor.putString(ACCESS_KEY_ID, access_token.getToken());
        editor.putString(ACCESS_SECRET_ID, access_token.getSecret());
        editor.commit();
    }

    /**
     * Retrieves the access token of the current user from the applications {@link SharedPreferences}
     *
     * @return Token if found null otherwise
     */
    public Token LoadAccessToken() {
        String token = sharedPref.getString(ACCESS_KEY_ID, null);
        String secret = sharedPref.getString(ACCESS_SECRET_ID, null);
        // A token is restored only when both token and secret were saved.
        if (token != null && secret != null)
            return new Token(token, secret);
        else
            return null;
    }

    /**
     * Remove the current access token
     */
    public void ClearAccessToken() {
        editor.remove(ACCESS_KEY_ID);
        editor.remove(ACCESS_SECRET_ID);
        editor.commit();
    }

    /**
     * Keeps the user info of the current user in memory
     */
    public void SaveUserInfo(final JSONObject userInfo) {
        m_UserInfo = userInfo;
    }

    /**
     * Retrieves the user info of the current user kept in memory
     *
     * @return User info, or null if not loaded
     */
    public JSONObject LoadUserInfo() {
        return m_UserInfo;
    }

    public void ClearUserInfo() {
        m_UserInfo = null;
    }

    public void SaveFriendIds(final String strFriends) {
        mFriendIds = strFriends;    
    }
    public String LoadFriendIds(){
        return mFriendIds;
    }
    public void ClearFriendIds(){
        mFriendIds = null;
    }

}
