// Stand-in for the old Weibo Android SDK (com.weibo.net): the authorize page failed to load.
package com.weibo.net;

public class DialogError extends Exception {

    public DialogError(String message) {
        super(message);
    }
}
