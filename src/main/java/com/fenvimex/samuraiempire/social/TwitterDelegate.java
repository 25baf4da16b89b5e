package com.fenvimex.samuraiempire.social;

import com.fenvimex.samuraiempire.GameSurfaceView;
import com.fenvimex.samuraiempire.social.nbtwitter.AbstractTwitterEventListener;
import com.fenvimex.samuraiempire.social.nbtwitter.TwitterManager;

import org.scribe.model.Token;

/**
 * Creates the game's Twitter manager and hands each of its results to native code on the GL
 * thread. Native code drives the manager through its own public methods.
 */
public class TwitterDelegate {

    public static final int RESULT_SUCCESS = FacebookDelegate.RESULT_SUCCESS;
    public static final int RESULT_ERROR = FacebookDelegate.RESULT_ERROR;

    static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    static final String CALLBACK_URL = "YOUR_TWITTER_CALLBACK_URL";

    private static GameSurfaceView mGLView = null;

    /**
     * Call on the UI thread once the game activity is registered. A saved login is restored by
     * the manager itself.
     */
    public static void Initialize(GameSurfaceView glView) {
        mGLView = glView;
        // A manager kept from an earlier game activity would show its dialogs on that one's window.
        TwitterManager.Initialize();
        TwitterManager.CreateInstance(new AbstractTwitterEventListener() {
            @Override
            public void onTwitterLoginSuccess(Token pAccessToken) {
                CallbackOnLoginResult(RESULT_SUCCESS);
            }

            @Override
            public void onTwitterLoginError() {
                CallbackOnLoginResult(RESULT_ERROR);
            }

            @Override
            public void onTwitterPublishUpdateSuccess() {
                CallbackOnSendMessageResult(RESULT_SUCCESS, 0);
            }

            @Override
            public void onTwitterPublishUpdateError(int errorCode) {
                // errorCode is the HTTP status, or -1 when the request could not be sent.
                CallbackOnSendMessageResult(RESULT_ERROR, errorCode);
            }

            @Override
            public void onTwitterRequestFriendSuccess() {
                CallbackOnGetFriendResult(RESULT_SUCCESS);
            }

            @Override
            public void onTwitterRequestFriendError() {
                CallbackOnGetFriendResult(RESULT_ERROR);
            }
        }, CONSUMER_KEY, CONSUMER_SECRET, CALLBACK_URL);
    }

    public static void CallbackOnLoginResult(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onLoginResult(code);
            }
        });
    }

    public static void CallbackOnSendMessageResult(final int code, final int errorCode) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onSendMessageResult(code, errorCode);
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

    public static native void onLoginResult(int code);

    public static native void onSendMessageResult(int code, int errorCode);

    public static native void onGetFriendResult(int code);
}
