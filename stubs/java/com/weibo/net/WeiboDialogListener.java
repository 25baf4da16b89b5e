// Stand-in for the old Weibo Android SDK (com.weibo.net): how the authorize dialog ends.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {

    /** values holds the redirect's parameters: access_token, expires_in, uid. */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onError(DialogError e);

    void onCancel();
}
