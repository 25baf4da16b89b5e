/*
 * Connects native code to one manager per social network, all held in static state. Call
 * setActivity, and optionally setGLView, before initialize. initialize reads a config map from
 * native code, builds a manager for each network whose first key is present, and gives every
 * manager the same native listener. Each operation looks up a manager by the integer network type.
 * If there is no manager, it reports RESULT_FAILURE to that listener with a null manager, so
 * native code still gets a callback. After shutdown, operations do nothing and isLoggedIn returns
 * false.
 */
package com.fenvimex.platform.social;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.social.facebook.FacebookManager;
import com.fenvimex.platform.social.renren.RenrenManager;
import com.fenvimex.platform.social.twitter.TwitterManager;
import com.fenvimex.platform.social.weibo.WeiboManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 各SNSとのインターフェース定義クラス
 */
public class SocialManagerInterface {

	/**
	 * ネイティブから渡されるconfig設定のキー。
	 * ネイティブ側の定義と順序を合わせる必要がある
	 */
	enum ConfigKey {
		/**
		 * Native code sends these keys as ordinals, so CONFIG_FACEBOOK_APP_ID is key 0 and
		 * CONFIG_WEIBO_CALLBACK is key 10. Inserting or reordering a constant shifts every key
		 * after it.
		 */
		CONFIG_FACEBOOK_APP_ID,		// FacebookのクライアントID
		CONFIG_TWITTER_CONSUMER_KEY,	// TwitterのコンシューマーKEY
		CONFIG_TWITTER_CONSUMER_SECRET,	// Twitterのコンシューマーシークレット
		CONFIG_TWITTER_CALLBACK,		// Twitterのcallback URL
		CONFIG_RENREN_API_KEY,		// RenrenのAPI Key
		CONFIG_RENREN_APP_SECRET,	// Renrenのapp secret
		CONFIG_RENREN_APP_ID,		// RenrenのApp Id
		CONFIG_RENREN_FROM_ID,		// Renrenのfrom ID
		CONFIG_WEIBO_CONSUMER_KEY,	// WeiboのコンシューマーKEY
		CONFIG_WEIBO_CONSUMER_SECRET,	// Weiboのコンシューマーシークレット
		CONFIG_WEIBO_CALLBACK,		// Weiboのcallback URL
	};

	/**
	 * Weak references keep this static class from holding the activity and view alive. initialize
	 * reads them only once.
	 */
	private static WeakReference<Activity> m_refActivity = null;
	private static WeakReference<GLSurfaceView> m_refGLView = null;
	/**
	 * The array is indexed by SnsType ordinal. A null slot means that network was not configured.
	 */
	private static SocialManager[] m_snsManager = null;
	/**
	 * Every manager shares this listener, and the fallbacks below report failures to it. It stays
	 * null until initialize gets past its activity check.
	 */
	private static SocialManager.Listener m_listener = null;

	public static void setActivity(Activity activity){
		m_refActivity = new WeakReference<Activity>(activity);
	}

	public static void setGLView(GLSurfaceView glView) {
		m_refGLView = new WeakReference<GLSurfaceView>(glView);
	}

	/**
	 * configに応じて各SNSのマネージャーを作成します
	 * @param config nativeから渡される各SNS Configuration
	 */
	public static void initialize(HashMap<Integer,String> config) {

		// 何のミドルウェアを利用するかをconfigに応じて作成分岐
		NPLog.d("Platform",config.toString());


		// If the activity was never set or has been collected, the method returns before replacing
		// the array or listener, so managers from an earlier call stay in place. A missing GL view
		// is simply passed on as null.
		Activity activity = m_refActivity != null ? m_refActivity.get() : null;
		GLSurfaceView glView = m_refGLView != null ? m_refGLView.get() : null;

		if (activity == null) {
			NPLog.e("Platform", "SocialManagerInterface.initialize(): activity is not set.");
			return;
		}

		// A new array is built on each call, which drops the managers from any earlier initialize.
		m_snsManager = new SocialManager[SocialManager.SnsType.values().length];

		final SocialManager.Listener listener = new SocialManagerListenerNative();
		m_listener = listener;

		for (final SocialManager.SnsType type : SocialManager.SnsType.values()) {
			SocialManager socialManager = null;

			switch(type){
			case TYPE_FACEBOOK:
				// Only the first key of each network decides whether its manager is built. The
				// other keys may be missing, in which case get returns null and the manager
				// receives that null.
				if (config.containsKey(ConfigKey.CONFIG_FACEBOOK_APP_ID.ordinal())) {
					final String facebookId = config.get(ConfigKey.CONFIG_FACEBOOK_APP_ID.ordinal());
					socialManager = new FacebookManager(facebookId, activity);
				}
				break;
			case TYPE_TWITTER:
				if (config.containsKey(ConfigKey.CONFIG_TWITTER_CONSUMER_KEY.ordinal())) {
					final String consumerKey = config.get(ConfigKey.CONFIG_TWITTER_CONSUMER_KEY.ordinal());
					final String consumerSecret = config.get(ConfigKey.CONFIG_TWITTER_CONSUMER_SECRET.ordinal());
					final String callback = config.get(ConfigKey.CONFIG_TWITTER_CALLBACK.ordinal());
					socialManager = new TwitterManager(consumerKey, consumerSecret, callback, activity);
				}
				break;
			case TYPE_WEIBO:
				if (config.containsKey(ConfigKey.CONFIG_WEIBO_CONSUMER_KEY.ordinal())) {
					final String consumerKey = config.get(ConfigKey.CONFIG_WEIBO_CONSUMER_KEY.ordinal());
					final String consumerSecret = config.get(ConfigKey.CONFIG_WEIBO_CONSUMER_SECRET.ordinal());
					final String callback = config.get(ConfigKey.CONFIG_WEIBO_CALLBACK.ordinal());
					socialManager = new WeiboManager(consumerKey, consumerSecret, callback, activity);
					socialManager.setListener(listener,glView);
				}
				break;
			case TYPE_RENREN:
				if (config.containsKey(ConfigKey.CONFIG_RENREN_API_KEY.ordinal())) {
					final String apiKey = config.get(ConfigKey.CONFIG_RENREN_API_KEY.ordinal());
					final String appSecret = config.get(ConfigKey.CONFIG_RENREN_APP_SECRET.ordinal());
					final String appId = config.get(ConfigKey.CONFIG_RENREN_APP_ID.ordinal());
					final String fromIdString = config.get(ConfigKey.CONFIG_RENREN_FROM_ID.ordinal());
					// Integer.parseInt throws NumberFormatException on text that is not a number.
					// That exception leaves initialize and stops the loop, so networks after this
					// one get no manager. For example, "42" selects the constructor that takes a
					// from ID, while null or "0" uses the shorter one.
					if(fromIdString!=null) {
						final int  fromId = Integer.parseInt(fromIdString);
						if(fromId>0){
							socialManager = new RenrenManager(apiKey,appSecret,appId,fromId,activity);
							// This break only leaves the switch, so this manager still gets its
							// listener and is stored below.
							break;
						}
					}
					socialManager = new RenrenManager(apiKey,appSecret,appId,activity);

				}
				break;
			default:
				break;
			}

			// The listener is set before the manager is stored, so any manager that operations can
			// reach already reports to native code.
			if (socialManager != null) {
				socialManager.setListener(listener,glView);

				m_snsManager[type.ordinal()] = socialManager;
			}
		}
	}

	/**
	 * ミドルウェアの解放、不要になったSocialManagerを解放します。
	 */
	public static void shutdown() {
		// The managers are only dropped here; none of their own methods are called.
		m_refActivity = null;
		m_refGLView = null;
		m_snsManager = null;
		m_listener = null;
	}

	/**
	 * ログイン
	 *
	 * @param type SNS種別
	 */
	public static void login(final int type) {
		// type must be a valid SnsType ordinal. Only null is checked, so a value out of range
		// throws ArrayIndexOutOfBoundsException.
		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].login();
		} else if (m_listener != null) {
			// The failure is reported with a null manager and null user info. Native code must
			// accept both being null.
			m_listener.onLoginCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null);
		}
	}

	/**
	 * ログアウト
	 *
	 * @param type SNS種別
	 */
	public static void logout(final int type) {
		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].logout();
		} else if (m_listener != null) {
			m_listener.onLogoutCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		}
	}

	/**
	 * Unlike the other operations, this has no listener fallback. It simply returns false when the
	 * network is not configured.
	 */
	public static boolean isLoggedIn(final int type) {
		if (m_snsManager != null && m_snsManager[type] != null) {
			return m_snsManager[type].isLoggedIn();
		}

		return false;
	}

	/**
	 * フレンドリスト取得
	 *
	 * @param type SNS種別
	 */
	public static void requestFriendList(final int type) {
		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].requestFriendList();
		} else if (m_listener != null) {
			m_listener.onFriendListCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null);
		}
	}

	/**
	 * フレンドリスト取得
	 *
	 * @param type SNS種別
	 */
	public static void requestFriendList(final int type, boolean appOnly) {
		// appOnly is passed straight to the manager. The fallback is the same as in the overload
		// without it.
		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].requestFriendList(appOnly);
		} else if (m_listener != null) {
			m_listener.onFriendListCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null);
		}
	}

	/**
	 * フィード投稿
	 *
	 * @param type SNS種別
	 * @param message メッセージ
	 * @param name    タイトル
	 * @param iconUrl イメージURL
	 * @param caption キャプション
	 * @param description 説明文
	 * @param link     リンク
	 */
	public static void publishFeed(final int type, String message, String name, String iconUrl,
			String caption, String description, String link) {
		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].publishFeed(message, name, iconUrl, caption, description,
					link);
		} else if (m_listener != null) {
			// The failure callback here has no payload argument, so only a null manager and the
			// failure code are sent.
			m_listener.onPublishFeedCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		}
	}

	/**
	 * フィード投稿
	 *
	 * @param type: SNS種別
	 * @param message: メッセージ
	 */
	public static void publishFeed(final int type, String message) {
		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].publishFeed(message);
		} else if (m_listener != null) {
			m_listener.onPublishFeedCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		}
	}

	/**
	 * 招待状送信
	 * @param type SNS種別
	 * @param message メッセージ
	 * @param ids 招待状を送る対象
	 */
	public static void inviteUser(final int type, String message, String ids) {

		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].inviteUser(message, ids);
		} else if (m_listener != null) {
			// No invite info exists on this path, so null is sent in its place.
			m_listener.onInviteUserCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null);
		}
	}

	/**
	 * 招待状リスト取得
	 * @param type SNS種別
	 */
	public static void requestInviteList(final int type) {
		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].requestInviteList();
		} else if (m_listener != null) {
			m_listener.onInviteListCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null);
		}
	}

	/**
	 * 招待状削除
	 * @param type SNS種別
	 * @param inviteId 招待状毎にユニークなID
	 */
	public static void removeInvite(final int type,String inviteId){
		// inviteId is passed on without checks. The fallback sends only the failure code, because
		// this callback has no payload.
		if (m_snsManager != null && m_snsManager[type] != null) {
			m_snsManager[type].removeInvite(inviteId);
		} else if (m_listener != null) {
			m_listener.onRemoveInviteCompleted(null, SocialManager.ResultCode.RESULT_FAILURE);
		}
	}


}
