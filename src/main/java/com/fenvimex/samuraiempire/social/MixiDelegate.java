package com.fenvimex.samuraiempire.social;

import com.fenvimex.nbmixi.MixiEventListener;
import com.fenvimex.nbmixi.MixiManager;
import com.fenvimex.samuraiempire.GameSurfaceView;

import org.scribe.model.Token;

/**
 * Creates the game's mixi manager and hands each of its results to native code on the GL thread.
 * Native code drives the manager through its own public methods.
 */
public class MixiDelegate {

    public static final int RESULT_SUCCESS = FacebookDelegate.RESULT_SUCCESS;
    public static final int RESULT_ERROR = FacebookDelegate.RESULT_ERROR;

    static final String CLIENT_ID = "YOUR_MIXI_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_MIXI_CLIENT_SECRET";
    // MixiDialog completes the login when the authorize page redirects here.
    static final String REDIRECT_URL = "mixi-connect://success";

    private static GameSurfaceView mGLView = null;

    /**
     * Call on the UI thread once the game activity is registered. A saved token and the profile
     * are restored by the manager itself.
     */
    public static void Initialize(GameSurfaceView glView) {
        mGLView = glView;
        // A manager kept from an earlier game activity would show its dialogs on that one's window.
        MixiManager.Initialize();
        MixiManager.CreateInstance(new MixiEventListener() {
            @Override
            public void onMixiLoginSuccess(Token accessToken) {
                CallbackOnLoginResult(RESULT_SUCCESS);
            }

            @Override
            public void onMixiLoginError() {
                CallbackOnLoginResult(RESULT_ERROR);
            }

            @Override
            public void onMixiPublishUpdateSuccess() {
                CallbackOnSendMessageResult(RESULT_SUCCESS);
            }

            @Override
            public void onMixiPublishUpdateError() {
                CallbackOnSendMessageResult(RESULT_ERROR);
            }

            @Override
            public void onMixiRequestFriendSuccess() {
                CallbackOnGetFriendResult(RESULT_SUCCESS);
            }

            @Override
            public void onMixiRequestFriendError() {
                CallbackOnGetFriendResult(RESULT_ERROR);
            }
        }, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL);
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

    public static native void onLoginResult(int code);

    public static native void onSendMessageResult(int code);

    public static native void onGetFriendResult(int code);
}
