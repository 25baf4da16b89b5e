/*
 * Handles Twitter login over OAuth with the scribe library, and wraps a few REST calls for
 * signed-in users: posting a status, reading the account's profile, and gathering friend ids.
 * CreateInstance keeps one manager per app key. The constructor creates a progress dialog and a
 * Handler on the UI thread. authorize fetches a request token on a worker thread and reports back
 * through the Handler, which then opens the login dialog. When that dialog completes, processToken
 * trades the verifier for an access token and reports through the Handler again. m_cAccessToken
 * gates every signed call, and m_UserInfo must be filled before requestFriendIds will run.
 */
package com.fenvimex.platform.libs.nbtwitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.data.NBJSONUtil;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterManager{
	private static final String LOG_TAG = "Platform";
	
	private TwitterEventListener m_pListener;
	
	/**
	 * Cache keyed by app key, so repeated CreateInstance calls with the same key share one manager
	 * and one session.
	 */
	private static Hashtable<String, TwitterManager> s_cTwitterManagers;
	private TwitterSession m_cSession;
	private Token m_cAccessToken; 
	private OAuthService m_cService;
	
	private ProgressDialog m_cProgressDlg;
	private Handler m_cHandler;
	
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
	/**
	 * Parsed body of verify_credentials, written by requestUserInfo's thread. getUserId,
	 * getUserName and requestFriendIds read it, and logout clears it.
	 */
	private JSONObject m_UserInfo = null;
	/**
	 * Comma-separated ids built by requestFriendIds. It is null until the first request and again
	 * after logout.
	 */
	StringBuffer mFriendIds;
	/**
	 * The dialog and Handler are built inside runOnUiThread, so the Handler is bound to the main
	 * looper and handleMessage can safely touch the dialog.
	 */
	private TwitterManager(){
    	GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_cProgressDlg = new ProgressDialog(GetActivity());
		    	m_cProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	m_cHandler = new Handler(){
		    		// msg.what is 0 on success and 1 on failure, and msg.arg1 gives the stage: 1
		    		// for the request token, 2 for the access token. For example, (0, 1, url)
		    		// opens the login page and (0, 2) finishes the login.
		    		public void handleMessage(Message msg) {
		    			m_cProgressDlg.dismiss();
		    			if(msg.what == 1){
		    				if(msg.arg1 == 1){
		    					JLogger.d(LOG_TAG, "Error getting request token");
		    					if (m_pListener != null)
		    		            	m_pListener.onTwitterLoginError();
		    				}else{
		    					JLogger.d(LOG_TAG, "Error getting access token");
		    					if (m_pListener != null)
		    		            	m_pListener.onTwitterLoginError();
		    				}
		    			}else{
		    				if(msg.arg1 == 1){
		    					showLoginDialog((String) msg.obj);
		    				}else{
		    					JLogger.d(LOG_TAG, "Login successful");
		    					requestUserInfo();
		    					if (m_pListener != null)
		    		            	m_pListener.onTwitterLoginSuccess(m_cAccessToken);
		    				}
		    			}
		    		}
		    	};
			}
    	});	
	}
	
	/**
	 * Replaces the map, so any managers created earlier are no longer returned by CreateInstance.
	 */
	public static void Initialize() {
		s_cTwitterManagers = new Hashtable<String, TwitterManager>();
	}
	
	public static TwitterManager CreateInstance(TwitterEventListener pListener, String szAppKey,  String szSecret, String szUrlScheme) {
		if(GetActivity() == null){
			JLogger.e(LOG_TAG, "GetContext() == null");
			return null;
		}
		
		if(s_cTwitterManagers == null) {
			Initialize();
		}
		
		// An existing manager is returned as it is, so a later call with the same key but a
		// different secret or scheme changes nothing but the listener.
		TwitterManager pManager = s_cTwitterManagers.get(szAppKey);
		if(pManager == null) {
			pManager = new TwitterManager();
			pManager.initialize(szAppKey, szSecret, szUrlScheme);
			s_cTwitterManagers.put(szAppKey, pManager);
		}
		
		// A null listener keeps whatever listener the cached manager already had.
		if(pListener != null) {
			pManager.setEventListener(pListener);
		}
		
		return pManager;
	}
	public static Context GetContext() {
		return NBContextManager.getInstance().getCurrentContext();
	}
	public static Activity GetActivity() {
		return NBContextManager.getInstance().getCurrentActivity();
	}

	private void initialize(String szAppKey, String szSecret, String szUrlScheme) {
		m_szAppKey = szAppKey;
		m_szAppSecret = szSecret;
		m_szAppCallback = szUrlScheme;
		
		// The session is keyed by app key, so a token saved in an earlier run is restored here and
		// isLoggedIn can be true without a new login.
		m_cSession = new TwitterSession(GetContext(), szAppKey);
		m_cAccessToken = m_cSession.LoadAccessToken();
		m_cService = new ServiceBuilder().provider(TwitterApi.class).apiKey(szAppKey).apiSecret(szSecret).callback(szUrlScheme).build();
		
		// requestUserInfo does nothing without a stored token. When there is one, it starts its own
		// thread.
		new Thread(){
			@Override
			public void run() {
				requestUserInfo();
			}	
		}.start();
	}
	
	public void setEventListener(TwitterEventListener pListener) {
		m_pListener = pListener;
	}
				
	public void login(){
		try {
			GetActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						authorize(m_pListener);
					} catch (Exception e) {
						JLogger.e("Twitter", "TwitterException during login", e);
					}
				}
		  	});
		} catch(Exception e){
			JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
		}
	}
	 
	/**
	 * Shows the progress dialog, then fetches the request token and authorization URL off the UI
	 * thread. The saved request token is needed later by processToken.
	 */
	public void authorize(TwitterEventListener pListener) {
		if (GetContext() == null) {
            JLogger.e(LOG_TAG, "Invalid context when authorizing twitter");
            return;
        }
    	
    	m_cProgressDlg.setMessage("Initializing ...");
    	m_cProgressDlg.show();
    	try{
	    	new Thread(){
				@Override
				public void run() {
					String url_request_token = "";
					// It starts as failure, so any exception before the final assignment sends
					// what=1.
					int what = 1;
					try {
						JLogger.e(LOG_TAG, "retriving request token");
						JLogger.d(LOG_TAG, "Fetching the Request Token...");
					    Token requestToken = m_cService.getRequestToken();
					    m_cSession.SaveRequestToken(requestToken);
					    
					    JLogger.d(LOG_TAG, "fetching authorization url");
					    url_request_token = m_cService.getAuthorizationUrl(requestToken);
					    
					    what = 0;
					    JLogger.d(LOG_TAG, "Request token url " + url_request_token);
				    } catch (Exception e) {
				    	JLogger.d(LOG_TAG, "Failed to get request token: " + e);
				    	e.printStackTrace();
				    }
				    // The message always goes out, with arg1=1 marking the request-token stage and
				    // the URL (empty on failure) as obj.
				    m_cHandler.sendMessage(m_cHandler.obtainMessage(what, 1, 0, url_request_token));
				}
	    	}.start();
    	} catch(Exception e){
    		JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
    	}
	}
	
	/**
	 * Called with the callback URL from the login dialog. It pulls out the verifier here, then
	 * does the network exchange on a new thread.
	 */
	public void processToken(String callbackUrl){
		m_cProgressDlg.setMessage("Finalizing ...");
    	m_cProgressDlg.show();
		final String szPin = getVerifier(callbackUrl);
		try{
			new Thread(){
				@Override
				public void run() {
					int what = 1;
					try {
						JLogger.d(LOG_TAG, "onResume szPin:"+szPin);
						Verifier verifier = new Verifier(szPin);
					    JLogger.d(LOG_TAG, "Trading the Request Token for an Access Token...");
					    Token requestToken = m_cSession.LoadRequestToken();
					    // m_cAccessToken is assigned before requestUserInfo, which signs its
					    // request with this field.
					    m_cAccessToken = m_cService.getAccessToken(requestToken, verifier);
					    JLogger.d(LOG_TAG, "Got the Access Token!");
					    
					    requestUserInfo();
					    
					    // The request token is cleared only after the access token has been saved.
					    // On failure, the request token stays and m_cAccessToken may be left
					    // unchanged.
					    m_cSession.SaveAccessToken(m_cAccessToken);
					    m_cSession.ClearRequestToken();
					    
					    what = 0;
					} catch (Exception e) {
				    	JLogger.d(LOG_TAG, "Error getting access token");
				    	e.printStackTrace();
				    }
					JLogger.d(LOG_TAG, "sending message to main thread");
					// arg1=2 marks the access-token stage. On success, the Handler calls
					// requestUserInfo again and passes the token to the listener.
					m_cHandler.sendMessage(m_cHandler.obtainMessage(what, 2, 0));
				}
			}.start();
		} catch(Exception e){
			JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
		}
	}
	private String getVerifier(String callbackUrl) {
	    JLogger.e(LOG_TAG, "callbackUrl:"+callbackUrl);
	    // Returns the oauth_verifier query parameter, or null when the URL has none.
	    return Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
	}
	
	private void showLoginDialog(String url) {
        final TwitterDialog.TwDialogListener listener = new TwitterDialog.TwDialogListener() {
            public void onComplete(String value) {
            	JLogger.d(LOG_TAG, "showLoginDialog complete: "+value);
    			processToken(value);
            }

            public void onError(String value) {
            	JLogger.e(LOG_TAG, "TwitterManager.showLoginDialog ERROR: " + value);
            	if (m_pListener != null)
	            	m_pListener.onTwitterLoginError();
            }
        };
        new TwitterDialog(this, url, listener).show();
    }
	
	/**
	 * True once a token has been loaded from the session or obtained by processToken, and false
	 * after logout.
	 */
	public boolean isLoggedIn(){
		return m_cAccessToken != null ? true : false;
	}
	
	/**
	 * Clears both stored tokens and all in-memory user data, so getUserId and getUserName return
	 * "no_session" and getFriendIds returns "no_id" afterwards.
	 */
	public void logout() {
		m_cSession.ClearRequestToken();
		m_cSession.ClearAccessToken();
		m_cAccessToken = null;
		
		m_UserInfo =  null;
		mFriendIds =  null;
	}
	
	public void publishPost(final String szMessage){
		// When not logged in it only logs, and no listener callback fires.
		if(!isLoggedIn()){
			JLogger.d(LOG_TAG, "TwitterManager.login must be called and completed first!");
		}else{
			try{
				new Thread(new Runnable() {
					@Override
					public void run() {
						JLogger.d(LOG_TAG, "now we're going to send an update:"+szMessage);
						try{
							final String sendurl = "https://api.twitter.com/1.1/statuses/update.json";
							OAuthRequest request = new OAuthRequest(Verb.POST, sendurl);
							request.addBodyParameter("status", szMessage);
							m_cService.signRequest(m_cAccessToken, request);
							
							try {
			    				Response response = request.send();
			    				JLogger.d(LOG_TAG, "Got it! Lets see what we found...");
								JLogger.d(LOG_TAG, "Code:"+response.getCode()+" header:"+response.getHeaders());
								JLogger.d(LOG_TAG, "Response: " + response.getBody());
								
								if (m_pListener != null){
									// Only HTTP 200 counts as success. Any other code, such as
									// 403, goes to onTwitterPublishUpdateError.
									if(response.getCode() == 200){
										m_pListener.onTwitterPublishUpdateSuccess();
									}else{
										m_pListener.onTwitterPublishUpdateError();
									}
								}
			    			} catch(RuntimeException e ) {
			    				JLogger.d(LOG_TAG, "Twitter Connection Cann't be created!");
			    				if (m_pListener != null){
			    					m_pListener.onTwitterPublishUpdateError();
								}
			    			}
						}catch(Exception e ) {
			    			JLogger.e(LOG_TAG, " Unexpected exception: " + e.getMessage(), e);
			    		}
					}
				}).start();
			}catch(Exception e){
				JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
				if (m_pListener != null){
					m_pListener.onTwitterPublishUpdateError();
				}
	    	}
		}
	}
	/**
	 * Does nothing without an access token. Otherwise it fetches the account profile on its own
	 * thread and replaces m_UserInfo, so callers get no signal when it has finished.
	 */
	public void requestUserInfo() {
		if (m_cAccessToken != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String urlString = "https://api.twitter.com/1.1/account/verify_credentials.json";
					OAuthRequest request = new OAuthRequest(Verb.GET, urlString);
					m_cService.signRequest(m_cAccessToken, request);
					try {
						Response response = request.send();
						JLogger.d(LOG_TAG, "TwitterManager.getUserId: from " + urlString);
						JLogger.d(LOG_TAG, "Response Code:" + response.getCode());							
						m_UserInfo = NBJSONUtil.convertToJson(response.getBody());
					} catch (OAuthConnectionException e) {
						// Without a connection m_UserInfo is left as it was.
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	public void requestFriendIds(String userId, int startCursor) {
		JLogger.d(LOG_TAG, "TwitterManager.requestFriendIds");
		// Requires a completed requestUserInfo, not just a token. Without it the method returns
		// with no callback.
		if (m_UserInfo == null) {
			JLogger.e("TwitterManager", "m_UserInfo == null, you need login to twitter");
			return;
		}
		
		// Each call starts a fresh buffer, so ids from an earlier call are dropped.
		mFriendIds = new StringBuffer();
		final int cursor = startCursor;
		final String _userId = userId;
		// run() is invoked directly, so every page request happens on the caller's thread, and the
		// callbacks fire before this method returns.
		new Runnable(){

			@Override
			public void run() {
				long currentCursor = cursor;
				String tmpFriendids;
				String next_cursor;

				do{
					final String urlString = "https://api.twitter.com/1.1/friends/ids.json?cursor=" + currentCursor + "&user_id=" + _userId;
					OAuthRequest request = new OAuthRequest(Verb.GET, urlString);
					m_cService.signRequest(m_cAccessToken, request);
					try {
						Response response = request.send();
						tmpFriendids = NBJSONUtil.convertToJson(response.getBody()).getString("ids");
						
						// An empty page ends the loop the same way as the last cursor, and
						// onTwitterRequestFriendSuccess still fires.
						if(tmpFriendids.equalsIgnoreCase("[]")){
							JLogger.i("TwitterManager","no friend(ids=[]) when request cursor " + currentCursor);
							break;
						}
						
						// The JSON array text is split on brackets, commas and spaces. For
						// example, "[12,34]" gives the tokens 12 and 34, and the buffer becomes
						// "12,34".
						StringTokenizer friendids = new StringTokenizer(tmpFriendids, "[,] ");
						
						while (friendids.hasMoreTokens()) {
							String id = friendids.nextToken();
							
							if(mFriendIds.length() == 0){
								mFriendIds.append(id);
							}else{
								mFriendIds.append("," + id);
							}
						}
						
						// A next_cursor of 0 ends the loop, and any other value is used to request
						// the next page.
						next_cursor = NBJSONUtil.convertToJson(response.getBody()).getString("next_cursor");
						currentCursor = Long.parseLong(next_cursor);
						if(currentCursor == 0){
							JLogger.i("TwitterManager","no more friend(next_cursor == 0)");
							break;
						}
						
						
					} catch (JSONException | OAuthConnectionException e) {
						// A JSON or connection error reports failure and skips the success
						// callback. Ids gathered from earlier pages stay in mFriendIds.
						e.printStackTrace();
						if (m_pListener != null){
							//onTwitterRequestFriendError
							m_pListener.onTwitterRequestFriendError();
						}
						return;
					}
				}while(true);
				if (m_pListener != null){
					//onTwitterRequestFriendSuccess
					m_pListener.onTwitterRequestFriendSuccess();
				}
			}
		}.run();
		
		
	}
	
	public String getFriendIds() {
		String friendIds;
		// "no_id" covers both a list that was never requested and one that was requested but came
		// back empty.
		if(mFriendIds == null){
			friendIds = "no_id";
		}else{
			friendIds = mFriendIds.toString();
			if(friendIds.isEmpty()){
				friendIds = "no_id";		
			}
		}
		return friendIds;
	}
	
	public String getUserId() {
		if(m_UserInfo == null){
			JLogger.e("TwitterManager", "m_UserInfo == null, you need login to twitter");
			return "no_session";
		}
		
		// If the profile has no "id" field, an empty string is returned instead of "no_session".
		String userId = "";
		try{
			userId = m_UserInfo.getString("id");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return userId;
	}
	
	public String getUserName() {
		if(m_UserInfo == null){
			JLogger.e("TwitterManager", "m_UserInfo == null, you need login to twitter");
			return "no_session";
		}
		
		String userName = "";
		try{
			userName = m_UserInfo.getString("name");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return userName;
	}	
}
