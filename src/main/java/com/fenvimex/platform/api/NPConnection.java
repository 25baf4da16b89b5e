/*
 * Talks to the platform server with form-encoded POSTs and turns the answers into DeviceAuth,
 * UserProfile, migration codes or FAQ content. connect has to come first. It picks the server and
 * stores the device's auth token, and authParams puts that token at the head of every later
 * request; before any connect, post reports RESULT_ERROR_NETWORK. Each public method builds its
 * parameters and gives post a response listener plus a Failure. post runs the HTTP exchange on a
 * new thread and then posts the answer to the main looper, where the listener parses it. If
 * parsing throws, post sets RESULT_ERROR_RESPONSE and calls the Failure, which sends the caller's
 * listener an error result. Because the parsing callbacks run on the main looper, mDeviceAuth and
 * mProfile are written only there.
 */
package com.fenvimex.platform.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.util.PhoneUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the NP platform server. Each request is a form post on a worker thread, and every
 * listener is called on the UI thread.
 */
public class NPConnection {
    /**
     * The platform server of each server index: development, staging, live.
     */
    private static final String[] SERVER_URLS = {
        "https://dev2-api.platform.example/",
        "https://st-api.platform.example/",
        "https://connect.platform.example/",
    };
    /**
     * Each path is appended to a server URL, which ends in a slash, so the paths carry no leading
     * slash.
     */
    private static final String PATH_CONNECT        = "np/connect";
    private static final String PATH_ACCOUNT        = "np/account";
    private static final String PATH_PROFILE        = "np/profile";
    private static final String PATH_DEVICE_TOKEN   = "np/device_token";
    private static final String PATH_TICKET         = "np/ticket";
    private static final String PATH_FAQ            = "np/faq";
    private static final String PATH_LINKAGE        = "np/linkage";
    private static final String PATH_MIGRATION_CODE = "np/migration/code";
    private static final String PATH_MIGRATION_TAKE = "np/migration/take";

    /**
     * post creates one of these per request and fills it on its worker thread before handing it
     * over. The UI-thread catch may still change resultCode before the Failure sees it.
     */
    public static class ConnectionResult {
        /** One of NPConst.RESULT_*. */
        public int resultCode = NPConst.RESULT_OK;
        /** The HTTP status, 0 when the server was not reached. */
        public int statusCode = 0;
    }

    public interface OnConnectListener {
        void onConnect(ConnectionResult result, DeviceAuth deviceAuth);
    }
    public interface OnCheckFenvimexIdListener {
        void onChecked(ConnectionResult result, boolean isChanged);
    }
    public interface OnUserProfileListener {
        void onReceiveUserProfile(ConnectionResult result, UserProfile profile);
    }
    public interface OnSendRequestListener {
        void onRequestCompleted(ConnectionResult result);
    }
    public interface OnMigrationCodeListener {
        void onReceiveMigrationCode(ConnectionResult result, String code);
    }

    /** Gets the answer of a request on the UI thread; body is null unless the result is OK. */
    private interface OnResponseListener {
        void onResponse(ConnectionResult result, String body) throws JSONException, XmlPullParserException, IOException;
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so every listener runs on the UI thread whichever thread started
     * the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by connect and read by post when each request starts, not when it runs.
     */
    private String mServerUrl = null;
    private DeviceAuth mDeviceAuth = null;
    private UserProfile mProfile = null;

    public NPConnection(Context context) {
        // Holding the application context keeps this long-lived object from keeping an activity
        // alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Logs the device in to the server of the given index; the server binds a new device to a new
     * account.
     */
    public void connect(int serverIndex, final OnConnectListener listener) {
        // serverIndex must be 0 to 2; any other value throws before a request is made. The server
        // is kept even if the login then fails.
        mServerUrl = SERVER_URLS[serverIndex];
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("device_id", PhoneUtil.GenerateUniqueID(mContext)));
        post(PATH_CONNECT, params, new OnResponseListener() {
            public void onResponse(ConnectionResult result, String body) throws JSONException {
                DeviceAuth auth = null;
                // getString throws when a key is missing. post then reports RESULT_ERROR_RESPONSE
                // through the Failure, and mDeviceAuth keeps its earlier value.
                if (result.resultCode == NPConst.RESULT_OK) {
                    JSONObject json = JsonUtilities.convertToJson(body);
                    auth = new DeviceAuth();
                    auth.deviceId = json.getString("device_id");
                    auth.fenvimexId = json.getString("fenvimex_id");
                    auth.authToken = json.getString("auth_token");
                    mDeviceAuth = auth;
                }
                listener.onConnect(result, auth);
            }
        }, new Failure() {
            public void fail(ConnectionResult result) {
                listener.onConnect(result, null);
            }
        });
    }

    /**
     * The account id of the last connect, null before it.
     */
    public String getFenvimexId() {
        return mDeviceAuth != null ? mDeviceAuth.fenvimexId : null;
    }

    /**
     * Asks the server which account the device is bound to now; isChanged tells whether it is
     * another one than fenvimexId.
     */
    public void checkChangedFenvimexId(final String fenvimexId, final OnCheckFenvimexIdListener listener) {
        post(PATH_ACCOUNT, authParams(), new OnResponseListener() {
            public void onResponse(ConnectionResult result, String body) throws JSONException {
                boolean isChanged = false;
                if (result.resultCode == NPConst.RESULT_OK) {
                    // current is never null here, so a null fenvimexId counts as changed; for
                    // example, "a" against "b" gives true.
                    String current = JsonUtilities.convertToJson(body).getString("fenvimex_id");
                    isChanged = !current.equals(fenvimexId);
                }
                listener.onChecked(result, isChanged);
            }
        }, new Failure() {
            public void fail(ConnectionResult result) {
                listener.onChecked(result, false);
            }
        });
    }

    /**
     * The profile of the last successful requestUserProfile, null before it.
     */
    public UserProfile getProfile() {
        return mProfile;
    }

    public void requestUserProfile(final OnUserProfileListener listener) {
        post(PATH_PROFILE, authParams(), new OnResponseListener() {
            public void onResponse(ConnectionResult result, String body) throws JSONException {
                UserProfile profile = null;
                if (result.resultCode == NPConst.RESULT_OK) {
                    JSONObject json = JsonUtilities.convertToJson(body);
                    profile = new UserProfile();
                    // A missing key gives null, which UserProfile treats as no value or an
                    // unlinked network.
                    profile.displayName = json.optString("display_name", null);
                    profile.fenvimexId = json.optString("fenvimex_id", null);
                    profile.facebookId = json.optString("facebook_id", null);
                    profile.twitterId = json.optString("twitter_id", null);
                    profile.renrenId = json.optString("renren_id", null);
                    profile.weiboId = json.optString("weibo_id", null);
                    // Replaced only on success, so after a failed request getProfile still returns
                    // the last good profile.
                    mProfile = profile;
                }
                listener.onReceiveUserProfile(result, profile);
            }
        }, new Failure() {
            public void fail(ConnectionResult result) {
                listener.onReceiveUserProfile(result, null);
            }
        });
    }

    public void registerDeviceToken(String gcmRegId, OnSendRequestListener listener) {
        List<NameValuePair> params = authParams();
        params.add(new BasicNameValuePair("device_token", gcmRegId));
        send(PATH_DEVICE_TOKEN, params, listener);
    }

    public void sendTicket(Ticket ticket, OnSendRequestListener listener) {
        List<NameValuePair> params = authParams();
        // The ticket's parameters follow auth_token, in the order toParameter returns them.
        params.addAll(ticket.toParameter());
        send(PATH_TICKET, params, listener);
    }

    /**
     * Fetches the FAQ of the device's language into FaqDocument, replacing what it held.
     */
    public void requestFaq(final OnSendRequestListener listener) {
        List<NameValuePair> params = authParams();
        params.add(new BasicNameValuePair("locale", PhoneUtil.GetLanguage()));
        post(PATH_FAQ, params, new OnResponseListener() {
            public void onResponse(ConnectionResult result, String body) throws XmlPullParserException, IOException {
                // Without an OK result the document keeps its old content.
                if (result.resultCode == NPConst.RESULT_OK) {
                    FaqDocument.getInstance().clear();
                    FaqDocument.getInstance().parseXml(body);
                }
                listener.onRequestCompleted(result);
            }
        }, sendFailure(listener));
    }

    /**
     * Links the network the manager is logged in to with the account, by its user id and access
     * token.
     */
    public void linkAccount(SocialManager manager, OnSendRequestListener listener) {
        List<NameValuePair> params = authParams();
        // Drops the enum name's prefix and lowercases the rest, so TYPE_TWITTER is sent as
        // "twitter". Locale.US keeps the lowercasing the same whatever the device's language.
        params.add(new BasicNameValuePair("sns", manager.getType().name().substring("TYPE_".length()).toLowerCase(Locale.US)));
        params.add(new BasicNameValuePair("sns_user_id", manager.getUserInfo().userId));
        params.add(new BasicNameValuePair("access_token", manager.getAccessToken().toJsonString()));
        send(PATH_LINKAGE, params, listener);
    }

    /**
     * Asks for a code with which another device takes this account over.
     */
    public void requestMigrationCode(final OnMigrationCodeListener listener) {
        post(PATH_MIGRATION_CODE, authParams(), new OnResponseListener() {
            public void onResponse(ConnectionResult result, String body) throws JSONException {
                String code = null;
                if (result.resultCode == NPConst.RESULT_OK) {
                    code = JsonUtilities.convertToJson(body).getString("code");
                }
                listener.onReceiveMigrationCode(result, code);
            }
        }, new Failure() {
            public void fail(ConnectionResult result) {
                listener.onReceiveMigrationCode(result, null);
            }
        });
    }

    /**
     * Binds this device to the account that gave the code; checkChangedFenvimexId then finds the
     * switch.
     */
    public void migrateAccount(String code, OnSendRequestListener listener) {
        List<NameValuePair> params = authParams();
        params.add(new BasicNameValuePair("code", code));
        send(PATH_MIGRATION_TAKE, params, listener);
    }

    private interface Failure {
        void fail(ConnectionResult result);
    }

    private List<NameValuePair> authParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Before any connect the token is an empty string, but post fails on the missing server
        // before anything is sent.
        params.add(new BasicNameValuePair("auth_token", mDeviceAuth != null ? mDeviceAuth.authToken : ""));
        return params;
    }

    /**
     * Shared by the methods whose listener receives only the result, so a failure reaches that
     * listener the same way a response does.
     */
    private static Failure sendFailure(final OnSendRequestListener listener) {
        return new Failure() {
            public void fail(ConnectionResult result) {
                listener.onRequestCompleted(result);
            }
        };
    }

    private void send(String path, List<NameValuePair> params, final OnSendRequestListener listener) {
        post(path, params, new OnResponseListener() {
            // body is not read: these requests report only the result.
            public void onResponse(ConnectionResult result, String body) {
                listener.onRequestCompleted(result);
            }
        }, sendFailure(listener));
    }

    /**
     * Posts the parameters to the server of the last connect (before any connect the server is
     * not reached), then hands the answer to the listener on the UI thread. An answer that cannot
     * be read goes to failure as RESULT_ERROR_RESPONSE.
     */
    private void post(final String path, final List<NameValuePair> params,
            final OnResponseListener listener, final Failure failure) {
        // Captured at call time, so a later connect to another server does not redirect a request
        // already started.
        final String serverUrl = mServerUrl;
        new Thread(new Runnable() {
            public void run() {
                final ConnectionResult result = new ConnectionResult();
                String body = null;
                try {
                    // Thrown so that calling before connect takes the network-error path:
                    // RESULT_ERROR_NETWORK with statusCode 0.
                    if (serverUrl == null) {
                        throw new IOException("not connected");
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                    // Caps each of the connect and read phases at 15 seconds; a timeout arrives as
                    // an IOException and becomes RESULT_ERROR_NETWORK.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // With output enabled, HttpURLConnection sends a POST.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(formEncode(params).getBytes("UTF-8"));
                    out.close();
                    result.statusCode = conn.getResponseCode();
                    // Any status other than 200 keeps body null and records RESULT_ERROR_RESPONSE
                    // with the status, for example 500.
                    if (result.statusCode == HttpURLConnection.HTTP_OK) {
                        body = read(conn.getInputStream());
                    } else {
                        result.resultCode = NPConst.RESULT_ERROR_RESPONSE;
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    NPLog.e("Platform", "NPConnection " + path + ": " + e);
                    result.resultCode = NPConst.RESULT_ERROR_NETWORK;
                }
                NPLog.d("Platform", "NPConnection " + path + ": " + result.resultCode + "-" + result.statusCode);
                final String answer = body;
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // The listener also gets error results, with a null body. Each
                            // listener checks resultCode before it parses anything.
                            listener.onResponse(result, answer);
                        } catch (JSONException | XmlPullParserException | IOException e) {
                            NPLog.e("Platform", "NPConnection " + path + ": bad answer", e);
                            // Overwrites the result the listener already received, so the Failure
                            // gets RESULT_ERROR_RESPONSE with the same statusCode.
                            result.resultCode = NPConst.RESULT_ERROR_RESPONSE;
                            failure.fail(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Joins URL-encoded pairs with '&'. A null value gives an empty value, so [("auth_token","a
     * b"),("code",null)] becomes "auth_token=a+b&code=".
     */
    private static String formEncode(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
            sb.append(param.getValue() != null ? URLEncoder.encode(param.getValue(), "UTF-8") : "");
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        // Reads until the stream reports its end; read returns -1 there, never 0 for this
        // non-empty buffer.
        while ((length = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, length);
        }
        in.close();
        // Decodes as UTF-8 whatever charset the response declares.
        return bytes.toString("UTF-8");
    }
}
