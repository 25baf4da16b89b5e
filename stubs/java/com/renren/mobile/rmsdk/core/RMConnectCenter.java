package com.renren.mobile.rmsdk.core;

// Stand-in for Renren's mobile SDK (com.renren.mobile.rmsdk, not served): the members that
// RenrenManager and RenrenDelegate call. Sign-in: login() opens Renren's OAuth page for a result;
// onActivityResult() takes the page's redirect (access_token and expires_in in its fragment), asks
// the API who the user is, and keeps the session in preferences. Requests go over HTTP through
// BeanRequestImpl; answers reach the listener on the main thread.

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.core.base.UserInfo;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class RMConnectCenter {
    public static final String AUTHORIZE_URL = "https://graph.renren.com/oauth/authorize";
    public static final String REDIRECT_URL = "http://graph.renren.com/oauth/login_success.html";
    public static final int REQUEST_CODE_LOGIN = 0x52520;

    public interface AuthVerifyListener {
        void onAuthVerifySuccess();
        void onAuthVerifyFailed();
    }

    public interface LoginListener {
        void onLoginSuccess();
        void onLoginCanceled();
    }

    private static RMConnectCenter sInstance;
    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mApiKey, mSecret, mAppId;
    private AuthVerifyListener mAuthVerifyListener;
    private LoginListener mLoginListener;
    private BeanRequestImpl mBeanRequest;
    private UserInfo mUserInfo;

    private RMConnectCenter(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized RMConnectCenter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RMConnectCenter(context);
        }
        return sInstance;
    }

    public void setClientInfo(String apiKey, String secret, String appId) {
        mApiKey = apiKey;
        mSecret = secret;
        mAppId = appId;
    }

    /** Restores the session a former login kept. */
    public void initFromLauncher(Activity activity) {
        SharedPreferences p = prefs();
        if (p.contains("access_token")) {
            mUserInfo = new UserInfo(p.getLong("uid", 0), p.getString("name", null),
                    p.getString("access_token", null), p.getLong("expires_in", 0));
        }
    }

    public void setAuthVerifyListener(AuthVerifyListener listener) {
        mAuthVerifyListener = listener;
    }

    public void setBeanRequestImpl(BeanRequestImpl impl) {
        mBeanRequest = impl;
    }

    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    public void login(Activity activity) {
        Uri page = Uri.parse(AUTHORIZE_URL).buildUpon().appendQueryParameter("client_id", mApiKey)
                .appendQueryParameter("redirect_uri", REDIRECT_URL).appendQueryParameter("response_type", "token")
                .build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, page), REQUEST_CODE_LOGIN);
    }

    /** Takes the authorize page's result: its data is the redirect URL. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_LOGIN) {
            return false;
        }
        Uri redirect = data == null ? null : data.getData();
        String fragment = redirect == null ? null : redirect.getEncodedFragment();
        final String token = fragment == null ? null : Uri.parse("?" + fragment).getQueryParameter("access_token");
        if (resultCode != Activity.RESULT_OK || token == null) {
            if (mLoginListener != null) {
                mLoginListener.onLoginCanceled();
            }
            return true;
        }
        String expires = Uri.parse("?" + fragment).getQueryParameter("expires_in");
        final long expiresIn = expires == null ? 0 : Long.parseLong(expires);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject me = mBeanRequest.request("users.getLoggedInUser", new HashMap<String, String>(), null, token);
                    final UserInfo user = new UserInfo(me.getLong("uid"), me.getString("name"), token, expiresIn);
                    mMain.post(new Runnable() {
                        public void run() {
                            mUserInfo = user;
                            prefs().edit().putLong("uid", user.getUserId()).putString("name", user.getUserName())
                                    .putString("access_token", token).putLong("expires_in", expiresIn).commit();
                            if (mAuthVerifyListener != null) mAuthVerifyListener.onAuthVerifySuccess();
                            if (mLoginListener != null) mLoginListener.onLoginSuccess();
                        }
                    });
                } catch (Exception e) {
                    mMain.post(new Runnable() {
                        public void run() {
                            if (mAuthVerifyListener != null) mAuthVerifyListener.onAuthVerifyFailed();
                            if (mLoginListener != null) mLoginListener.onLoginCanceled();
                        }
                    });
                }
            }
        }).start();
        return true;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void logout() {
        mUserInfo = null;
        prefs().edit().clear().commit();
    }

    public boolean hasLogin() {
        return mUserInfo != null;
    }

    public <T> void request(final RequestBase<T> request, final ResponseListener<T> listener) {
        final String token = mUserInfo == null ? null : mUserInfo.getAccessToken();
        new Thread(new Runnable() {
            public void run() {
                try {
                    final T response = request.parse(mBeanRequest.request(request.method(), request.params(), request.file(), token));
                    mMain.post(new Runnable() {
                        public void run() {
                            listener.onComplete(response);
                        }
                    });
                } catch (final Exception e) {
                    mMain.post(new Runnable() {
                        public void run() {
                            listener.onRRException(e instanceof RRException ? (RRException) e : new RRException(-1, e.toString()));
                        }
                    });
                }
            }
        }).start();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("renren_rmsdk", Context.MODE_PRIVATE);
    }
}
