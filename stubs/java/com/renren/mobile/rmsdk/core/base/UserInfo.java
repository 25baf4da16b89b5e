package com.renren.mobile.rmsdk.core.base;

// Stand-in for Renren's SDK (see RMConnectCenter): the signed-in user and its token.
public class UserInfo {
    private final long mUserId;
    private final String mUserName;
    private final String mAccessToken;
    private final long mExpiredIn;

    public UserInfo(long userId, String userName, String accessToken, long expiredIn) {
        mUserId = userId;
        mUserName = userName;
        mAccessToken = accessToken;
        mExpiredIn = expiredIn;
    }

    public long getUserId() { return mUserId; }
    public String getUserName() { return mUserName; }
    public String getAccessToken() { return mAccessToken; }
    public long getExpiredIn() { return mExpiredIn; }
}
