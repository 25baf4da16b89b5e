/*
 * Connects to the Renren SDK's RMConnectCenter for login, friend listing, link shares and photo
 * uploads. Each constructor configures the shared SDK instance through initialize, and two of them
 * also set a numeric from id on the SDK environment. Login opens the SDK's UI, whose activity
 * results are passed back through onActivityResultImpl. Friends and publishing send asynchronous
 * requests whose ResponseListener turns SDK success or RRException into the matching completion
 * callback.
 */
package com.fenvimex.platform.social.renren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.util.ExternalStrageManager;
import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.core.utils.EnvironmentUtil;
import com.renren.mobile.rmsdk.friends.GetFriendsRequest;
import com.renren.mobile.rmsdk.friends.GetFriendsResponse;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoResponse;
import com.renren.mobile.rmsdk.share.PublishLinkShareRequest;
import com.renren.mobile.rmsdk.share.PublishLinkShareResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * RenRen SNS manager
 */
public class RenrenManager extends SocialManager
implements SocialManager.OnActivityResultListener {

    /**
     * Obtained from RMConnectCenter.getInstance, so its listeners and client info are whatever
     * this manager last set.
     */
    private RMConnectCenter mRMCenter;

    private String m_appKey;
    private String m_appSecret;
    private String m_appId;

    /**
     * Keys read by the map-based constructor.
     */
    public static final String APP_KEY = "renren.app_key";
    public static final String APP_SECRET = "renren.app_secret";
    public static final String CALLBACK_URL = "renren.callback";
    public static final String FROM_ID = "renren.from_id";

    public RenrenManager(String appKey, String appSecret, String appId, Activity activity) {
        super(SnsType.TYPE_RENREN, activity);
        initialize(appKey, appSecret, appId);
    }

    public RenrenManager(String appKey, String appSecret, String appId, int fromId, Activity activity) {
        super(SnsType.TYPE_RENREN, activity);
        initialize(appKey, appSecret, appId);
        // Applied after initialize, once the SDK center has been configured.
        EnvironmentUtil.getInstance(getActivity()).setFrom(fromId);
    }

    /**
     * <p>Creates the manager from a map holding APP_KEY, APP_SECRET, CALLBACK_URL and FROM_ID.</p>
     * @param appKey {@link java.util.HashMap} contains all needed keys
     * @param activity
     */
    public RenrenManager(HashMap<String, String> appKey, Activity activity) {
    	super(SnsType.TYPE_RENREN, activity);
    	// The CALLBACK_URL entry is what fills the appId argument here.
    	initialize(appKey.get(APP_KEY), appKey.get(APP_SECRET), appKey.get(CALLBACK_URL));
    	// Integer.parseInt throws NumberFormatException if the FROM_ID entry is missing or not a
    	// number, so the map must hold it.
    	int fromId = Integer.parseInt(appKey.get(FROM_ID));
    	EnvironmentUtil.getInstance(getActivity()).setFrom(fromId);
    }

    private void initialize(String appKey, String appSecret, String appId) {
        m_appKey = appKey;
        m_appSecret = appSecret;
        m_appId = appId;

        mRMCenter = RMConnectCenter.getInstance(getActivity());
        mRMCenter.setClientInfo(m_appKey, m_appSecret, m_appId);
        mRMCenter.initFromLauncher(getActivity());
        // Verify results are only logged; nothing is reported to callers.
        mRMCenter.setAuthVerifyListener(new RMConnectCenter.AuthVerifyListener() {
            @Override
            public void onAuthVerifySuccess() {
                NPLog.d("Platform", "RenrenManager.onAuthVerifySuccess");
            }

            @Override
            public void onAuthVerifyFailed() {
                NPLog.d("Platform", "RenrenManager.onAuthVerifyFailed");
            }
        });
        mRMCenter.setBeanRequestImpl(BeanRequestImpl.getInstance(getActivity()));
    }

    @Override
    protected void loginImpl() {
        // Registered first so the SDK's login activity result is routed back to
        // onActivityResultImpl.
        setOnActivityResultListener(this);

        // Replaces any earlier login listener on the shared center; this listener handles only
        // cancel and success.
        mRMCenter.setLoginListener(new RMConnectCenter.LoginListener() {
            @Override
            public void onLoginCanceled() {
                onLoginCompleted(ResultCode.RESULT_CANCELED);
            }

            @Override
            public void onLoginSuccess() {
                com.renren.mobile.rmsdk.core.base.UserInfo ui = mRMCenter.getUserInfo();
                // The numeric Renren user id is stored as a string to fit UserInfo.
                mUserInfo = new UserInfo(String.valueOf(ui.getUserId()), ui.getUserName());
                onLoginCompleted(ResultCode.RESULT_SUCCESS);
            }
        });
        mRMCenter.login(getActivity());
    }

    @Override
    public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {
        // Every request code goes to the SDK, and its return value decides whether the result
        // counts as handled.
        return mRMCenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void logoutImpl() {
        // Logout is reported successful straight after the SDK call, with no asynchronous wait.
        mRMCenter.logout();
        onLogoutCompleted(ResultCode.RESULT_SUCCESS);
    }

    @Override
    public boolean isLoggedIn() {
        return mRMCenter.hasLogin();
    }

    @Override
    public AccessToken getAccessToken() {
        // Rebuilt from the SDK's current user info on each call.
        com.renren.mobile.rmsdk.core.base.UserInfo ui = mRMCenter.getUserInfo();
        return new RenrenAccessToken(ui.getAccessToken(), ui.getExpiredIn());
    }

    @Override
    protected void requestFriendListImpl() {
    	//TODO This method will not load all friends, there is max number of friends will be loaded which is set in pageSize.
        GetFriendsRequest request = new GetFriendsRequest.Builder().setPage(1).setPageSize(2000).create();
        // Fetches page 1 only, capped at 2000 entries; friends beyond that are not loaded.
        mRMCenter.request(request, new ResponseListener<GetFriendsResponse>() {
			@Override
			public void onComplete(GetFriendsResponse t) {
				List<UserInfo> friendList = new LinkedList<UserInfo>();
				GetFriendsResponse.FriendItem[] renrenFriends = t.getFriends();
				for (GetFriendsResponse.FriendItem f : renrenFriends) {
					UserInfo userInfo = new UserInfo(String.valueOf(f.getUserId()), f.getUserName());
					friendList.add(userInfo);
				}
                // Replaces the stored list only after every item has been converted.
                mFriendList = friendList;
                onFriendListCompleted(ResultCode.RESULT_SUCCESS);
			}
			
			@Override
			public void onRRException(RRException e) {
				// The exception is only logged; callers just see a failure code.
				NPLog.d("Platform", e.toString());
				onFriendListCompleted(ResultCode.RESULT_FAILURE);
			}
		});
    }

    @Override
    protected void requestFriendListImpl(boolean isAppUser) {
        //ignore appUser parameter
        requestFriendListImpl();
    }

    @Override
    protected void publishFeedImpl(String message, String name, String iconUrl,
            String caption, String description, String link) {
        // link and caption are required by the builder; message becomes the share comment, iconUrl
        // the thumbnail, and name is unused.
        PublishLinkShareRequest.Builder builder = new PublishLinkShareRequest.Builder(link, caption)
        	.setComment(message).setDesc(description).setThumbUrl(iconUrl);
        PublishLinkShareRequest request = builder.create();
        mRMCenter.request(request, new ResponseListener<PublishLinkShareResponse>() {
			@Override
			public void onComplete(PublishLinkShareResponse t) {
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
			}
			
			@Override
			public void onRRException(RRException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
		});
    }

    @Override
    protected void publishFeedImpl(String message) {
    	//Not implemented
        onPublishFeedCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
    }

    @Override
    protected void publishFeedImpl(String message, Bitmap image) {
        // The image is encoded as PNG, written to "image.png" under "tmp", then uploaded as a
        // binary photo with message as its caption.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, /* (ignored for PNG) */ 100, baos);
        byte[] bytes = baos.toByteArray();
        File file = ExternalStrageManager.WriteFile("tmp", "image.png", bytes);
        if (file == null) {
            onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
            return;
        }
        UploadBinPhotoRequest.Builder builder = new UploadBinPhotoRequest.Builder(file).setCaption(message);
        UploadBinPhotoRequest request = builder.create();
        mRMCenter.request(request, new ResponseListener<UploadBinPhotoResponse>() {
			@Override
			public void onComplete(UploadBinPhotoResponse t) {
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
			}
			@Override
			public void onRRException(RRException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
		});
    }

    /**
     * <p>RenRen specific AccessToken, adding expiration.</p>
     */
    public class RenrenAccessToken implements AccessToken {
        /**
         * Public fields that the constructor overwrites; the defaults never reach toJsonString.
         */
        public String mToken = "";
        public long mExpiry = 0;

        public RenrenAccessToken(String token, long expiry) {
            this.mToken = token;
            this.mExpiry = expiry;
        }

        @Override
        public String toJsonString() {
            // Example: token "abc" with expiry 3600 gives
            // {"renrenToken":"abc","renrenTokenExpiry":3600}; the token is inserted without
            // escaping.
            return String.format("{\"renrenToken\":\"%s\",\"renrenTokenExpiry\":%d}", mToken, mExpiry);
        }
    }

}
