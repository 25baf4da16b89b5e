/*
 * Carries out the SocialManager operations for Facebook: login, logout, friend list, feed and
 * photo posts, app-request invites, and listing and deleting those invites. Login builds a Session
 * for mAppId and opens it for publish, then reports completion only after a /me request has filled
 * mUserInfo; the login screen's activity result must be fed back through onActivityResultImpl. The
 * other operations are asynchronous Graph requests on mSession sent through executeRequest, and
 * their callbacks store results in the inherited fields before calling the matching completion
 * method. getResponseJson turns error or empty answers into JSONException, so the friend, post and
 * invite-list callbacks report failure from one catch block.
 */
package com.fenvimex.platform.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.social.SocialManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook login, friends, posts and app requests (invites) through the Facebook SDK 3.x. The
 * login's result comes back through the host activity's onActivityResult.
 */
public class FacebookManager extends SocialManager
implements SocialManager.OnActivityResultListener {

	/**
	 * The permissions asked for when the session is opened for publish.
	 */
	private static final String[] PERMISSIONS = { "user_about_me", "publish_stream", "read_stream" };

	private String mAppId = null;
	private Session mSession = null;

	public FacebookManager(String appId, Activity activity) {
		super(SnsType.TYPE_FACEBOOK, activity);
		mAppId = appId;
	}

	public class FacebookAccessToken implements AccessToken {
		public String mToken;
		public long mExpiry;
		public FacebookAccessToken(String token, long expiry) {
			mToken = token;
			mExpiry = expiry;
		}
		@Override
		public String toJsonString() {
			// Example: token "abc" with expiry 1000 gives
			// {"facebookToken":"abc","facebookTokenExpiry":1000}.
			return String.format("{\"facebookToken\":\"%s\",\"facebookTokenExpiry\":%d}", mToken, mExpiry);
		}
	}

	@Override
	public AccessToken getAccessToken() {
		// Null unless the session is open; the expiry is the session's expiration Date in
		// milliseconds since the epoch.
		return isLoggedIn() ? new FacebookAccessToken(mSession.getAccessToken(), mSession.getExpirationDate().getTime()) : null;
	}

	@Override
	public boolean isLoggedIn() {
		return mSession != null && mSession.isOpened();
	}

	@Override
	protected void loginImpl() {
		// The login activity's result must reach onActivityResultImpl, which hands it to the session.
		setOnActivityResultListener(this);

		// Each login replaces mSession, and every later request uses the new session.
		mSession = new Session.Builder(getActivity()).setApplicationId(mAppId).build();
		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session s, SessionState state, Exception exception) {
				// A state other than OPENED with no exception reports nothing yet.
				if (state == SessionState.OPENED) {
					requestMe();
				} else if (exception instanceof FacebookOperationCanceledException) {
					onLoginCompleted(ResultCode.RESULT_CANCELED);
				} else if (exception != null) {
					NPLog.d("Platform", "FacebookManager.login: " + exception);
					onLoginCompleted(ResultCode.RESULT_FAILURE);
				}
			}
		};
		// SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web login.
		mSession.openForPublish(new Session.OpenRequest(getActivity()).setCallback(callback)
				.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).setPermissions(Arrays.asList(PERMISSIONS)));
	}

	/**
	 * Login is reported only once the user's id and name have been fetched.
	 */
	private void requestMe() {
		Request.executeBatchAsync(Request.newMeRequest(mSession, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// A null user means the /me request failed, and the login fails even though the
				// session is open.
				if (user != null) {
					mUserInfo = new UserInfo(user.getId(), user.getName());
					onLoginCompleted(ResultCode.RESULT_SUCCESS);
				} else {
					NPLog.d("Platform", "FacebookManager.requestMe: " + response.getError());
					onLoginCompleted(ResultCode.RESULT_FAILURE);
				}
			}
		}));
	}

	@Override
	public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {
		// A manager left from an earlier initialize may have lost its activity; it has no login pending.
		Activity activity = getActivity();
		// Returns false when there is no session or no activity; otherwise the session decides
		// whether the result was its own.
		return mSession != null && activity != null && mSession.onActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	protected void logoutImpl() {
		if (mSession != null) {
			mSession.closeAndClearTokenInformation();
		}
		// Logout reports success even when no session existed.
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);
	}

	@Override
	protected void requestFriendListImpl() {
		requestFriendListImpl(false);
	}

	/**
	 * With isAppUser only the friends who use this app are listed, otherwise all friends.
	 */
	@Override
	protected void requestFriendListImpl(boolean isAppUser) {
		Bundle params = new Bundle();
		// With isAppUser the suffix sits inside the outer WHERE; for example, "... uid1 = me())
		// AND is_app_user=1" keeps only friends who use the app.
		params.putString("q", "SELECT uid, name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())"
				+ (isAppUser ? " AND is_app_user=1" : ""));
		executeRequest("/fql", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				try {
					JSONArray friends = getResponseJson(response).getJSONArray("data");
					List<UserInfo> friendList = new LinkedList<UserInfo>();
					for (int i = 0; i < friends.length(); i++) {
						JSONObject friend = friends.getJSONObject(i);
						friendList.add(new UserInfo(friend.getString("uid"), friend.getString("name")));
					}
					// The list is replaced only after every entry parsed, so a JSON error leaves
					// the previous list in place.
					mFriendList = friendList;
					onFriendListCompleted(ResultCode.RESULT_SUCCESS);
				} catch (JSONException e) {
					NPLog.d("Platform", "FacebookManager.requestFriendList: " + e.getMessage());
					onFriendListCompleted(ResultCode.RESULT_FAILURE);
				}
			}
		});
	}

	/**
	 * Null fields are left out of the post. A post counts only when the answer carries its id.
	 */
	@Override
	protected void publishFeedImpl(String message, String name, String iconUrl, String caption, String description,
			String link) {
		Bundle params = new Bundle();
		// keys and values are parallel arrays; iconUrl is sent under "picture".
		String[] keys = { "message", "name", "picture", "caption", "description", "link" };
		String[] values = { message, name, iconUrl, caption, description, link };
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				params.putString(keys[i], values[i]);
			}
		}
		executeRequest("me/feed", params, HttpMethod.POST, new PublishCallback());
	}

	@Override
	protected void publishFeedImpl(String message) {
		publishFeedImpl(message, null, null, null, null, null);
	}

	@Override
	protected void publishFeedImpl(String message, Bitmap bitmap) {
		Bundle params = new Bundle();
		if (message != null) {
			params.putString("message", message);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 is ignored; the bytes go in the "picture"
		// parameter of me/photos.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		params.putByteArray("picture", bos.toByteArray());
		executeRequest("me/photos", params, HttpMethod.POST, new PublishCallback());
	}

	private class PublishCallback implements Request.Callback {
		@Override
		public void onCompleted(Response response) {
			try {
				// The value is unused; getString throws when the answer has no id, and that is
				// what marks the failure.
				getResponseJson(response).getString("id");
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
			} catch (JSONException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
		}
	}

	/**
	 * Sends the app request through Facebook's requests dialog. "to" holds the invited ids,
	 * comma-separated.
	 */
	@Override
	protected void inviteUserImpl(final String message, final String to) {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("frictionless", "1");
		params.putString("to", to);
		WebDialog dialog = new WebDialog.RequestsDialogBuilder(getActivity(), mSession, params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// values can be null when the dialog ends with an error or a cancel.
						String requestId = values != null ? values.getString("request") : null;
						// A cancel exception is not a failure; it has no request id, so it falls
						// through to the cancel branch.
						if (error != null && !(error instanceof FacebookOperationCanceledException)) {
							onInviteUserCompleted(ResultCode.RESULT_FAILURE);
						} else if (requestId == null) {
							// Closing the dialog without sending is a cancel.
							onInviteUserCompleted(ResultCode.RESULT_CANCELED);
						} else {
							List<UserInfo> toList = new LinkedList<UserInfo>();
							// Example: to "1,2" gives two UserInfo entries, ids "1" and "2", with
							// null names; the sender is the mUserInfo set at login.
							for (String id : to.split(",")) {
								toList.add(new UserInfo(id, null));
							}
							mInviteInfo = new InviteInfo(requestId, message, mUserInfo, toList);
							onInviteUserCompleted(ResultCode.RESULT_SUCCESS);
						}
					}
				}).build();
		dialog.show();
	}

	@Override
	protected void requestInviteListImpl() {
		executeRequest("me/apprequests", new Bundle(), HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				try {
					JSONArray requests = getResponseJson(response).getJSONArray("data");
					List<InviteInfo> inviteList = new LinkedList<InviteInfo>();
					for (int i = 0; i < requests.length(); i++) {
						JSONObject req = requests.getJSONObject(i);
						JSONObject from = req.getJSONObject("from");
						// Each request's "to" is read as one object, so each InviteInfo lists one
						// recipient.
						JSONObject to = req.getJSONObject("to");
						List<UserInfo> toList = new LinkedList<UserInfo>();
						toList.add(new UserInfo(to.getString("id"), to.getString("name")));
						inviteList.add(new InviteInfo(req.getString("id"), req.getString("message"),
								new UserInfo(from.getString("id"), from.getString("name")), toList));
					}
					// Replaced only after every request parsed, so a JSON error keeps the previous
					// list.
					mInviteList = inviteList;
					onInviteListCompleted(ResultCode.RESULT_SUCCESS);
				} catch (JSONException e) {
					onInviteListCompleted(ResultCode.RESULT_FAILURE);
				}
			}
		});
	}

	@Override
	protected void removeInviteImpl(String id) {
		// The DELETE answer is not parsed; only response.getError decides the result.
		executeRequest("/" + id + "/", new Bundle(), HttpMethod.DELETE, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onRemoveInviteCompleted(response.getError() == null ? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_FAILURE);
			}
		});
	}

	private void executeRequest(String graphPath, Bundle params, HttpMethod method, Request.Callback callback) {
		// Each call sends a batch of one request asynchronously, so the callback runs later.
		Request.executeBatchAsync(new Request(mSession, graphPath, params, method, callback));
	}

	/**
	 * The answer's JSON object; an error or an empty answer throws JSONException.
	 */
	private static JSONObject getResponseJson(Response response) throws JSONException {
		GraphObject graphObject = response.getGraphObject();
		// An error answer or a missing graph object both throw, and the error text goes into the
		// message.
		if (response.getError() != null || graphObject == null) {
			throw new JSONException("Facebook error: " + response.getError());
		}
		return graphObject.getInnerJSONObject();
	}
}
