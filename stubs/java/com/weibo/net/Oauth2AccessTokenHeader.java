// Stand-in for the old Weibo Android SDK (com.weibo.net): the Authorization header of OAuth 2.
package com.weibo.net;

public class Oauth2AccessTokenHeader {

    public String getWeiboAuthHeader(Token token) {
        return "OAuth2 " + token.getToken();
    }
}
