/*
 * Holds the game's settings for the platform's dashboard background, push notifications and
 * network keys. saveToPreference writes every field to a private preferences file.
 * createNPConfigFromPreference builds a new config from that file, using false, 0 or null for keys
 * it cannot find. Each network key is stored under the prefix plus its own name and is found again
 * by stripping the prefix. Resource ids count as set only when greater than 0.
 */
package com.fenvimex.platform.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's settings for the NP platform. FenvimexPlatform.initialize saves them to preferences,
 * so that the push service can rebuild them when the game is not running.
 */
public class NPConfig {
    private static final String PREFERENCE_NAME             = "com.fenvimex.platform.config.NPConfig";
    private static final String KEY_DEBUG                   = "debug";
    private static final String KEY_BACKGROUND              = "background";
    private static final String KEY_GCM_ICON                = "gcm_icon";
    private static final String KEY_GCM_TITLE               = "gcm_title";
    private static final String KEY_GCM_ACTIVITY_CLASS_NAME = "gcm_activity_class_name";
    /**
     * A network key named k is stored as "sns.k", so it cannot clash with the fixed keys above.
     */
    private static final String KEY_SNS_PREFIX              = "sns.";

    private boolean mIsDebug = false;
    private int mBackgroundResId = 0;
    private int mGcmIcon = 0;
    private int mGcmTitleResId = 0;
    private String mGcmActivityClassName = null;
    /**
     * The networks' keys for the dashboard's account linkage, under the managers' key names
     * (e.g. TwitterManager.CONSUMER_KEY).
     */
    private HashMap<String, String> mSnsKeys = new HashMap<String, String>();

    public void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    public boolean isDebug() {
        return mIsDebug;
    }

    /**
     * 0 keeps the dashboard's own background.
     */
    public void setBackgroundResource(int resId) {
        mBackgroundResId = resId;
    }

    public Drawable getBackgroundDrawable(Context context) {
        // Returns null for 0, so callers keep their own background.
        return mBackgroundResId > 0 ? context.getResources().getDrawable(mBackgroundResId, null) : null;
    }

    /**
     * 0 gives the platform's icon.
     */
    public void setGcmIcon(int resId) {
        mGcmIcon = resId;
    }

    public int getGcmIcon() {
        return mGcmIcon;
    }

    public void setGcmTitle(int stringResId) {
        mGcmTitleResId = stringResId;
    }

    public String getGcmTitle(Context context) {
        // Null when no title was set.
        return mGcmTitleResId > 0 ? context.getString(mGcmTitleResId) : null;
    }

    public void setGcmActivityClassName(String className) {
        mGcmActivityClassName = className;
    }

    public String getGcmActivityClassName() {
        return mGcmActivityClassName;
    }

    public void setSnsKey(String key, String value) {
        mSnsKeys.put(key, value);
    }

    /**
     * Returns the live map, so a caller's changes alter this config.
     */
    public HashMap<String, String> getSnsKeys() {
        return mSnsKeys;
    }

    public void saveToPreference(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        // Clears first, so a network key removed since the last save does not return on reload.
        editor.clear();
        editor.putBoolean(KEY_DEBUG, mIsDebug);
        editor.putInt(KEY_BACKGROUND, mBackgroundResId);
        editor.putInt(KEY_GCM_ICON, mGcmIcon);
        editor.putInt(KEY_GCM_TITLE, mGcmTitleResId);
        editor.putString(KEY_GCM_ACTIVITY_CLASS_NAME, mGcmActivityClassName);
        for (Map.Entry<String, String> entry : mSnsKeys.entrySet()) {
            editor.putString(KEY_SNS_PREFIX + entry.getKey(), entry.getValue());
        }
        // commit writes synchronously, so the values are on disk before this method returns.
        editor.commit();
    }

    public static NPConfig createNPConfigFromPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        NPConfig config = new NPConfig();
        config.mIsDebug = prefs.getBoolean(KEY_DEBUG, false);
        config.mBackgroundResId = prefs.getInt(KEY_BACKGROUND, 0);
        config.mGcmIcon = prefs.getInt(KEY_GCM_ICON, 0);
        config.mGcmTitleResId = prefs.getInt(KEY_GCM_TITLE, 0);
        config.mGcmActivityClassName = prefs.getString(KEY_GCM_ACTIVITY_CLASS_NAME, null);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_SNS_PREFIX)) {
                // The cast holds for these keys because saveToPreference writes them only with
                // putString.
                config.mSnsKeys.put(entry.getKey().substring(KEY_SNS_PREFIX.length()), (String) entry.getValue());
            }
        }
        return config;
    }
}
