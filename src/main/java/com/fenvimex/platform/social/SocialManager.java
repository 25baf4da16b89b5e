/*
 * Defines the shared front end for social network clients. Each public request (login, logout,
 * friend list, feed publishing, invites) stores an optional one-shot listener, then runs the
 * matching subclass hook on the activity's UI thread. Subclasses report back through the protected
 * on...Completed methods. These deliver the result on the GL thread when a GLSurfaceView was given
 * to setListener, and on the UI thread otherwise. A per-call listener is used once and cleared;
 * without one, the persistent default listener gets the result. Activity results pass through one
 * static listener list shared by all managers.
 */
package com.fenvimex.platform.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public abstract class SocialManager {

	/**
	 * TYPE_GOOGLE_PLUS has no case in getSnsName or getSnsIcon, so it falls to their defaults.
	 */
	public static enum SnsType {
		TYPE_FACEBOOK,
		TYPE_TWITTER,
		TYPE_RENREN,
		TYPE_WEIBO,
		TYPE_GOOGLE_PLUS
	}
	
	/**
	 * Outcome passed to every completion callback. RESULT_NOT_IMPLEMENTED is what the base invite
	 * hooks report when a subclass does not override them.
	 */
	public static enum ResultCode {
		RESULT_SUCCESS,
		RESULT_FAILURE,
		RESULT_NOT_IMPLEMENTED,
		RESULT_CANCELED,
		RESULT_REJECTED,
		RESULT_NO_ACCOUNT
	}
	
	/**
	 * Held weakly, so the manager does not keep the activity alive. Every request, getSnsName and
	 * the UI-thread fallback call get() on it, so the activity must still exist when they run.
	 */
	private WeakReference<Activity> mRefActivity = null;
	/**
	 * Set only by setListener with a non-null view, and never cleared. Once set, every later
	 * callback goes to the GL thread.
	 */
	private WeakReference<GLSurfaceView> mRefGLView = null;

	private SnsType mType = null;
	/**
	 * Persistent fallback that receives a result whenever no per-call listener is waiting for that
	 * operation.
	 */
	private Listener mDefaultListener = null;
	/**
	 * There is one per-call slot for each operation. The next request of that kind replaces the
	 * slot, and it is nulled after its single callback.
	 */
	private LoginListener mLoginListener = null;
	private LogoutListener mLogoutListener = null;
	private FriendListListener mFriendListener = null;
	private PublishFeedListener mPublishListener = null;
	private InviteUserListener mInviteUserListener = null;
	private InviteListListener mInviteListListener = null;
	private RemoveInviteListener mRemoveInviteListener = null;
	
	/**
	 * Result holders that subclasses fill in before calling the matching on...Completed. Login,
	 * friend list and invite list requests null their holder first, so a result from an earlier
	 * call is not passed on.
	 */
	protected UserInfo mUserInfo = null;
	protected List<UserInfo> mFriendList = null;
	protected InviteInfo mInviteInfo = null;
	protected List<InviteInfo> mInviteList = null;
	
	/**
	 * Static, so every manager instance shares it. Entries stay until
	 * removeOnActivityResultListener removes them.
	 */
	protected static List<OnActivityResultListener> sOnActivityResultListenerList = new LinkedList<OnActivityResultListener>();

	protected SocialManager(SnsType type, Activity activity) {
		this.mType = type;
		this.mRefActivity = new WeakReference<Activity>(activity);
	}
	
	public SnsType getType() {
		return this.mType;
	}
	
	/**
	 * Maps a type to its localized name from string resources. A type with no case yields the
	 * literal text "null" rather than a null reference.
	 */
	public static String getSnsName(Context context, SnsType type) {
		String snsName = null;
		
		switch(type) {
		case TYPE_FACEBOOK:
			snsName = context.getString(R.string.nbpf_str_facebook);
			break;
		case TYPE_TWITTER:
			snsName = context.getString(R.string.nbpf_str_twitter);
			break;
		case TYPE_RENREN:
			snsName = context.getString(R.string.nbpf_str_renren);
			break;
		case TYPE_WEIBO:
			snsName = context.getString(R.string.nbpf_str_weibo);
			break;
		default:
			snsName = "null";
			break;
		}
		
		return snsName;
	}
	
	public String getSnsName() {
		// Uses the held activity as the Context, so that activity must still exist.
		return SocialManager.getSnsName(this.mRefActivity.get(), this.mType);
	}

	public static int getSnsIcon(SnsType type) {
		// Any type without a case returns -1, which is not a valid drawable id, so callers need to
		// check for it.
		int icon = -1;

		switch(type) {
			case TYPE_FACEBOOK:
				icon = R.drawable.nbpf_icon_facebook;
				break;
			case TYPE_TWITTER:
				icon = R.drawable.nbpf_icon_twitter;
				break;
			case TYPE_RENREN:
				icon = R.drawable.nbpf_icon_renren;
				break;
			case TYPE_WEIBO:
				icon = R.drawable.nbpf_icon_weibo;
				break;
			default:
				break;
		}

		return icon;
	}

	public int getSnsIcon() {
		return SocialManager.getSnsIcon(this.mType);
	}

	/**
	 * A null glView leaves any previously stored view in place, so callbacks stay on the thread
	 * chosen before.
	 */
	public void setListener(Listener listener, GLSurfaceView glView) {
		this.mDefaultListener = listener;
		if(glView != null) {
			this.mRefGLView = new WeakReference<GLSurfaceView>(glView);
		}
	}
	
	/**
	 * Changes only the listener. The callback thread stays as an earlier two-argument call set it.
	 */
	public void setListener(Listener listener) {
		this.mDefaultListener = listener;
	}
	
	protected Activity getActivity() {
		return this.mRefActivity.get();
	}
	
	/**
	 * The contains check keeps a listener from being added twice, so it is not offered the same
	 * result twice.
	 */
	protected static void setOnActivityResultListener(OnActivityResultListener listener) {
		if(SocialManager.sOnActivityResultListenerList.contains(listener) == false) {
			SocialManager.sOnActivityResultListenerList.add(listener);
		}
	}
	
	protected static void removeOnActivityResultListener(OnActivityResultListener listener) {
		SocialManager.sOnActivityResultListenerList.remove(listener);
	}
	
	public abstract AccessToken getAccessToken();
	
	public abstract boolean isLoggedIn();
	/*
	 * / login
	 */
	public final void login() {
		this.login(null);
	}
	
	public final void login(LoginListener listener) {
		// The listener is stored before the hook is posted, so it is already in place when the
		// subclass reports, even if loginImpl completes at once.
		this.mLoginListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//clean previous login info
				SocialManager.this.mUserInfo = null;
				// Because the user is cleared first, getUserInfo returns null until the subclass
				// stores the new user.
				loginImpl();
			}
		});
	}
	
	protected abstract void loginImpl();
	
	/**
	 * Offers the result to registered listeners in the order they were added and stops at the
	 * first that claims it. Returns false when none does, which includes an empty list.
	 */
	public static final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean consumed = false;
		
		for(SocialManager.OnActivityResultListener listener : SocialManager.sOnActivityResultListenerList) {
			if(listener.onActivityResultImpl(requestCode, resultCode, data)) {
				consumed = true;
				break;
			}
		}

		return consumed;
	}
	
	public UserInfo getUserInfo() {
		return this.mUserInfo;
	}
	
	protected void onLoginCompleted(final ResultCode code) {
		// The outer check skips posting when no listener would be notified. The inner checks run
		// later on the target thread and read the fields as they are then.
		if(this.mDefaultListener != null || this.mLoginListener != null) {
			this.runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if(SocialManager.this.mLoginListener != null) {
						SocialManager.this.mLoginListener.onLoginCompleted(SocialManager.this, code, SocialManager.this.getUserInfo());
						// Cleared after one use, so a later login without its own listener falls
						// back to the default listener.
						SocialManager.this.mLoginListener = null;
					}
					else if(SocialManager.this.mDefaultListener != null) {
						SocialManager.this.mDefaultListener.onLoginCompleted(SocialManager.this, code, SocialManager.this.getUserInfo());						
					}
				}
			});
		}
	}

	
	/*
	 * / logout
	 */
	public final void logout() {
		this.logout(null);
	}
	
	public final void logout(LogoutListener listener) {
		// A new logout replaces any listener still waiting from an earlier call.
		this.mLogoutListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logoutImpl();
			}
		});
	}
	
	protected abstract void logoutImpl();
	
	protected void onLogoutCompleted(final ResultCode code) {
		if(this.mDefaultListener != null || this.mLogoutListener != null) {
			this.runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if(SocialManager.this.mLogoutListener != null) {
						SocialManager.this.mLogoutListener.onLogoutCompleted(SocialManager.this, code);
						SocialManager.this.mLogoutListener = null;
					}
					else if(SocialManager.this.mDefaultListener != null) {
						SocialManager.this.mDefaultListener.onLogoutCompleted(SocialManager.this, code);
					}
				}
			});
		}
	}
	
	
	/*
	 * / request friendlist
	 */
	public final void requestFriendList() {
		this.requestFriendList(null);
	}
	
	public final void requestFriendList(FriendListListener listener) {
		this.mFriendListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//clean previous friend list information
				SocialManager.this.mFriendList = null;
				requestFriendListImpl();
			}
		});
	}

	/**
	 * Same flow as the listener-less overload, but isAppUser is passed through to
	 * requestFriendListImpl(boolean).
	 */
	public final void requestFriendList(boolean isAppUser) {
		this.requestFriendList(isAppUser, null);
	}

	public final void requestFriendList(final boolean isAppUser, FriendListListener listener) {
		this.mFriendListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//clean previous friend list information
				SocialManager.this.mFriendList = null;
				requestFriendListImpl(isAppUser);
			}
		});
	}
	
	protected abstract void requestFriendListImpl();
	protected abstract void requestFriendListImpl(boolean isAppUser);
	
	public List<UserInfo> getFriendList() {
		return this.mFriendList;
	}
	
	protected void onFriendListCompleted(final ResultCode code) {
		if(this.mDefaultListener != null || this.mFriendListener != null) {
			this.runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if(SocialManager.this.mFriendListener != null) {
						SocialManager.this.mFriendListener.onFriendListCompleted(SocialManager.this, code, SocialManager.this.getFriendList());
						// Cleared after one use, like the other per-call listeners.
						SocialManager.this.mFriendListener = null;
					}
					else if(SocialManager.this.mDefaultListener != null) {
						SocialManager.this.mDefaultListener.onFriendListCompleted(SocialManager.this, code, SocialManager.this.getFriendList());						
					}
				}
			});
		}
	}

	
	/*
	 * / publish feed
	 */
	public final void publishFeed(String message, String name, String iconUrl, String caption, String description, String link) {
		this.publishFeed(message, name, iconUrl, caption, description, link, null);
	}

	public final void publishFeed(final String message, final String name, final String iconUrl, final String caption, final String description, final String link, PublishFeedListener listener) {
		// All publishFeed overloads share this slot. A second publish before the first completes
		// takes over the listener, and only the first completion reaches it.
		this.mPublishListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				publishFeedImpl(message, name, iconUrl, caption, description, link);
			}
		});
	}
	
	protected abstract void publishFeedImpl(String message, String name, String iconUrl, String caption, String description, String link);
	
	public final void publishFeed(String message) {
		// The cast selects the (String, PublishFeedListener) overload; a bare null would be
		// ambiguous with publishFeed(String, Bitmap).
		this.publishFeed(message, (PublishFeedListener)null);
	}

	public final void publishFeed(final String message, PublishFeedListener listener) {
		this.mPublishListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				publishFeedImpl(message);
			}
		});
	}

	protected abstract void publishFeedImpl(String message);
	
	protected void onPublishFeedCompleted(final ResultCode code) {
		if(this.mDefaultListener != null || this.mPublishListener != null) {
			this.runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if(SocialManager.this.mPublishListener != null) {
						SocialManager.this.mPublishListener.onPublishFeedCompleted(SocialManager.this, code);
						SocialManager.this.mPublishListener = null;
					}
					else if(SocialManager.this.mDefaultListener != null) {
						SocialManager.this.mDefaultListener.onPublishFeedCompleted(SocialManager.this, code);
					}
				}
			});
		}
	}
	
	public final void publishFeed(String message, final Bitmap bitmap) {
		this.publishFeed(message, bitmap, null);
	}

	public final void publishFeed(final String message, final Bitmap bitmap, PublishFeedListener listener) {
		this.mPublishListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				publishFeedImpl(message, bitmap);
			}
		});
	}
	
	protected abstract void publishFeedImpl(String message, Bitmap bitmap);
	
	
	/*
	 * / invite user
	 */
	public final void inviteUser(final String message, final String to) {
		this.inviteUser(message, to, null);
	}
	
	public final void inviteUser(final String message, final String to, InviteUserListener listener) {
		this.mInviteUserListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				inviteUserImpl(message, to);
			}
		});
	}
	
	/**
	 * The base version reports RESULT_NOT_IMPLEMENTED at once. A subclass that supports invites
	 * overrides it and calls onInviteUserCompleted when done.
	 */
	protected void inviteUserImpl(String message, String to) {
		this.onInviteUserCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
	}
	
	protected void onInviteUserCompleted(final ResultCode code) {
		if(this.mDefaultListener != null || this.mInviteUserListener != null) {
			this.runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if(SocialManager.this.mInviteUserListener != null) {
						// inviteUser does not reset mInviteInfo, so the listener receives whatever
						// the subclass last stored, or null if it never set one.
						SocialManager.this.mInviteUserListener.onInviteUserCompleted(SocialManager.this, code, SocialManager.this.mInviteInfo);
						SocialManager.this.mInviteUserListener = null;
					}
					else if(SocialManager.this.mDefaultListener != null) {
						SocialManager.this.mDefaultListener.onInviteUserCompleted(SocialManager.this, code, SocialManager.this.mInviteInfo);
					}
				}
			});
		}
	}

	public final InviteInfo getLastInviteInfo() {
		return this.mInviteInfo;
	}

	
	/*
	 * / request invite list
	 */
	public final void requestInviteList() {
		this.requestInviteList(null);
	}

	public final void requestInviteList(InviteListListener listener) {
		this.mInviteListListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//clean previous invite list information
				SocialManager.this.mInviteList = null;
				requestInviteListImpl();
			}
		});
	}

	/* / requestInviteListImpl()
	 * @function get invite list from social network service. Be sent invite list by onInviteListCompleted().
	 */
	protected void requestInviteListImpl() {
		// The base version reports RESULT_NOT_IMPLEMENTED, so the listener receives the list that
		// requestInviteList just nulled.
		this.onInviteListCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
	}
	
	protected void onInviteListCompleted(final ResultCode code) {
		if(this.mDefaultListener != null || this.mInviteListListener != null) {
			this.runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if(SocialManager.this.mInviteListListener != null) {
						SocialManager.this.mInviteListListener.onInviteListCompleted(SocialManager.this, code, SocialManager.this.mInviteList);
						SocialManager.this.mInviteListListener = null;
					}
					else if(SocialManager.this.mDefaultListener != null) {
						SocialManager.this.mDefaultListener.onInviteListCompleted(SocialManager.this, code, SocialManager.this.mInviteList);
					}
				}
			});
		}
	}
	
	public final List<InviteInfo> getInviteList() {
		return this.mInviteList;
	}
	
	
	/*
	 * / remove invite
	 */
	public final void removeInvite(String id) {
		this.removeInvite(id, null);
	}
	
	/* / removeInvite()
	 * @function remove(reject) invite from social network service. Be sent a result by onRemoveInviteCompleted().
	 */
	public final void removeInvite(final String id, RemoveInviteListener listener) {
		this.mRemoveInviteListener = listener;
		this.mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeInviteImpl(id);
			}
		});
	}
	
	/**
	 * The base version reports RESULT_NOT_IMPLEMENTED without contacting any service.
	 */
	protected void removeInviteImpl(String id) {
		this.onRemoveInviteCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
	}
	
	protected void onRemoveInviteCompleted(final ResultCode code) {
		if(this.mDefaultListener != null || this.mRemoveInviteListener != null) {
			this.runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if(SocialManager.this.mRemoveInviteListener != null) {
						SocialManager.this.mRemoveInviteListener.onRemoveInviteCompleted(SocialManager.this, code);
						SocialManager.this.mRemoveInviteListener = null;
					}
					else if(SocialManager.this.mDefaultListener != null) {
						SocialManager.this.mDefaultListener.onRemoveInviteCompleted(SocialManager.this, code);
					}
				}
			});
		}
	}
	
	/**
	 * Picks the thread for every completion callback. With a registered view, queueEvent runs the
	 * runnable on the GL rendering thread; otherwise it runs on the activity's UI thread.
	 */
	private void runOnTargetThread(Runnable runnable) {
		if(this.mRefGLView != null) {
			this.mRefGLView.get().queueEvent(runnable);
		}
		else {
			this.mRefActivity.get().runOnUiThread(runnable);
		}
	}
	
	/**
	 * Subclasses register these through setOnActivityResultListener. Returning true ends the
	 * search in onActivityResult.
	 */
	public interface OnActivityResultListener {
		public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data);
	}
	/**
	 * Persistent listener covering every operation. It only hears results for calls made without
	 * their own listener.
	 */
	public interface Listener {
		public void onLoginCompleted(SocialManager manager, ResultCode code, UserInfo userInfo);
		public void onLogoutCompleted(SocialManager manager, ResultCode code);
		public void onFriendListCompleted(SocialManager manager, ResultCode code, List<UserInfo> friendList);
		public void onPublishFeedCompleted(SocialManager manager, ResultCode code);
		public void onInviteUserCompleted(SocialManager manager, ResultCode code, InviteInfo info);
		public void onInviteListCompleted(SocialManager manager, ResultCode code, List<InviteInfo> inviteList);
		public void onRemoveInviteCompleted(SocialManager manager, ResultCode code);
	}
	public interface LoginListener {
		public void onLoginCompleted(SocialManager manager, ResultCode code, UserInfo userInfo);
	}
	public interface LogoutListener {
		public void onLogoutCompleted(SocialManager manager, ResultCode code);
	}
	public interface FriendListListener {
		public void onFriendListCompleted(SocialManager manager, ResultCode code, List<UserInfo> friendList);
	}
	public interface PublishFeedListener {
		public void onPublishFeedCompleted(SocialManager manager, ResultCode code);
	}
	public interface InviteUserListener {
		public void onInviteUserCompleted(SocialManager manager, ResultCode code, InviteInfo info);
	}
	public interface InviteListListener {
		public void onInviteListCompleted(SocialManager manager, ResultCode code, List<InviteInfo> inviteList);
	}
	public interface RemoveInviteListener {
		public void onRemoveInviteCompleted(SocialManager manager, ResultCode code);
	}
	/**
	 * An inner, non-static class, so each instance belongs to an enclosing SocialManager and is
	 * created as manager.new UserInfo(...).
	 */
	public class UserInfo {
		public String userId = null;
		public String name = null;
		public UserInfo() {}
		public UserInfo(String userId, String name) {
			this.userId = userId;
			this.name = name;
		}
	}
	/**
	 * Also inner. from and to reuse UserInfo for the sender and the recipients of an invite.
	 */
	public class InviteInfo {
		public String id = null;
		public String message = null;
		public UserInfo from = null;
		public List<UserInfo> to = null;
		public InviteInfo() {}
		public InviteInfo(String id, String message, UserInfo from, List<UserInfo> to) {
			this.id = id;
			this.message = message;
			this.from = from;
			this.to = to;
		}
	}
	/**
	 * Subclasses return their token from getAccessToken, and toJsonString gives it as JSON text.
	 */
	public static interface AccessToken {
		public String toJsonString();
	}

}
