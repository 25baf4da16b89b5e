/*
 * Wraps the Weibo SDK for the app, with one instance per app key cached in a static table. Each
 * instance holds the SDK Weibo object and a WeiboSession that persists the token, user id and
 * screen name. Login, publishing and the id and screen-name lookups run asynchronously, and
 * listener classes call back into the On... methods, which forward to the one WeiboEventListener.
 * A successful login chains GetUserID and then GetUserScreenName. requestFriendIds instead pages
 * synchronously and builds the comma list that getFriendIds returns.
 */
package com.fenvimex.platform.libs.nbweibo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.data.NBJSONUtil;
import org.scribe.model.Token;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboParameters;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * WeiboManager handles Weibo login, publishing and friend requests
 * @className:     WeiboManager
 */
public class WeiboManager {

	/**
	 * Keyed by app key. It stays null until Initialize runs, which CreateInstance triggers on
	 * first use.
	 */
	private static Hashtable<String, WeiboManager> s_cWeiboManagers;
	private WeiboEventListener m_pListener;
	private String m_szAppKey;
	private String m_szAppSecret;
	private String m_szAppCallback;
	/**
	 * Comma-separated friend ids built by requestFriendIds. It is null before the first request
	 * and again after logout.
	 */
	StringBuffer mFriendIds;

	private Weibo mWeibo = null;
	private WeiboSession mWeiboSession = null;
	
	private static JSONParser mJsonParser = new JSONParser();
	
	private static final String LOG_TAG = "Platform";
	
	public String getAppKey()
	{
		return m_szAppKey;
	}
	
	public String getAppSecret()
	{
		return m_szAppSecret;
	}
	
	public String getAppCallback()
	{
		return m_szAppCallback;
	}
	
	/**
	 * Replaces the table with an empty one, so a second call drops every cached manager. It also
	 * installs an Oauth2AccessTokenHeader as the SDK authorization. StrictMode policies are per
	 * thread, so the policy is posted to the UI thread, and GetActivity() must be non-null here.
	 */
	public static void Initialize() 
	{
		s_cWeiboManagers = new Hashtable<String, WeiboManager>();

		Utility.setAuthorization(new Oauth2AccessTokenHeader());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			GetActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// android 4.0对在主线程中执行网络操做进行了限制
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitNetwork().build();
					StrictMode.setThreadPolicy(policy);
				}
			});
		}
	}

	/**
	 * Returns null when no context is current. Otherwise it reuses the manager for szAppKey: a
	 * later call with the same key ignores the new secret and scheme and only replaces the
	 * listener, e.g. CreateInstance(l2, "k", ...) returns the existing "k" manager, now reporting
	 * to l2. Passing a null listener keeps the old one.
	 */
	public static WeiboManager CreateInstance(WeiboEventListener pListener, String szAppKey, String szSecret, String szUrlScheme)
	{
		if(GetContext() == null)
		{
			JLogger.e(LOG_TAG, "GetContext() == null");
			return null;
		}
		
		if(s_cWeiboManagers == null)
		{
			Initialize();
		}
		
		WeiboManager pManager = s_cWeiboManagers.get(szAppKey);
		if(pManager == null)
		{
			pManager = new WeiboManager();
			pManager.initialize(szAppKey, szSecret, szUrlScheme);
			s_cWeiboManagers.put(szAppKey, pManager);
		}
		
		if(pListener != null)
		{
			pManager.setEventListener(pListener);
		}
		
		return pManager;
	}
	
	public static Activity GetActivity()
	{
		return NBContextManager.getInstance().getCurrentActivity();
	}
		
	public static Context GetContext()
	{
		return NBContextManager.getInstance().getCurrentContext();
	}
	
	private WeiboManager()
	{
		
	}

	/**
	 * Null arguments are stored as "" so the getters never return null, while the SDK receives the
	 * arguments as given. The session is created only after m_szAppSecret is set, because
	 * LoadAccessToken calls getAppSecret(). A saved token with a positive expiry therefore makes
	 * isLoggedIn true without opening a dialog.
	 */
	private void initialize(String szAppKey, String szSecret, String szUrlScheme)
	{
		m_szAppKey = szAppKey;
		m_szAppSecret = szSecret;
		m_szAppCallback = szUrlScheme;
		
		if(m_szAppKey == null)
		{
			m_szAppKey = "";
		}
		
		if(m_szAppSecret == null)
		{
			m_szAppSecret = "";
		}
		
		if(m_szAppCallback == null)
		{
			m_szAppCallback = "";
		}
		
		mWeibo = Weibo.getInstance();
		mWeibo.setupConsumerConfig(szAppKey, szSecret);
		mWeibo.setRedirectUrl(szUrlScheme);
		
		mWeiboSession = new WeiboSession(GetContext(), this);
		mWeibo.setAccessToken(mWeiboSession.LoadAccessToken());
	}
	
	public void setEventListener(WeiboEventListener pListener)
	{
		m_pListener = pListener;
	}
	
	/**
	 * Does nothing when already logged in. Otherwise it opens the authorization dialog on the UI
	 * thread, where GetContext() must be an Activity. The outcome arrives through
	 * WeiboLoginListener; an exception while starting authorize is only logged, so the listener
	 * hears nothing.
	 */
	public void login() {
	
		JLogger.d(LOG_TAG, "Weibo login > isLoggedIn = " + isLoggedIn());
		
		if(!isLoggedIn()) {
			final WeiboManager manager = this;
			
			GetActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						JLogger.d(LOG_TAG, "Weibo login > authorize");
						//你需要在 WeiboLoginListener 中进行授权结果处理，授权结果会通过回调传递过去，并在回调方法中将 token分别保存到 accessToken 以及 expiresIn 变量中
						mWeibo.authorize((Activity)GetContext(), new WeiboLoginListener(manager,mWeibo, mWeiboSession));
					} 
					catch (Exception e) {
						JLogger.e("Weibo", "WeiboException during login", e);
					}
				}
			});
		}
	}

	/**
	 * Clears the token in memory and in preferences and drops the friend ids, so getFriendIds
	 * returns "no_id". The stored user id and screen name stay in preferences.
	 */
	public void logout() {
		JLogger.i(LOG_TAG, "Weibo Logout");
		mWeiboSession.ClearAccessToken();
		mWeibo.setAccessToken(null);
		mFriendIds = null;
	}

	/**
	 * True only when a token is set and its expires-in value is positive; zero or a negative value
	 * counts as logged out.
	 */
	public boolean isLoggedIn() {
		boolean ret = false;
		if(mWeibo.getAccessToken() != null)
		{
			long expiresIn = mWeibo.getAccessToken().getExpiresIn();
			JLogger.i(LOG_TAG, "Session Will Expire in " + expiresIn);
			if(expiresIn > 0L)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns the stored screen name. If none is stored, it starts an asynchronous fetch and
	 * returns "--" for now, so a later call may return the real name. The fetch reads the current
	 * token, so one must be set.
	 */
	public String GetUsername() {
		String userName = mWeiboSession.LoadScreenName();
		if(userName == null)
		{
			GetUserScreenName();
			userName = "--";
		}
		
		return userName;
	}

	public String getUserId() {
			return mWeiboSession.LoadUserID();
	}

	/**
	 * Publish update to timeline
	 * @param    feed
	 * @return   void
	 */
	public void publishFeed(String feed) {

		// A token must be set, since getToken() is called on it directly. The POST's outcome comes
		// back through WeiboPublishFeedListener to OnPublishFeedSucceed or OnPublishFeedFailed.
		JLogger.i("AndroidWeibo", "== Weibo try to Publish Feed!");
		
		WeiboParameters bundle = new WeiboParameters();

        bundle.add("access_token", mWeibo.getAccessToken().getToken());
        bundle.add("status", feed);
        
        String url = Weibo.SERVER + "statuses/update.json";
        
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);
        weiboRunner.request((Activity)GetContext(), url, bundle, "POST", new WeiboPublishFeedListener(this));
	}
	

	/**
	 * Fetches every page of friend ids on the caller's thread, because the Runnable is run
	 * directly rather than posted. When not logged in, it only logs: no callback fires and
	 * mFriendIds is unchanged.
	 */
	public void requestFriendIds(String userId, int startCursor) {

		JLogger.i("AndroidWeibo", "== Weibo try to request friends");

		if(!isLoggedIn()) {
			JLogger.e("WeiboManager", "you need login to weibo");
		} 
		else {
			// Reset on each call so ids from an earlier request are not mixed in. Ids added before
			// a failure stay in the buffer.
			mFriendIds = new StringBuffer();
			final int cursor = startCursor;
			final String _userId = userId;
			
			Runnable requestFriendsRunnable = new Runnable() {
				@Override
				public void run() {
					int currentCursor = cursor;
					while (true) {
					WeiboParameters bundle = new WeiboParameters();
					bundle.add("access_token", mWeibo.getAccessToken().getToken());
					String url = Weibo.SERVER + "friendships/friends/ids.json?cursor=" + currentCursor + "&user_id=" + _userId;
					
					try
					{
						String response = mWeibo.request(GetContext(), url, bundle, "GET", mWeibo.getAccessToken());
						String tmpFriendids = NBJSONUtil.convertToJson(response).getString("ids");
						
						if (tmpFriendids.equalsIgnoreCase("[]")) {
							JLogger.i("WeiboManager", "no friend(ids=[]) when request cursor " + currentCursor);
							if(m_pListener != null)
							{
								m_pListener.onWeiboRequestFriendSuccess();
							}
							return;
						}
						
						// The ids array arrives as text and is split on brackets, commas and
						// spaces. For example, "[11,22]" yields "11,22", and a next page of "[33]"
						// extends it to "11,22,33".
						StringTokenizer friendids = new StringTokenizer(tmpFriendids, "[,] ");
						
						while (friendids.hasMoreTokens()) {
							String id = friendids.nextToken();
							if (mFriendIds.length() == 0) {
								mFriendIds.append(id);
							} else {
								mFriendIds.append("," + id);
							}
						}
						
						String next_cursor = NBJSONUtil.convertToJson(response).getString("next_cursor");
						// A next_cursor of 0 marks the last page; any other value becomes the
						// cursor of the next request. A non-numeric value throws and is reported
						// through onWeiboRequestFriendError.
						currentCursor = Integer.parseInt(next_cursor);
						if (currentCursor == 0) {
							JLogger.i("TwitterManager", "no more friend(next_cursor == 0)");
							if(m_pListener != null) {
								m_pListener.onWeiboRequestFriendSuccess();
							}
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if(m_pListener != null) {
							m_pListener.onWeiboRequestFriendError();
						}
						return;
					}
					
					if (currentCursor==0) {
						JLogger.i("TwitterManager", "no more friend(next_cursor == 0)");
						if(m_pListener != null) {
							m_pListener.onWeiboRequestFriendSuccess();
						}
						return;
					}
					}
				}
			};
			
			requestFriendsRunnable.run();
		}
	}

	/**
	 * Returns "no_id" both before any request and when no ids were collected; otherwise it returns
	 * the comma list.
	 */
	public String getFriendIds(){
		String friendIds;
		if(mFriendIds==null)  friendIds="no_id";
		else {
			friendIds=mFriendIds.toString();
			if(friendIds.isEmpty())  friendIds="no_id";
		}
		return friendIds;
	}

	public void OnRequestFriendSucceed()
	{
		JLogger.i("AndroidWeibo", "== Weibo OnRequestFriendSucceed");
		if (m_pListener != null) {
			m_pListener.onWeiboRequestFriendSuccess();
 		}
	}

	public void OnRequestFriendFailed()
	{
		JLogger.i("AndroidWeibo", "== Weibo OnRequestFriendFail");
		if (m_pListener != null) {
			m_pListener.onWeiboRequestFriendError();
 		}
	}
	
	/**
	 * Runs after WeiboLoginListener has set the token. It starts the asynchronous uid lookup,
	 * which later chains to the screen-name lookup, and then reports the token and secret. The
	 * listener may therefore run before getUserId or GetUsername have fresh values.
	 */
	public void OnLoginSucceed()
	{
		JLogger.i("AndroidWeibo", "== Weibo On Login Succeed!");
		GetUserID();
		if (m_pListener != null) {
			m_pListener.onWeiboLoginSuccess( new Token(mWeibo.getAccessToken().getToken(), mWeibo.getAccessToken().getSecret()) );
 		}
	}
	
	public void OnLoginFailed()
	{
		JLogger.i("AndroidWeibo", "== Weibo On Login Failed");
		if(m_pListener != null) {
			m_pListener.onWeiboLoginError();
		}
	}
	
	public void OnPublishFeedSucceed()
	{
		JLogger.i("AndroidWeibo", "== Weibo Succeed in Publishing Feed!");
		if (m_pListener != null) {
			m_pListener.onWeiboPublishUpdateSuccess();
 		}
	}
	
	public void OnPublishFeedFailed()
	{
		JLogger.i("AndroidWeibo", "== Weibo Failed in Publishing Feed!");
		if(m_pListener != null) {
			m_pListener.onWeiboPublishUpdateError();
		}
	}
	
	public void GetUserID() {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", mWeibo.getAccessToken().getToken());
		
        String url = Weibo.SERVER + "account/get_uid.json";
        
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);
        weiboRunner.request((Activity)GetContext(), url, bundle, "GET", new WeiboGetUserIDListener(this));
	}
	
	/**
	 * The id must be saved before GetUserScreenName, which reads it from the session as its uid
	 * parameter. Only malformed JSON is caught here; it is logged and no screen-name request
	 * follows.
	 */
	public void OnGetUserIDSucceed(String info)
	{
		JLogger.i("AndroidWeibo", "== Weibo Succeed in Getting User ID!" + info);
		
        try {
			JSONObject messageObject = (JSONObject)mJsonParser.parse(info);
			long uid = (Long)messageObject.get("uid");
			
			JLogger.i("AndroidWeibo", "== Weibo UID = " + uid);
	        mWeiboSession.SaveUserID(String.valueOf(uid));	
	        GetUserScreenName();
		} catch (ParseException e) {
			 JLogger.i("AndroidWeibo", "== Returned Weibo UID Json String is invalid!");
			 e.printStackTrace();
		}
	}
	
	public void OnGetUserIDFailed()
	{
		JLogger.i("AndroidWeibo", "== Weibo Failed in Getting User ID!");
	}
	
	public void GetUserScreenName() {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", mWeibo.getAccessToken().getToken());
		bundle.add("uid", mWeiboSession.LoadUserID());
		
        String url = Weibo.SERVER + "users/show.json";
        
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);
        weiboRunner.request((Activity)GetContext(), url, bundle, "GET", new WeiboGetUserScreenNameListener(this));
	}
	
	public void OnGetUserScreenNameSucceed(String info)
	{
		JLogger.i("AndroidWeibo", "== Weibo Succeed in Getting User Name!" + info);
		
        try {
			JSONObject messageObject = (JSONObject)mJsonParser.parse(info);
			String screen_name = (String)messageObject.get("screen_name");
			
			JLogger.i("AndroidWeibo", "== Weibo Screen Name = " + screen_name);
			
	        mWeiboSession.SaveScreenName(screen_name);
		} catch (ParseException e) {
			JLogger.i("AndroidWeibo", "== Returned Weibo User Name Json String is invalid!");
			e.printStackTrace();
		}
	}
	
	public void OnGetUserScreenNameFailed()
	{
		JLogger.i("AndroidWeibo", "== Weibo Failed in Getting User Name!");
	}
}
