// Stand-in for the old Weibo Android SDK (com.weibo.net): an error answer of the API, or a
// request that failed (its cause then is the IOException).
package com.weibo.net;

public class WeiboException extends Exception {

    private final int mStatusCode;

    public WeiboException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public WeiboException(Throwable cause) {
        super(cause.getMessage(), cause);
        mStatusCode = -1;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
