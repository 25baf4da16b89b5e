/*
 * Dashboard page with one button per network in SNS_TYPES. Each button is labelled linked or link,
 * and is enabled only when the network is both unlinked and configured. The constructor sets the
 * buttons from the profile the connection already holds, and onReceiveUserProfile refreshes them
 * later. A click builds the network's manager from the config's keys and logs in. After a
 * successful login it sends the link to the server while the indicator shows. On success the
 * dashboard refreshes the profile; on failure a network error dialog appears.
 */
package com.fenvimex.platform.core.dashboard;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.dialog.NPDialog;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.social.SocialManager.SnsType;
import com.fenvimex.platform.social.facebook.FacebookManager;
import com.fenvimex.platform.social.renren.RenrenManager;
import com.fenvimex.platform.social.twitter.TwitterManager;
import com.fenvimex.platform.social.weibo.WeiboManager;

import java.util.HashMap;

/**
 * Page 3: links Facebook, Twitter, Renren or Weibo to the account. A network can be linked when
 * the config holds its keys and the profile shows it unlinked; its manager logs in, and the
 * server gets the network's user id and access token.
 */
public class DashboardAccountLinkage extends DashboardContentView implements NPConnection.OnUserProfileListener {
	/** The config's key of the Facebook app id; the other networks use their managers' keys. */
	public static final String FACEBOOK_APP_ID = "facebook.appId";

	/**
	 * Sets the order of the buttons; mButtons is indexed in the same order.
	 */
	private static final SnsType[] SNS_TYPES = {
		SnsType.TYPE_FACEBOOK, SnsType.TYPE_TWITTER, SnsType.TYPE_RENREN, SnsType.TYPE_WEIBO
	};
	private final Button[] mButtons = new Button[SNS_TYPES.length];

	public DashboardAccountLinkage(DashboardActivity dashboard, IndicatorAdapter indicatorAdapter) {
		super(dashboard, 3, indicatorAdapter);
		LinearLayout list = new LinearLayout(dashboard);
		list.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < SNS_TYPES.length; i++) {
			final SnsType type = SNS_TYPES[i];
			mButtons[i] = new Button(dashboard);
			mButtons[i].setCompoundDrawablesWithIntrinsicBounds(SocialManager.getSnsIcon(type), 0, 0, 0);
			mButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					link(type);
				}
			});
			list.addView(mButtons[i]);
		}
		addContentView(list, R.string.nbpf_str_linkage_title, true, true);
		// The stored profile is null before any successful request, and then every button shows as
		// unlinked.
		onReceiveUserProfile(null, FenvimexPlatform.getConnection().getProfile());
	}

	@Override
	protected String getHelpTitle() {
		return getContext().getString(R.string.nbpf_str_linkage_title);
	}

	@Override
	protected String getHelpMessage() {
		return getContext().getString(R.string.nbpf_str_linkage_help);
	}

	@Override
	public void onReceiveUserProfile(NPConnection.ConnectionResult result, UserProfile profile) {
		for (int i = 0; i < SNS_TYPES.length; i++) {
			String snsName = SocialManager.getSnsName(getContext(), SNS_TYPES[i]);
			boolean isLinked = profile != null && linkedId(profile, SNS_TYPES[i]) != null;
			mButtons[i].setText(getContext().getString(isLinked ? R.string.nbpf_str_linked : R.string.nbpf_str_link, snsName));
			// A linked network stays disabled, so it cannot be linked twice from this page.
			mButtons[i].setEnabled(!isLinked && isConfigured(SNS_TYPES[i]));
		}
	}

	/**
	 * default serves TYPE_WEIBO, the fourth entry in SNS_TYPES.
	 */
	private static String linkedId(UserProfile profile, SnsType type) {
		switch (type) {
		case TYPE_FACEBOOK:
			return profile.facebookId;
		case TYPE_TWITTER:
			return profile.twitterId;
		case TYPE_RENREN:
			return profile.renrenId;
		default:
			return profile.weiboId;
		}
	}

	/**
	 * Only this one key per network is checked to decide whether the network is configured.
	 */
	private static String firstKey(SnsType type) {
		switch (type) {
		case TYPE_FACEBOOK:
			return FACEBOOK_APP_ID;
		case TYPE_TWITTER:
			return TwitterManager.CONSUMER_KEY;
		case TYPE_RENREN:
			return RenrenManager.APP_KEY;
		default:
			return WeiboManager.APP_KEY;
		}
	}

	/**
	 * A network can be linked when the config holds its keys.
	 */
	private static boolean isConfigured(SnsType type) {
		NPConfig config = FenvimexPlatform.getConfig();
		// With no config every button stays disabled.
		return config != null && config.getSnsKeys().containsKey(firstKey(type));
	}

	private SocialManager createManager(SnsType type) {
		// Reached only from an enabled button, and isConfigured enables one only when the config
		// was present.
		HashMap<String, String> keys = FenvimexPlatform.getConfig().getSnsKeys();
		DashboardActivity dashboard = mRefDashboard.get();
		switch (type) {
		case TYPE_FACEBOOK:
			return new FacebookManager(keys.get(FACEBOOK_APP_ID), dashboard);
		case TYPE_TWITTER:
			return new TwitterManager(keys, dashboard);
		case TYPE_RENREN:
			return new RenrenManager(keys, dashboard);
		default:
			return new WeiboManager(keys, dashboard);
		}
	}

	private void link(SnsType type) {
		SocialManager manager = createManager(type);
		manager.login(new SocialManager.LoginListener() {
			@Override
			public void onLoginCompleted(SocialManager manager, SocialManager.ResultCode code, SocialManager.UserInfo userInfo) {
				// A failed or cancelled login returns quietly, with no indicator and no dialog.
				if (code != SocialManager.ResultCode.RESULT_SUCCESS) {
					return;
				}
				// Matched by the stopIndicator in the completion callback, which runs on every
				// outcome of linkAccount.
				mIndicatorAdapter.startIndicator();
				FenvimexPlatform.getConnection().linkAccount(manager, new NPConnection.OnSendRequestListener() {
					@Override
					public void onRequestCompleted(NPConnection.ConnectionResult result) {
						mIndicatorAdapter.stopIndicator();
						if (result.resultCode == NPConst.RESULT_OK) {
							mRefDashboard.get().updateUserProfile();
						} else {
							NPDialog.showNetworkErrorDialog(getContext(), result);
						}
					}
				});
			}
		});
	}
}
