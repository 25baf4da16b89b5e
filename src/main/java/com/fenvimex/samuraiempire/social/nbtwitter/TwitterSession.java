/*
 * Stores OAuth request and access tokens in a private SharedPreferences file named after the app
 * key, falling back to "nbpf-twitter" when the key is null or empty. Each token is kept as two
 * string entries, its key and its secret. Every save or clear goes through one shared editor and
 * calls commit().
 */
package com.fenvimex.samuraiempire.social.nbtwitter;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

public class TwitterSession {

	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	private String SHARE_PREF_KEY = "nbpf-twitter";

	private final String REQUEST_KEY_ID = "requestKey";
	private final String REQUEST_SECRET_ID = "requestSecret";
	private final String ACCESS_KEY_ID = "accessKey";
	private final String ACCESS_SECRET_ID = "accessSecret";
	
	public TwitterSession(Context context, String szAppKey) {
		if(szAppKey!=null&&szAppKey.length()>0)
			SHARE_PREF_KEY = szAppKey;
		sharedPref = context.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
		editor = sharedPref.edit();
	}

	public void SaveRequestToken(Token request) {
		
		editor.putString(REQUEST_KEY_ID, request.getToken());
		editor.putString(REQUEST_SECRET_ID, request.getSecret());
		// commit() writes before it returns, so the request token saved on the authorization
		// thread can be read back later when the verifier is traded for an access token.
		editor.commit();
	}

	public Token LoadRequestToken() {
		
		Token request = null;
		
		String requestKey = sharedPref.getString(REQUEST_KEY_ID, null);
		String requestSecret = sharedPref.getString(REQUEST_SECRET_ID, null);
		
		// If only one of the two entries is present, the method returns null, just as it does when
		// no token was stored.
		if (requestKey != null && requestSecret != null) {
			request = new Token(requestKey, requestSecret);
		}
		
		return request;
	}

	public void ClearRequestToken() {
		
		editor.remove(REQUEST_KEY_ID);
		editor.remove(REQUEST_SECRET_ID);
		editor.commit();
	}


	public void SaveAccessToken(Token access) {
		
		editor.putString(ACCESS_KEY_ID, access.getToken());
		editor.putString(ACCESS_SECRET_ID, access.getSecret());
		editor.commit();
	}

	public Token LoadAccessToken() {
		
		Token access = null;
		
		String accessKey = sharedPref.getString(ACCESS_KEY_ID, null);
		String accessSecret = sharedPref.getString(ACCESS_SECRET_ID, null);
		
		if (accessKey != null && accessSecret != null) {
			access = new Token(accessKey, accessSecret);
		}
		
		return access;
	}

	public void ClearAccessToken() {
		
		editor.remove(ACCESS_KEY_ID);
		editor.remove(ACCESS_SECRET_ID);
		editor.commit();
	}
}
