// Stand-in for the old Weibo Android SDK (com.weibo.net): the token that authorize hands back.
package com.weibo.net;

public class AccessToken extends Token {

    public AccessToken(String token, String secret) {
        super(token, secret);
    }

    /** expiresIn as the authorize page gives it: seconds from now. */
    public void setExpiresIn(String expiresIn) {
        if (expiresIn != null && expiresIn.length() > 0 && !expiresIn.equals("0")) {
            setExpiresIn(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
        }
    }

    /** An expiry time as getExpiresIn returns it. */
    public void setExpiresIn(long expiresIn) {
        mExpiresIn = expiresIn;
    }
}
