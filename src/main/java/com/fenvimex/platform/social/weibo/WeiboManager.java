/*
 * Connects SocialManager's login, logout, friend-list and publishing calls to the Weibo SDK. Login
 * opens the SDK's authorization dialog, then fetches the user's id and screen name before it
 * reports a result. The friend list is read page by page on a background task, and posts go out as
 * plain text or as text with a PNG image. Every call uses the shared Weibo object and its current
 * token, so friend and publish requests expect a finished login. Results are passed back through
 * the onLoginCompleted, onLogoutCompleted, onFriendListCompleted and onPublishFeedCompleted
 * callbacks.
 */
package com.fenvimex.platform.social.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.api.JsonUtilities;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.util.ExternalStrageManager;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.DialogError;
import com.weibo.net.Token;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages Weibo login and communicates with Weibo.
 * 
 */
public class WeiboManager extends SocialManager {
	/**
	 * These are keys in the map taken by the second constructor, not the credential values
	 * themselves.
	 */
	public static final String APP_KEY = "weibo.app_key";
	public static final String APP_SECRET = "weibo.app_secret";
	public static final String CALLBACK_URL = "weibo.callback";
	

	/**
	 * Login state lives in this SDK object's token, not in a field of this class, so isLoggedIn
	 * and getAccessToken read it from here.
	 */
	private Weibo mWeibo = null;

	private String m_appKey;
	private String m_appSecret;
	private String m_appCallback;

	public WeiboManager(String appKey, String appSecret , String appCallback , Activity activity) {
		super(SnsType.TYPE_WEIBO, activity);
		initialize(appKey , appSecret, appCallback);
	}
	/**
	 * A missing key yields null, and that null is passed on to the SDK setup unchanged.
	 */
	public WeiboManager(HashMap<String, String> appInfo , Activity activity) {
		super(SnsType.TYPE_WEIBO, activity);
		initialize(appInfo.get(APP_KEY) , appInfo.get(APP_SECRET) , appInfo.get(CALLBACK_URL));
	}
	
	/**
	 * Stores the credentials and configures the object returned by Weibo.getInstance() with the
	 * key, secret and redirect URL before any authorize call.
	 */
	private void initialize(String appKey , String appSecret, String appCallback) {
		m_appKey = appKey;
		m_appSecret = appSecret;
		m_appCallback = appCallback;
		
		mWeibo = Weibo.getInstance();
		mWeibo.setupConsumerConfig(m_appKey, m_appSecret);
		mWeibo.setRedirectUrl(m_appCallback);


	}

	@Override
	protected void loginImpl() {

	    // A successful dialog does not end the login; it chains to requestUserInfo, which calls
	    // onLoginCompleted once the profile is known. Dialog errors and SDK exceptions map to
	    // FAILURE, and a cancel maps to CANCELED.
	    WeiboDialogListener listener = new WeiboDialogListener() {

	        @Override
	        public void onComplete(Bundle values) {
	            String uid = values.getString("uid");
	            NPLog.d("Platform" , "uid: " + uid);

	            requestUserInfo(uid);
	        }

	        @Override
	        public void onError(DialogError e) {
	        	onLoginCompleted(ResultCode.RESULT_FAILURE);
	        }

	        @Override
	        public void onCancel() {
	        	onLoginCompleted(ResultCode.RESULT_CANCELED);
	        }

			@Override
			public void onWeiboException(WeiboException e) {
	        	onLoginCompleted(ResultCode.RESULT_FAILURE);
			}    

	    };
	    
		mWeibo.authorize(getActivity(), listener);
	   
	}
	
	/**
	 * Calls users/show.json with the new token and uid. Success is reported only when both "id"
	 * and "screen_name" parse, and mUserInfo is set first so a success callback can read it.
	 */
	private void requestUserInfo(String uid) {
	    WeiboParameters bundle = new WeiboParameters();
	    bundle.add("access_token", mWeibo.getAccessToken().getToken());
	    bundle.add("uid", uid);
	    String url = Weibo.SERVER + "users/show.json";
	    AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);
	    weiboRunner.request(getActivity(), url, bundle,
	        "GET", new AsyncWeiboRunner.RequestListener() {

	            @Override
	            public void onComplete(final String response) {
	            	try{
	            		JSONObject jsonObject = new JSONObject(response);
	            		// getString throws JSONException when a field is absent, which takes the
	            		// FAILURE path below.
	            		String userId = jsonObject.getString("id");
	            		String userName = jsonObject.getString("screen_name");
	            		mUserInfo = new UserInfo(userId, userName);
	            		onLoginCompleted(ResultCode.RESULT_SUCCESS);
	            	}catch(JSONException e){
	            		e.printStackTrace();
	            		onLoginCompleted(ResultCode.RESULT_FAILURE);
	            	}
	            }

				@Override
				public void onError(WeiboException e) {
					onLoginCompleted(ResultCode.RESULT_FAILURE);
				}

				@Override
				public void onIOException(IOException e) {
					onLoginCompleted(ResultCode.RESULT_FAILURE);
				}    
	    });

	}
	
	/**
	 * Serializes the token for a server. For example, token "abc" with expiry 3600 gives
	 * {"weiboToken":"abc","weiboTokenExpiry":3600,"os":"Android"}.
	 */
	public class WeiboAccessToken implements AccessToken {

		public String mToken;
		public long mExpiry;
		public WeiboAccessToken(String token, long expiry) {
			mToken = token;
			mExpiry = expiry;
		}
		@Override
		public String toJsonString() {
			return String.format("{\"weiboToken\":\"%s\"," +
					                          "\"weiboTokenExpiry\":%d,"   +	
											  "\"os\":\"Android\"}",
											  mToken,
											  mExpiry);
		}
	}

	@Override
	protected void logoutImpl() {
		// Clearing the SDK token is all that logout does, since isLoggedIn and getAccessToken test
		// it. No server call is made, so success is reported at once.
		mWeibo.setAccessToken(null);
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);
	}

	@Override
	public boolean isLoggedIn() {
		// Both checks are needed: a token with an expiry of zero or less counts as logged out.
		return mWeibo.getAccessToken() != null &&  mWeibo.getAccessToken().getExpiresIn() > 0;
	}

	@Override
	public AccessToken getAccessToken() {
		Token token = mWeibo.getAccessToken();
		// After logout, or before any login, the SDK holds no token and this returns null.
		return token != null ? new WeiboAccessToken(token.getToken(), token.getExpiresIn()) : null;
	}

	@Override
	protected void requestFriendListImpl() {
		
		// The paging loop makes blocking requests, so it runs in doInBackground, and onPostExecute
		// delivers the result back on the UI thread.
		new AsyncTask<Void , Void, ResultCode>(){

			
			@Override
			protected ResultCode doInBackground(Void... params) {
				ResultCode resultCode ;
				try{
					List<UserInfo> fList = new LinkedList<UserInfo>();
					
					// This is the logged-in user's id stored by requestUserInfo; without a prior
					// login, mUserInfo is not set by this class.
					String uid = mUserInfo.userId;
					// Each pass replaces the cursor with the server's next_cursor, so only the
					// first request sends "-1".
					String cursor = "-1";
					
					// Page through the friend list until the server returns cursor "0"
					do {
						WeiboParameters bundle = new WeiboParameters();
						bundle.add("access_token", mWeibo.getAccessToken().getToken());
						bundle.add("cursor", cursor);
						bundle.add("uid", uid);
						bundle.add("count", "200");
						
						String url = Weibo.SERVER + "friendships/friends.json";
						
						// The synchronous SDK call is used here because this code already runs off
						// the UI thread.
						String result = mWeibo.request(
								getActivity(),
								url,
								bundle,
								"GET",
								mWeibo.getAccessToken()
							);
						
						NPLog.d("Platform", result);
						
						JSONObject jObj = JsonUtilities.convertToJson(result);
						
						JSONArray users = jObj.getJSONArray("users");
						
						for (int i = 0; i < users.length(); i++) {
							JSONObject user = users.getJSONObject(i);
							
							String userId = user.getString("id");
							String userName = user.getString("screen_name");
							
							UserInfo userInfo = new UserInfo(userId, userName);
							
							fList.add(userInfo);
							
							NPLog.d("Platform", "id=" + userId + ", name=" + userName);
						}
						
						
						// Android's org.json getString also converts a numeric value to text, so a
						// numeric 0 still ends the loop.
						cursor = jObj.getString("next_cursor");
						
							
					} while (!cursor.equals("0"));
					
					// The list is replaced only after every page has parsed. An exception on a
					// later page leaves mFriendList as it was.
					mFriendList = fList;
					resultCode = ResultCode.RESULT_SUCCESS;
				}
				catch(WeiboException e){
					NPLog.d("Platform" , e.toString());
					resultCode = ResultCode.RESULT_FAILURE;
				}
				catch(JSONException e){
					NPLog.d("Platform" , e.toString());
					resultCode = ResultCode.RESULT_FAILURE;
				}
				
				return resultCode;
			}
			
			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform" , "resultCode: " + resultCode );

				onFriendListCompleted(resultCode);
				
			}

			
		}.execute();

	}
	
	@Override
	protected void requestFriendListImpl(boolean isAppUser) {
		// The isAppUser filter is not applied; the full friend list is requested either way.
		requestFriendListImpl();
	}

	@Override
	protected void publishFeedImpl(String message, String name, String iconUrl,
			String caption, String description, String link) 
	{
		// Only the message is posted; the other fields are ignored.
		publishFeedImpl(message);

	}

	@Override
	protected void publishFeedImpl(String message) 
	{
		WeiboParameters params = new WeiboParameters();
		// Any onComplete counts as success. The response body is not checked.
		params.add("access_token", mWeibo.getAccessToken().getToken());
		params.add("status", message);
		
		String url = Weibo.SERVER + "statuses/update.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);
		weiboRunner.request(getActivity(), url, params, "POST", new com.weibo.net.AsyncWeiboRunner.RequestListener() {
			
			@Override
			public void onComplete(String response) {
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
			}

			@Override
			public void onIOException(IOException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}

			@Override
			public void onError(WeiboException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
		});
	}
	
	@Override
	protected void publishFeedImpl(String message, Bitmap bitmap)
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value of 100 for this format.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bytes = baos.toByteArray();
		// The image is uploaded from a temporary file that is deleted once the request ends
		final File file = ExternalStrageManager.WriteFile("tmp", "image.png", bytes);
		if(file == null) {
			onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			return;
		}
		
		WeiboParameters params = new WeiboParameters();
		params.add("access_token", mWeibo.getAccessToken().getToken());
		params.add("status", message);
		// The image goes in as the temporary file's path under "pic", so the file must still exist
		// while the upload runs.
		params.add("pic", file.getAbsolutePath());
		
		String url = Weibo.SERVER + "statuses/upload.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);
		weiboRunner.request(getActivity(), url, params, "POST", new com.weibo.net.AsyncWeiboRunner.RequestListener() {
			
			@Override
			public void onComplete(String response) {
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
				// Each of the three callbacks deletes the file after reporting, so the temporary
				// image is removed whatever the outcome.
				file.delete();
			}

			@Override
			public void onIOException(IOException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				file.delete();
			}

			@Override
			public void onError(WeiboException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				file.delete();
			}
		});

	}

}
