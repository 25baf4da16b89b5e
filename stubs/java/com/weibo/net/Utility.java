// Stand-in for the old Weibo Android SDK (com.weibo.net): holds the header that signs requests.
package com.weibo.net;

public class Utility {

    private static Oauth2AccessTokenHeader sAuthorization = new Oauth2AccessTokenHeader();

    public static void setAuthorization(Oauth2AccessTokenHeader authorization) {
        sAuthorization = authorization;
    }

    static Oauth2AccessTokenHeader getAuthorization() {
        return sAuthorization;
    }
}
