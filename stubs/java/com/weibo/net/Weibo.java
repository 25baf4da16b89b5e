// Stand-in for the old Weibo Android SDK (com.weibo.net), which no registry serves: the app's
// consumer config and token, the OAuth 2 authorize page in a dialog, and API requests over HTTP
// to SERVER.
package com.weibo.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {

    public static String SERVER = "https://api.weibo.com/2/";
    private static final String URL_OAUTH2_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";

    private static Weibo sInstance;

    private String mAppKey;
    private String mRedirectUrl;
    private AccessToken mAccessToken;

    public static synchronized Weibo getInstance() {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }

    public void setupConsumerConfig(String appKey, String appSecret) {
        // The appSecret argument is ignored in this stub and only the app key is kept, unlike the
        // Weibo SDK, which stores the secret as well as the key.
        mAppKey = appKey;
    }

    public void setRedirectUrl(String redirectUrl) {
        mRedirectUrl = redirectUrl;
    }

    public void setAccessToken(AccessToken token) {
        mAccessToken = token;
    }

    public Token getAccessToken() {
        return mAccessToken;
    }

    /**
     * Shows the implicit-grant authorize page. The redirect to the redirect URL ends it: its token
     * becomes the access token, its parameters go to onComplete, access_denied to onCancel, any
     * other error to onWeiboException. A page error goes to onError and Back to onCancel.
     */
    public void authorize(Activity activity, final WeiboDialogListener listener) {
        final String url = URL_OAUTH2_AUTHORIZE + "?client_id=" + encode(mAppKey)
                + "&response_type=token&display=mobile&redirect_uri=" + encode(mRedirectUrl);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String redirect) {
                if (!redirect.startsWith(mRedirectUrl)) {
                    return false;
                }
                dialog.dismiss();
                // The implicit grant puts its values in the fragment, errors in the query.
                Bundle values = new Bundle();
                Uri uri = Uri.parse(redirect.replace('#', redirect.contains("?") ? '&' : '?'));
                for (String name : uri.getQueryParameterNames()) {
                    values.putString(name, uri.getQueryParameter(name));
                }
                String error = values.getString("error");
                if (error == null) {
                    // The SDK keeps the page's token before the listener hears of it.
                    AccessToken token = new AccessToken(values.getString("access_token"), null);
                    token.setExpiresIn(values.getString("expires_in"));
                    setAccessToken(token);
                    listener.onComplete(values);
                } else if (error.equals("access_denied")) {
                    listener.onCancel();
                } else {
                    listener.onWeiboException(new WeiboException(error));
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dialog.dismiss();
                listener.onError(new DialogError(description));
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        dialog.setContentView(webView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * Sends one API request and returns the answer's body. GET puts the parameters in the query;
     * POST sends them as a form, or as multipart when "pic" names a file to upload. An answer
     * other than 200 throws with the API's error text; a failed connection throws with the
     * IOException as cause.
     */
    public String request(Context context, String url, WeiboParameters params, String httpMethod, Token token)
            throws WeiboException {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.mValues.entrySet()) {
                if (!e.getKey().equals("pic")) {
                    form.append(form.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=')
                            .append(encode(e.getValue()));
                }
            }
            boolean get = "GET".equals(httpMethod);
            if (get && form.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + form;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (token != null) {
                conn.setRequestProperty("Authorization", Utility.getAuthorization().getWeiboAuthHeader(token));
            }
            if (!get) {
                conn.setRequestMethod(httpMethod);
                conn.setDoOutput(true);
                DataOutputStream out;
                String pic = params.mValues.get("pic");
                if (pic == null) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    out = new DataOutputStream(conn.getOutputStream());
                    out.write(form.toString().getBytes("UTF-8"));
                } else {
                    String boundary = "weibo" + System.nanoTime();
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    out = new DataOutputStream(conn.getOutputStream());
                    for (Map.Entry<String, String> e : params.mValues.entrySet()) {
                        boolean file = e.getKey().equals("pic");
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\""
                                + (file ? "; filename=\"" + new File(pic).getName() + "\"\r\nContent-Type: image/png" : "")
                                + "\r\n\r\n").getBytes("UTF-8"));
                        out.write(file ? Files.readAllBytes(new File(pic).toPath()) : e.getValue().getBytes("UTF-8"));
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                }
                out.close();
            }
            int code = conn.getResponseCode();
            String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (code != 200) {
                throw new WeiboException(code + " " + errorText(body));
            }
            return body;
        } catch (IOException e) {
            throw new WeiboException(e);
        }
    }

    private static String errorText(String body) {
        try {
            return new JSONObject(body).getString("error");
        } catch (JSONException e) {
            return body;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
