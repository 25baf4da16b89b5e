/*
 * Wraps a Facebook object together with a user id and first and last names. It saves and restores
 * the token, expiry and these fields in the private "facebook-session" shared preferences.
 * FacebookManager restores it when first built, saves it after authorization, and clears it when
 * the token is invalid.
 */
package com.fenvimex.platform.libs.nbfacebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.fenvimex.platform.JLogger;

public class Session{
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String UID =  "uid";
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	
	private Facebook m_cFacebook;
	private String m_szFirstName;
	private String m_szLastName;
	private long m_ldUID;
	
	public Session(Facebook fb){
		m_cFacebook = fb;
		m_ldUID = 0;
		m_szFirstName = null;
		m_szLastName = null;
	}

	public long getUid() {
		return m_ldUID;
	}
	
	public void SetUID(long ldUID){
		m_ldUID = ldUID;
	}
	public String GetFirstName(){
		return m_szFirstName;
	}
	public String GetLastName(){
		return m_szLastName;
	}
	public void SetFirstName(String szName){
		m_szFirstName = szName;
	}
	public void SetLastName(String szLastName){
		m_szLastName = szLastName;
	}
	
	public Facebook GetFacebook(){
		return m_cFacebook;
	}

	/**
	 * Writes nothing and returns false unless the token is currently valid; otherwise returns
	 * whether commit() succeeded.
	 */
	public boolean save(Context context) {
		boolean result = false;
		
		if (m_cFacebook != null) {
			if (m_cFacebook.isSessionValid()) {
				SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
				
				editor.putString(TOKEN, m_cFacebook.getAccessToken());
				editor.putLong(EXPIRES, m_cFacebook.getAccessExpires());
				editor.putLong(UID, m_ldUID);
				editor.putString(FIRST_NAME, m_szFirstName);
				editor.putString(LAST_NAME, m_szLastName);
				
				if(editor.commit()){
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns true only when the restored token is valid and both names were stored. The token and
	 * expiry are set on the Facebook object before the check and stay there even when it returns
	 * false; only the uid and names are reset.
	 */
	public boolean restore(Context context) {
		boolean result = false;
		
		JLogger.d("Fenvimex", "restoring session");
		
		if(context != null){
			SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
			
			// Missing keys give a null token and zero expiry, which leaves the session invalid.
			m_cFacebook.setAccessToken(savedSession.getString(TOKEN, null));
			m_cFacebook.setAccessExpires(savedSession.getLong(EXPIRES, 0));
			m_ldUID = savedSession.getLong(UID, 0);
			m_szFirstName = savedSession.getString(FIRST_NAME, null);
			m_szLastName = savedSession.getString(LAST_NAME, null);
			
			
			if(!m_cFacebook.isSessionValid() || m_szFirstName == null || m_szLastName == null){
				m_ldUID = 0;
				m_szFirstName = null;
				m_szLastName = null;
				assert false;
			}else{
				result = true;
			}
		} else {
			assert false;
		}
		
		return result;
	}

	/**
	 * Removes every key in the preferences file, not only the ones save() wrote, then resets the
	 * in-memory uid and names. The Facebook object's token is left untouched.
	 */
	public void clearSavedSession(Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		
		editor.clear();
		
		editor.commit();
		
		m_ldUID = 0;
		m_szFirstName = null;
		m_szLastName = null;
	}
}
