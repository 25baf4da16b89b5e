package com.fenvimex.samuraiempire.social.nbtwitter;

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

/**
 * One manager exists per app key, cached in a static table and obtained through CreateInstance.
 * The OAuth 1.0a login runs in two steps: authorize, then processToken.
 */
public class TwitterManager {

	///////////////////////////////////////////////////////////////////////////////////////
	//                            CONSTANTS
	///////////////////////////////////////////////////////////////////////////////////////
	private static final String LOG_TAG = "Platform";
	
	///////////////////////////////////////////////////////////////////////////////////////
	//                             MEMBERS
	///////////////////////////////////////////////////////////////////////////////////////
	private OAuthService m_cService;
		
	private Token m_cAccessToken;
	private String m_szAppKey;
	private String m_szAppSecret;
	private String m_szAppCallback;
	
	private TwitterEventListener m_pListener;
	
	private ProgressDialog m_cProgressDlg;

	private Handler m_cHandler;
	
	/**
	 * Keyed by app key and filled lazily by CreateInstance.
	 */
	private static Hashtable<String, TwitterManager> s_cTwitterManagers;
	
	private TwitterSession m_cSession;
	private JSONObject m_UserInfo = null;
	public String getAppKey() {
		return m_szAppKey;
	}

	public String getAppSecret() {
		return m_szAppSecret;
	}

	public String getAppCallback() {
		return m_szAppCallback;
	}

	
	///////////////////////////////////////////////////////////////////////////////////////
	//                             CONSTRUCTORS / FINALIZERS
	///////////////////////////////////////////////////////////////////////////////////////
	private TwitterManager() {
		// The dialog and handler are built later on the UI thread, so they exist only after this
		// runnable has run. A Handler created there delivers its messages on the UI thread.
		GetActivity().runOnUiThread(new Runnable() {
			 public void run() {
				 // Create an ad-hoc dialog with a progress wheel
				 m_cProgressDlg = new ProgressDialog(TwitterManager.GetActivity());
				 m_cProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				 
				 // This is the handler that will manager to process the UI thread messages
				 //  The messages are send from threads who are performing background processing
				 //   which requires to report back to the UI. Only the UI can show dialog boxes
				 //   and nofications toasts.
				 m_cHandler = new Handler() {
					 // This method is called when a background thread posts its result
						 @Override
						 public void handleMessage(Message msg) {
						 	// Dismiss the progress dialog
							m_cProgressDlg.dismiss();
							 // Now check how we need to handle the message
							if (msg.what == 1) {   // An error occurred in the background task
								// Message protocol: what is 0 on success and 1 on failure. arg1 is
								// 1 for the request-token step and 2 for the access-token step.
								if (msg.arg1 == 1) {      // Failed while fetching the request token
									JLogger.d(LOG_TAG, "Error getting request token");
									if (m_pListener != null) m_pListener.onTwitterLoginError();
								} else {							// Failed while trading for the access token
									JLogger.d(LOG_TAG, "Error getting access token");
									if (m_pListener != null) m_pListener.onTwitterLoginError();
								}
							}
							else{
								// On success with arg1 1, obj carries the authorization URL.
								if(msg.arg1 == 1)
									// Request token obtained: show the authorization page in the embedded browser.
									showLoginDialog((String) msg.obj);
								else{
									// Access token obtained
									JLogger.d(LOG_TAG, "Login successful");
									// The user info fetch runs on its own thread, so the success
									// callback can fire before m_UserInfo is filled.
									requestUserInfo();
									if(m_pListener != null) m_pListener.onTwitterLoginSuccess(m_cAccessToken);
								}
							}
						 }
					 };
			 }
			});
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	//                             PUBLIC METHODS
	///////////////////////////////////////////////////////////////////////////////////////
	static public void Initialize(){
		s_cTwitterManagers = new Hashtable<>();
	}

	/**
	 * Returns null when there is no current activity. A cached manager keeps the secret and
	 * callback from its first creation. Only a non-null listener replaces the current one.
	 */
	static public TwitterManager CreateInstance(TwitterEventListener pListener, String szAppKey, String szSecret, String szUrlScheme){

		TwitterManager pManager = null;
		Activity pActivity = GetActivity();

		if (pActivity == null){
			JLogger.e(LOG_TAG, "GetContext() == null");
			return pManager;
		}

		// A direct call to Initialize replaces the table and drops every cached manager.
		if (s_cTwitterManagers == null){
			Initialize();
		}

		pManager = s_cTwitterManagers.get(szAppKey);
		if (pManager == null){
			pManager = new TwitterManager();
			pManager.initialize(szAppKey, szSecret, szUrlScheme);
			s_cTwitterManagers.put(szAppKey, pManager);
		}

		if (pListener != null){
			pManager.setEventListener(pListener);
		}

		return pManager;
	}

	static public Context GetContext(){

		return NBContextManager.getInstance().getCurrentContext();
	}

	static public Activity GetActivity(){
		return NBContextManager.getInstance().getCurrentActivity();
	}

	/**
	 * Restores a saved access token, so isLoggedIn is true after a restart without a new login.
	 */
	private void initialize(String szAppKey, String szSecret, String szUrlScheme){
		m_szAppKey = szAppKey;
		m_szAppSecret = szSecret;
		m_szAppCallback = szUrlScheme;

		m_cSession = new TwitterSession(GetContext(), szAppKey);
		m_cAccessToken = m_cSession.LoadAccessToken();

		m_cService = new ServiceBuilder().provider(TwitterApi.class).apiKey(szAppKey).apiSecret(szSecret).callback(szUrlScheme).build();

		// requestUserInfo does nothing without a token and starts its own thread.
		Thread t = new Thread(){
			public void run() {
				requestUserInfo();
			}
		};
		t.start();
	}

	public void setEventListener(TwitterEventListener pListener){

		m_pListener = pListener;
	}

	/**
	 * authorize shows the progress dialog, so it is posted to the UI thread.
	 */
	public void login(){

		try {
			GetActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
						authorize(m_pListener);
					}catch(Exception e){
						JLogger.e("Twitter", "TwitterException during login", e);
					}

				}
			});
		}catch(Exception e) {
	    	JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
	    }

	}
	
	/**
	 * Step one: fetches a request token off the UI thread and reports to the handler with arg1 1.
	 * Call this on the UI thread, because it shows the dialog.
	 */
	public void authorize(TwitterEventListener pListener){

		if (GetContext() == null){
			JLogger.e(LOG_TAG, "Invalid context when authorizing twitter");
			return;
		}
		// Now add in the content and display.
		m_cProgressDlg.setMessage("Initializing ...");
		m_cProgressDlg.show();
		// This is the blocking thread that's going to execute the slow code
		try {
			new Thread() {
				@Override 
				public void run() {
					// what starts as 1, so any exception before the end reports failure with an
					// empty URL.
					String authUrl = "";
					int what = 1; 
					try {
						JLogger.e(LOG_TAG, "retriving request token");
						JLogger.d(LOG_TAG, "Fetching the Request Token...");
						Token requestToken = m_cService.getRequestToken();
						// Save this for later
						m_cSession.SaveRequestToken(requestToken);
						JLogger.d(LOG_TAG, "fetching authorization url");
						authUrl = m_cService.getAuthorizationUrl(requestToken);

						what = 0;
						JLogger.d(LOG_TAG, "Request token url " + authUrl);
					} catch (Exception e) {
						JLogger.d(LOG_TAG, "Failed to get request token: " + e);
						e.printStackTrace();
					}
					
					// Send to message to handler to display web page. We have retrieved the request
					//   token. Or an error has occurred.
					m_cHandler.sendMessage(m_cHandler.obtainMessage(what, 1, 0, authUrl));
				}
			}.start();
		} catch(Exception e) {
	    	JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
	    }
	}
	
	// Once user has authorized and given a PIN confirmation code we can 
	//  obtain the access token
	public void processToken(String callbackUrl) {
		// Show a progress dialog again
		m_cProgressDlg.setMessage("Finalizing ...");
		m_cProgressDlg.show();
		// Step two: callbackUrl is the redirect to the callback scheme. Its oauth_verifier
		// parameter is traded, together with the saved request token, for the access token. Call
		// this on the UI thread, because it shows the dialog.
		final String szPin = getVerifier(callbackUrl);
		// Start new worker thread to perform the blocking tasks
		try {
			Thread t = new Thread() {
				@Override
				public void run() {
					//
					// Trade the Request Token for an Access Token
					int what = 0; // Change what to error flag if error occurs during
								  //  the process described below.
					try {
						JLogger.d(LOG_TAG, "onResume szPin:" + szPin);

						Verifier verifier = new Verifier(szPin);

						//
						// Trade the Request Token and Verfier for the Access Token
						JLogger.d(LOG_TAG, "Trading the Request Token for an Access Token...");

						Token requestToken = m_cSession.LoadRequestToken();
						m_cAccessToken = m_cService.getAccessToken(requestToken, verifier);
						JLogger.d(LOG_TAG, "Got the Access Token!");

						// Started before the save, because it only needs m_cAccessToken, which is
						// already set.
						requestUserInfo();

						m_cSession.SaveAccessToken(m_cAccessToken);
						// The request token has been traded, so it is removed from storage.
						m_cSession.ClearRequestToken();
					} catch (Exception e) {
						JLogger.d(LOG_TAG, "Error getting access token");
						what = 1;
						e.printStackTrace();
					}
					JLogger.d(LOG_TAG, "sending message to main thread");
					// arg1 2 marks the access-token step, and no obj is sent.
					m_cHandler.sendMessage(m_cHandler.obtainMessage(what, 2, 0));
				}
			};
			t.start();
		} catch(Exception e) {
	    	JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
	    }
		
	}
	private String getVerifier(String callbackUrl) {
		JLogger.e(LOG_TAG, "callbackUrl:" + callbackUrl);
		// Returns null when the URL has no oauth_verifier parameter.
		return Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
	}
	private void showLoginDialog(String url) {

		final TwitterDialog.TwDialogListener listener = new TwitterDialog.TwDialogListener() {
			@Override
			public void onComplete(String value) {
				JLogger.d(LOG_TAG, "showLoginDialog complete: " + value);
				// value is the callback URL that carries oauth_verifier.
				processToken(value);
			}

			@Override
			public void onError(String value) {
				JLogger.e(LOG_TAG, "TwitterManager.showLoginDialog ERROR: " + value);
				if (m_pListener != null){
					m_pListener.onTwitterLoginError();
				}
			}

		};
		new TwitterDialog(this, url, listener).show();
	}

	public boolean isLoggedIn() {

	    // True whenever a token is held, including one restored from preferences. The token is not
	    // checked against the server.
	    return (m_cAccessToken != null);
	}
	
	/**
	 * Clears stored and in-memory login state. The manager stays cached in the static table.
	 */
	public void logout() {

		m_cSession.ClearRequestToken();
		m_cSession.ClearAccessToken();
		m_cAccessToken = null;
		m_UserInfo = null;
		mFriendIds=null;

	}
	
	public void publishPost(final String szMessage) {
		// When not logged in, this only logs and no listener callback fires.
		if (!isLoggedIn()) {
			JLogger.d(LOG_TAG, "TwitterManager.login must be called and completed first!");
		} else {
			try {
				new Thread(new Runnable() {
					@Override
					public void run() {
						JLogger.d(LOG_TAG, "now we're going to send an update:" + szMessage);
						try {
							//
							// To send an update into twitter we will follow the
							// directions from the Twitter 1.1 REST API
							final OAuthRequest request = new OAuthRequest(Verb.POST, "https://api.twitter.com/1.1/statuses/update.json");
							request.addBodyParameter("status", szMessage);
							m_cService.signRequest(m_cAccessToken, request);
							try {
								final Response response = request.send();
								JLogger.d(LOG_TAG, "Got it! Lets see what we found...");
								JLogger.d(LOG_TAG, "Code:" + response.getCode() + " header:" + response.getHeaders());
								JLogger.d(LOG_TAG, "Response: " + response.getBody());

								// Only HTTP 200 counts as success. Other codes go to
								// onTwitterPublishUpdateError, and -1 means the request could not
								// be sent.
								if (m_pListener != null) {
									if (response.getCode() == 200) {
										m_pListener.onTwitterPublishUpdateSuccess();
									} else {
										m_pListener.onTwitterPublishUpdateError(response.getCode());
									}
								}
							} catch (RuntimeException e) {
								JLogger.d(LOG_TAG,"Twitter Connection Cann't be created!");
								if (m_pListener != null) m_pListener.onTwitterPublishUpdateError(-1);
							}

						} catch (Exception e) {
							JLogger.e(LOG_TAG, " Unexpected exception: " + e.getMessage(), e);
						}
					}
				}).start();
			} catch(Exception e) {
		    	JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
				if (m_pListener != null) m_pListener.onTwitterPublishUpdateError(-1);
			}
		}
	}

	// Fetches the logged-in user's account details on a background thread
	public void requestUserInfo() {
		// Without a token nothing happens. Otherwise m_UserInfo is replaced from the worker thread
		// when a 200 response arrives.
		if (m_cAccessToken != null) {
			new Thread(new Runnable() {
				public void run() {

					final OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.twitter.com/1.1/account/verify_credentials.json");
					m_cService.signRequest(m_cAccessToken, request);
					try {
						Response response = request.send();

			            JLogger.d(LOG_TAG,"TwitterManager.getUserId: from https://api.twitter.com/1.1/account/verify_credentials.json");
						JLogger.d(LOG_TAG,"Response Code:" + response.getCode());
			            if (response.getCode() == 200) m_UserInfo = NBJSONUtil.convertToJson(response.getBody());
					} catch (RuntimeException e) {
						JLogger.d(LOG_TAG,"Twitter Connection Cann't be created!");
					}
				}
			}).start();

		}
	}
	
	/**
	 * Comma-separated ids such as "12,34,56". Null until the first request and after logout.
	 */
	StringBuffer mFriendIds;
	// Collects the friend ids of the given user page by page (following next_cursor)
	//  into a comma-separated list; runs on the calling thread.
	public void requestFriendIds(String userId, int startCursor) {

		JLogger.d(LOG_TAG,"TwitterManager.requestFriendIds");

		// Requires fetched user info, not just a token.
		if (m_UserInfo == null) {
			JLogger.e("TwitterManager","m_UserInfo == null, you need login to twitter");
			return;
		} else {
			// Each call starts a fresh list and discards earlier results.
			mFriendIds = new StringBuffer();

	        new Runnable() {
	            public void run() {
	            	boolean continueLoop = true;
					long currentCursor = startCursor;
	            	while(continueLoop) {
		            	final OAuthRequest request = new OAuthRequest(Verb.GET,
		            			"https://api.twitter.com/1.1/friends/ids.json?cursor=" + currentCursor + "&user_id=" + userId);
		            	m_cService.signRequest(m_cAccessToken, request);
		        		try {
			        		// Each page is a blocking network call, so the caller waits for all pages.
			        		final Response response = request.send();
	
							final String tmpFriendids = NBJSONUtil.convertToJson(response.getBody()).getString("ids");
							// An empty page ends the loop and counts as success.
							if (tmpFriendids.equalsIgnoreCase("[]")) {
								JLogger.i("TwitterManager","no friend(ids=[]) when request cursor "	+ currentCursor);
								// break while loop
								continueLoop = false;
								if (m_pListener != null) m_pListener.onTwitterRequestFriendSuccess();
								return;
							}
							// The delimiters drop brackets, commas and spaces, so "[12, 34]"
							// yields the tokens 12 and 34.
							final StringTokenizer friendids = new StringTokenizer(tmpFriendids,"[,] ");
					   		String id;
	
					   		while (friendids.hasMoreTokens()) {
					   			id = friendids.nextToken();
					   			if (mFriendIds.length() == 0) {
					   				mFriendIds.append(id);
					   			} else {
					   				mFriendIds.append("," + id);
					   			}
					   		}
		
		    				// A next_cursor of 0 marks the last page, and any other value fetches
		    				// the next page. Cursors are 64-bit values.
		    				final String next_cursor = NBJSONUtil.convertToJson(response.getBody()).getString("next_cursor");
		    				currentCursor = Long.parseLong(next_cursor);
		    				if (currentCursor == 0) {
		    					JLogger.i("TwitterManager","no more friend(next_cursor == 0)");
		    					// break while loop
		    					continueLoop = false;
			    	            if (m_pListener != null) m_pListener.onTwitterRequestFriendSuccess();
			    	            return;
		    				}
		            	} catch (Exception e) {
							// On a failed request or a JSON failure, ids collected from earlier
							// pages stay in mFriendIds.
							e.printStackTrace();
							if (m_pListener != null) m_pListener.onTwitterRequestFriendError();
							return;
		            	}
	            	}
	            }
	        }.run();

		}
	}
	
	/**
	 * Returns "no_id" both when no request was made and when the list is empty.
	 */
	public String getFriendIds() {
		String friendIds;
		if (mFriendIds == null) {
			friendIds = "no_id";
		} else {
			friendIds = mFriendIds.toString();
			if (friendIds.length() == 0)
				friendIds = "no_id";
		}
		return friendIds;
	}

	/**
	 * Returns "no_session" without user info, or an empty string if the id field cannot be read.
	 */
	public String getUserId() {
		String userId;
		if (m_UserInfo == null) {
			JLogger.e("TwitterManager","m_UserInfo == null, you need login to twitter");
			userId = "no_session";
		} else {
			userId = "";
			try {
				userId = m_UserInfo.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	/**
	 * Returns "no_session" without user info, or an empty string if the name field cannot be read.
	 */
	public String getUserName() {
		String username;
		if (m_UserInfo == null) {
			JLogger.e("TwitterManager","m_UserInfo == null, you need login to twitter");
			username = "no_session";
		} else {
			username = "";
			try {
				username = m_UserInfo.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return username;
	}
}
