// Stand-in for the old Weibo Android SDK (com.weibo.net), which no registry serves: an OAuth 2
// access token with its expiry time.
package com.weibo.net;

public class Token {

    private final String mToken;
    private final String mSecret;
    /** When the token expires, in milliseconds since the epoch; 0 when unknown. */
    protected long mExpiresIn;

    public Token(String token, String secret) {
        mToken = token;
        mSecret = secret;
    }

    public String getToken() {
        return mToken;
    }

    public String getSecret() {
        return mSecret;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }
}
