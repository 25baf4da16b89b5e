// Stand-in for the old Weibo Android SDK (com.weibo.net): an error answer of the API, or a
// request that failed (its cause then is the IOException).
package com.weibo.net;

public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
