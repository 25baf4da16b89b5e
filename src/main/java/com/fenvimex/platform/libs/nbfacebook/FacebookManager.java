/*
 * Handles Facebook login, logout and feed posting, with one instance per app key kept in a static
 * table. CreateInstance builds or reuses an instance. login() creates a Session around a Facebook
 * object the first time it runs, restores any saved token, and then either reports success at once
 * or runs the authorize dialog on the UI thread. The host activity must forward onActivityResult
 * so that each instance can hand the result to authorizeCallback. Results of login and publishPost
 * reach the caller only through the FacebookEventListener, often asynchronously.
 */
package com.fenvimex.platform.libs.nbfacebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import org.scribe.model.Token;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Hashtable;

public class FacebookManager {
	private static final String FB_MGR_TAG = "FacebookManager";
	private static final String LOG_TAG = "Platform";

	/**
	 * Instances keyed by app key; stays null until Initialize() or the first CreateInstance call
	 * that finds a current context.
	 */
	private static Hashtable<String, FacebookManager> s_cFacebookManager = null;

	/* App information from facebook */
	private String m_szAppKey;
	private String m_szAppSecret;
	private String m_szAppCallback;
	public String getAppKey() {
		return m_szAppKey;
	}

	public String getAppSecret() {
		return m_szAppSecret;
	}

	public String getAppCallback() {
		return m_szAppCallback;
	}
	/* The session keys for the application*/
	private Session m_pSession;
	private FacebookEventListener m_pListener;


	/**
	 * Replaces the table with an empty one, so instances made earlier are no longer found by
	 * CreateInstance or reached by onActivityResult.
	 */
	public static void Initialize() {
		s_cFacebookManager = new Hashtable<String, FacebookManager>();
	};

	/**
	 * Returns null and stores nothing when NBContextManager has no current context. Otherwise it
	 * reuses the instance already stored for szAppKey and ignores this call's secret and callback;
	 * e.g. a second call with key "A" and a new secret still returns the first instance with its
	 * first secret.
	 */
	public static FacebookManager CreateInstance(FacebookEventListener pListener, String szAppKey, String szAppSecret, String szAppCallback) {
		FacebookManager pFacebookManager = null;
		if (FacebookManager.GetContext() == null) {
			JLogger.e(LOG_TAG, "GetContext() == null");

		}
		else {
			if (s_cFacebookManager == null) {
				FacebookManager.Initialize();
			}
			pFacebookManager = s_cFacebookManager.get(szAppKey);

			if (pFacebookManager == null) {
				pFacebookManager = new FacebookManager();
				pFacebookManager.initialize(szAppKey, szAppSecret, szAppCallback);
				s_cFacebookManager.put(szAppKey, pFacebookManager);
			}

			// A null listener leaves in place whatever listener the reused instance already had.
			if (pListener != null) {
				pFacebookManager.setEventListener(pListener);
			}

		}
		return pFacebookManager;
	}

	public static Context GetContext() {
		return NBContextManager.getInstance().getCurrentContext();
	}
	public static Activity GetActivity() {
		return NBContextManager.getInstance().getCurrentActivity();
	}

	private FacebookManager() {};

	/**
	 * Hands the result to every registered instance; each one ignores it unless it has a session
	 * with a Facebook object.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Collection<FacebookManager> fbMgrs = s_cFacebookManager.values();
		for (FacebookManager fbMgr : fbMgrs) {
			fbMgr.activityResult(requestCode, resultCode, data);
		}
	}

	public void activityResult(int requestCode, int resultCode, Intent data) {
		if (m_pSession != null) {
			if (m_pSession.GetFacebook() != null) {
				m_pSession.GetFacebook().authorizeCallback(requestCode, resultCode, data);
			}
		}
	}

	private void initialize(String szAppKey, String szSecret, String szUrlScheme) {
		m_szAppKey = szAppKey;
		m_szAppSecret = szSecret;
		m_szAppCallback = szUrlScheme;
	}

	public void setEventListener(FacebookEventListener pListener) {
		m_pListener = pListener;
	}

	public void login() {
		JLogger.d("Fenvimex", "FacebookManager"+"login function called: ");
		// The session is built once per instance and then kept. restore() loads the saved token
		// and expiry into the new Facebook object even when it returns false.
		if (m_pSession == null || m_pSession.GetFacebook() == null) {
			JLogger.d("Fenvimex", "FacebookManager"+"creating/restoring facebook session");
			// only created when sessions are invalid
			m_pSession = new Session(new Facebook(m_szAppKey));
			m_pSession.restore(GetContext());
		}
		JLogger.d("Fenvimex", "FacebookManager"+"attemping to login");
		final Facebook facebook = m_pSession.GetFacebook();
		// Validity is judged by the Facebook object's token and expiry, not by what restore()
		// returned. A valid saved token therefore skips the dialog and reports success
		// synchronously on the calling thread, with an empty secret in the Token.
		if (facebook.isSessionValid()) {
			if (m_pListener != null) {
				m_pListener.onFacebookLoginSuccess(new Token(facebook.getAccessToken(),""));
			}
		} else {
			// An invalid session wipes the stored preferences and the cached uid and names before
			// asking the user again.
			m_pSession.clearSavedSession(GetContext());

			// This catch only covers failures while posting the runnable, such as a null current
			// activity; failures of authorize itself arrive through the dialog listener below.
			try {
				GetActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Asks for the publish_stream and offline_access permissions. The outcome
						// arrives through these callbacks once authorizeCallback has been fed from
						// activityResult() where the flow needs it.
						m_pSession.GetFacebook().authorize(GetActivity(), new String[] {"publish_stream", "offline_access"}, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
							public void onComplete(Bundle values) {
								JLogger.d("Fenvimex", "FacebookManager"+".facebook.authorize: onComplete");
								// Persists the new token and expiry so that a later login() on a
								// fresh instance can skip the dialog.
								m_pSession.save(GetContext());
								if(m_pListener!=null){
									m_pListener.onFacebookLoginSuccess(new Token(m_pSession.GetFacebook().getAccessToken(),""));
								}
							}
							public void onFacebookError(FacebookError error) {
								JLogger.d("Fenvimex", "FacebookManager"+"facebook.authorize: onFacebookError"+error);
								if(m_pListener!=null)m_pListener.onFacebookLoginError();
							}
							public void onError(DialogError e) {
								JLogger.d("Fenvimex", "FacebookManager"+"facebook.authorize: onError"+e);
								if(m_pListener!=null)m_pListener.onFacebookLoginError();
							}
							// A cancel is reported the same way as an error, so listeners cannot
							// tell the two apart.
							public void onCancel(){
								JLogger.d("Fenvimex", "FacebookManager"+"facebook.authorize: onCancel");
								if(m_pListener!=null)m_pListener.onFacebookLoginError();
							}
						});}
				});
			} catch (Exception ex) {
				JLogger.e("Crash", ex.getClass().getName() + " > " + ex.getMessage());
				if(m_pListener!=null)m_pListener.onFacebookLoginError();
			}
		}
	}

	/**
	 * False until login() has built a session; after that, the Facebook object's own token and
	 * expiry check decides.
	 */
	public boolean isLoggedIn(){
		if(m_pSession == null || m_pSession.GetFacebook() == null){
			return false;
		}else{
			return m_pSession.GetFacebook().isSessionValid();
		}
	}

	/**
	 * Does nothing before a session exists. stashCookie and unstashCookie for the configured
	 * server base URL bracket the Facebook logout, and the unstash sits after the catch so it
	 * still runs when logout throws IOException.
	 */
	public void logout() {
		if(m_pSession != null && m_pSession.GetFacebook() != null) {
			try {
				NBConnect.getInstance().stashCookie(NBContextManager.getInstance().getConfig().getServerUrlBase());
				m_pSession.GetFacebook().logout(GetContext());

			} catch (IOException e) {
				JLogger.e(LOG_TAG, "FacebookManager.logout error!");
			}
			NBConnect.getInstance().unstashCookie(NBContextManager.getInstance().getConfig().getServerUrlBase());
		}
	}

	/**
	 * Posts to the user's feed through the "me/feed" request using the Facebook object held by
	 * m_pSession, which login() creates. Null arguments are simply left out of the request, and
	 * the result reaches the listener from the runner's callback.
	 */
	public void publishPost(final String szPrompt, final String szMessage, final String szPictureURL, final String szName, final String szDescription, final String szLink, final String szActionName, final String szActionLink) {

		JLogger.d("Fenvimex", "FacebookManager: publishStream\n" + szPrompt + "\n" + szMessage + "\n" + szPictureURL + "\n" + szName + "\n" + szDescription + "\n" + szLink + "\n" + szActionName + "\n" + szActionLink);
		try {
			GetActivity().runOnUiThread(new Runnable() {
				public void run() {
					Bundle params = new Bundle();
					if(szPrompt != null){
						params.putString("user_message_prompt", szPrompt);
					}
					if (szMessage != null) {
						params.putString("message",  szMessage);
					}
					if(szPictureURL != null){
						params.putString("picture", szPictureURL);
					}
					if(szName != null){
						params.putString("name", szName);
					}
					if(szDescription != null){
						params.putString("description", szDescription);
					}
					if(szLink != null){
						params.putString("link", szLink);
					}
					// The actions entry is sent only when both name and link are given, as a
					// one-element JSON array; e.g. name Play and link L give
					// [{"name":"Play","link":"L"}], with JSONObject.quote escaping any quotes and
					// backslashes inside either value.
					if(szActionName != null && szActionLink != null){
						String actions_string;
						actions_string = "[{\"name\":" + JSONObject.quote(szActionName) + ",\"link\":" + JSONObject.quote(szActionLink) + "}]";
						params.putString("actions", actions_string);
					}
					JLogger.d("Fenvimex", params.toString());
					// AsyncFacebookRunner runs the request off the UI thread, so the listener
					// callbacks below may run on another thread. The final null is the state
					// object passed back to those callbacks.
					AsyncFacebookRunner fbRunner = new AsyncFacebookRunner(m_pSession.GetFacebook());
					fbRunner.request("me/feed",
							params,
							"POST",
							new AsyncFacebookRunner.RequestListener(){
								// All four failure kinds map to the same publish error, and on
								// success the response body is not inspected.
								public void onMalformedURLException(
										MalformedURLException e, Object state) {
									if(m_pListener!=null)m_pListener.onFacebookPublishUpdateError();
								}

								public void onIOException(IOException e, Object state) {
									if(m_pListener!=null)m_pListener.onFacebookPublishUpdateError();
								}

								public void onFileNotFoundException(
										FileNotFoundException e, Object state) {
									if(m_pListener!=null)m_pListener.onFacebookPublishUpdateError();
								}

								public void onFacebookError(FacebookError e,
										Object state) {
									if(m_pListener!=null)m_pListener.onFacebookPublishUpdateError();
								}

								public void onComplete(String response, Object state) {
									if(m_pListener!=null)m_pListener.onFacebookPublishUpdateSuccess();
								}
							},
							null);
				}
			});
		} catch (Exception ex) {
			// Reached only if posting the runnable fails, for example when there is no current
			// activity.
			JLogger.e("Crash", ex.getClass().getName() + " > " + ex.getMessage());
			if(m_pListener!=null)m_pListener.onFacebookPublishUpdateError();
		}
	}

}
