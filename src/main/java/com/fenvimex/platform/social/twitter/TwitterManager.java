/*
 * Connects the shared SocialManager flow to Twitter through the twitter4j client. Login is
 * two-step OAuth: loginImpl fetches a request token in the background and opens TwitterDialog on
 * its authorization URL. When the dialog reports the callback URL, processToken exchanges the
 * verifier for an access token and reports the outcome through onLoginCompleted. The request token
 * and access token are kept in fields shared by these steps, and the access token alone decides
 * the logged-in state. Friend listing and status posting each make their network calls in an
 * AsyncTask and report their result code from onPostExecute on the main thread.
 */
package com.fenvimex.platform.social.twitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.social.SocialManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import twitter4j.PagableResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.RequestToken;

public class TwitterManager extends SocialManager {
	
	/**
	 * Keys looked up in the map passed to the map-based constructor; a missing key yields null for
	 * that setting.
	 */
	public static final String CONSUMER_KEY = "twitter.consumerKey";
	public static final String CONSUMER_SECRET = "twitter.consumerSecret";
	public static final String CALLBACK_URL = "twitter.callback";
	
	private String mConsumerKey = null;
	private String mConsumerSecret = null;
	private String mCallbackUrl = null;
	private Twitter mTwitter = null;
	/**
	 * Request token from the first OAuth step; processToken needs the one stored by the latest
	 * loginImpl to trade the verifier for an access token.
	 */
	RequestToken mRequestToken = null;
	/**
	 * Non-null exactly while logged in; isLoggedIn and getAccessToken read only this field.
	 */
	private twitter4j.auth.AccessToken mAccessToken = null;


	public TwitterManager(String consumerKey, String consumerSecret, String callbackUrl, Activity activity){
		super(SnsType.TYPE_TWITTER, activity);
		initialize(consumerKey, consumerSecret, callbackUrl);	
	}
	
	public TwitterManager(HashMap<String,String> appKey, Activity activity) {
		super(SnsType.TYPE_TWITTER, activity);
		initialize( appKey.get(CONSUMER_KEY),
					appKey.get(CONSUMER_SECRET),
					appKey.get(CALLBACK_URL) );		
	}
	
	private void initialize(String consumerKey, String consumerSecret, String callbackUrl) {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mCallbackUrl = callbackUrl;

		// One client serves every request; the consumer credentials are set once here, and the
		// access token is added later in processToken.
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
		
		
	}
	
	public class TwitterAccessToken implements AccessToken {
		public String mToken;
		public String mSecret;
		public TwitterAccessToken(String token, String secret){
			mToken = token;
			mSecret = secret;
		}
		public String toJsonString() {
			// Builds the JSON by string formatting, so the two values appear verbatim between the
			// quotes.
			return String.format("{\"twitterToken\":\"%s\",\"twitterTokenSecret\":\"%s\"}", mToken, mSecret);
		}
	}

	@Override
	protected void loginImpl() {
		// Login with OAuth
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				String result = null;
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
					result = mRequestToken.getAuthorizationURL();
				} catch(TwitterException ex) {
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(final String url) {
				// A null URL means the request-token step failed, so login ends as a failure
				// without showing the dialog.
				if(url != null) {
					TwitterDialog dialog = new TwitterDialog(getActivity(), url, mCallbackUrl, new TwitterDialog.Listener() {
						@Override
						public void onCompleted(ResultCode result, String url, String error) {
							// Only success continues to the token exchange; denial, page errors
							// and cancellation go straight to onLoginCompleted with the dialog's
							// own result code.
							if(result == ResultCode.RESULT_SUCCESS) {
								NPLog.d("Platform", "showLoginDialog complete: " + url);
								processToken(url);
							} else {
								NPLog.e("Platform", "TwitterManager.showLoginDialog ERROR: " + error);
								onLoginCompleted(result);
							}
						}
					});
					dialog.show();
				} else {
					onLoginCompleted(ResultCode.RESULT_FAILURE);
				}
			}
		}.execute();
	}
	
	public static Map<String, String> getQueryMap(String query) {
		Map<String, String> map = new HashMap<String, String>();
		String[] uri = query.split("\\?");
		
		if (uri.length >= 2) {
			String[] params = uri[1].split("&");
			for (String param : params) {
				String[] kv = param.split("=");
				map.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		return map;
	}
	
	private void processToken(String callbackUrl) {
		NPLog.d("Platform", callbackUrl);
		
		new AsyncTask<String, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(String ... args) {
				Map<String, String> map = getQueryMap(args[0]);
				ResultCode result;
				try {
					// Trades the request token and the oauth_verifier for an access token and
					// installs it on the client. It then reads the account id and screen name into
					// mUserInfo; a TwitterException at any of these steps reports RESULT_FAILURE.
					mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, map.get("oauth_verifier"));
					mTwitter.setOAuthAccessToken(mAccessToken);
					mUserInfo = new UserInfo(String.valueOf(mTwitter.getId()), mTwitter.getScreenName());
					result = ResultCode.RESULT_SUCCESS;
				} catch (TwitterException e) {
					result = ResultCode.RESULT_FAILURE;
				}
				return result;
			}
			@Override
			protected void onPostExecute(ResultCode resultCode) {
				// ここでユーザ情報の取得も同時に行ってもいいかも	
				NPLog.d("Platform", "resultCode: " + resultCode);
				onLoginCompleted(resultCode);
			}
		}.execute(callbackUrl);
	}

	@Override
	protected void logoutImpl() {
		// Clearing the token is what makes isLoggedIn false; success is reported synchronously,
		// with no network call.
		mAccessToken = null;
		mTwitter.setOAuthAccessToken(null);
		mTwitter.shutdown();
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);
	}

	@Override
	public boolean isLoggedIn() {
		return mAccessToken != null;
	}

	@Override
	public AccessToken getAccessToken() {
		// Builds a fresh wrapper on each call and returns null when not logged in.
		return isLoggedIn() ? new TwitterAccessToken(mAccessToken.getToken(), mAccessToken.getTokenSecret()) : null;
	}

	@Override
	protected void requestFriendListImpl() {
		new AsyncTask<Void, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... args) {
				ResultCode ret = ResultCode.RESULT_SUCCESS;
				
				System.out.println("Listing followers's ids.");			
				try {
					List<UserInfo> friendList = new LinkedList<UserInfo>();
					// Cursor -1 asks for the first page; each page supplies the next cursor, and 0
					// means there are no more pages.
					long cursor = -1;
					PagableResponseList<User> users;
					
					long myId = mTwitter.getId();
					do {
						users = mTwitter.getFriendsList(myId, cursor);
						for (User user : users) {
							UserInfo info = new UserInfo(String.valueOf(user.getId()), user.getScreenName());
							friendList.add(info);
						}
						cursor = users.getNextCursor();
					} while (cursor != 0);

					// The list is replaced only after every page succeeds; a failure part-way
					// keeps the previous list.
					mFriendList = friendList;					
				} catch (TwitterException e) {
					ret = ResultCode.RESULT_FAILURE;
				}
				return ret;
			}
			
			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform", "resultCode: " + resultCode);
				onFriendListCompleted(resultCode);
			}
		}.execute();
	}

	@Override
	protected void requestFriendListImpl(boolean isAppUser) {
		// Twitter does not have any way to know whether the user uses app or not.
		requestFriendListImpl();
	}

	@Override
	protected void publishFeedImpl(String message, String name, String iconUrl, String caption, String description,
			String link) {
		// Twitter do not accept name, caption, etc., use message only
		publishFeedImpl(message);
	}
	

	@Override
	protected void publishFeedImpl(String msg) {
		new AsyncTask<String, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(String... args) {
				ResultCode ret = ResultCode.RESULT_SUCCESS;
				
				try {
					String message = args[0];
				    // Posts the text as a status and logs the status object the service returns.
				    NPLog.d("Platform", mTwitter.updateStatus(message).toString());
				} catch (TwitterException e) {
					NPLog.d("Platform",e.toString());
					ret = ResultCode.RESULT_FAILURE;
				}
				return ret;
			}
			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform", "resultCode: " + resultCode);
				onPublishFeedCompleted(resultCode);
			}
		}.execute(msg);
	}
	
	@Override
	protected void publishFeedImpl(String msg,Bitmap bm){
		new AsyncTask<Void,   Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... voids) {
				// The bitmap is PNG-encoded in memory on the background thread and attached as
				// image.png; the quality value 100 has no effect on PNG, which is lossless.
				StatusUpdate status = new StatusUpdate(msg);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
				ByteArrayInputStream bss = new ByteArrayInputStream(baos.toByteArray());
				status.media("image.png", bss);
				
				ResultCode ret;
				try {
					mTwitter.updateStatus(status);
					ret = ResultCode.RESULT_SUCCESS;
				} catch (TwitterException e) {
					NPLog.d("Platform",e.toString());
					ret = ResultCode.RESULT_FAILURE;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform", "resultCode: " + resultCode);
				onPublishFeedCompleted(resultCode);
			}
		}.execute();
	}
}
