/*
 * Connects the platform's Weibo manager to the game's native code. Initialize stores the GL view
 * and registers a listener whose six callbacks each map to success or error for one of three
 * requests: login, publish or friends. Each Callback method posts its code with queueEvent, so the
 * native method runs on the GL thread and not on whichever thread the manager reports on.
 * Initialize must run before any result arrives, because every Callback method reads mGLView.
 */
package com.fenvimex.samuraiempire.social;

import com.fenvimex.platform.libs.nbweibo.WeiboEventListener;
import com.fenvimex.platform.libs.nbweibo.WeiboManager;
import com.fenvimex.samuraiempire.GameSurfaceView;

import org.scribe.model.Token;

/**
 * Creates the platform's Weibo manager for the game and hands each of its results to native code
 * on the GL thread. Native code drives the manager through its own public methods.
 */
public class WeiboDelegate {

    /**
     * Taken from FacebookDelegate, so native code reads the same codes as for Facebook.
     */
    public static final int RESULT_SUCCESS = FacebookDelegate.RESULT_SUCCESS;
    public static final int RESULT_ERROR = FacebookDelegate.RESULT_ERROR;

    static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    static final String APP_SECRET = "YOUR_WEIBO_APP_SECRET";
    static final String REDIRECT_URL = "YOUR_WEIBO_REDIRECT_URL";

    /**
     * Set by Initialize; null until then, and replaced if Initialize runs again.
     */
    private static GameSurfaceView mGLView = null;

    /**
     * Call on the UI thread once the game activity is registered. A saved token is restored by
     * the manager itself.
     */
    public static void Initialize(GameSurfaceView glView) {
        // Stored before CreateInstance, so a callback fired while the manager is being created can
        // already post to the view.
        mGLView = glView;
        WeiboManager.CreateInstance(new WeiboEventListener() {
            @Override
            public void onWeiboLoginSuccess(Token token) {
                CallbackOnLoginResult(RESULT_SUCCESS);
            }

            @Override
            public void onWeiboLoginError() {
                CallbackOnLoginResult(RESULT_ERROR);
            }

            @Override
            public void onWeiboPublishUpdateSuccess() {
                CallbackOnSendMessageResult(RESULT_SUCCESS);
            }

            @Override
            public void onWeiboPublishUpdateError() {
                CallbackOnSendMessageResult(RESULT_ERROR);
            }

            @Override
            public void onWeiboRequestFriendSuccess() {
                CallbackOnGetFriendResult(RESULT_SUCCESS);
            }

            @Override
            public void onWeiboRequestFriendError() {
                CallbackOnGetFriendResult(RESULT_ERROR);
            }
        }, APP_KEY, APP_SECRET, REDIRECT_URL);
    }

    public static void CallbackOnLoginResult(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onLoginResult(code);
            }
        });
    }

    public static void CallbackOnSendMessageResult(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onSendMessageResult(code);
            }
        });
    }

    public static void CallbackOnGetFriendResult(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onGetFriendResult(code);
            }
        });
    }

    /**
     * These three run on the GL thread when reached through the Callback methods above; code is
     * RESULT_SUCCESS or RESULT_ERROR.
     */
    public static native void onLoginResult(int code);

    public static native void onSendMessageResult(int code);

    public static native void onGetFriendResult(int code);
}
