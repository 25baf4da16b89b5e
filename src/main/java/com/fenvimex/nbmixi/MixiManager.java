/*
 * Signs a user in to the Mixi platform with an OAuth authorization code and then calls its REST
 * endpoints for the profile, friend list and status posts. CreateInstance keeps one manager per
 * app key, and the constructor builds a progress dialog and a Handler on the UI thread. Login runs
 * as login, then authorize on the UI thread, then a worker thread that gets the authorization URL
 * and posts it to the Handler, which opens MixiDialog. Its onComplete feeds processToken, whose
 * worker trades the code for a token and posts the result back. m_cAccessToken is shared by these
 * threads, and MixiSession keeps the token in SharedPreferences.
 */
package com.fenvimex.nbmixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.data.NBJSONUtil;
import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixiManager
{

    /**
     * Handler messages carry STEP_SUCCESS or STEP_ERROR as what, and STEP_START_LOGIN or
     * STEP_LOGIN_SUCCESS as arg1 to tell which stage finished.
     */
    public enum Step
    {
        STEP_SUCCESS, STEP_ERROR, STEP_START_LOGIN, STEP_LOGIN_SUCCESS;
    }

    private static final String LOG_TAG = "Platform";
    private ProgressDialog m_cProgressDlg;
    private Handler m_cHandler;
    /**
     * Null means logged out; it is loaded from the session in initialize, set by processToken and
     * cleared by logout, including the logout that a 401 from requestUserInfo triggers.
     */
    private Token m_cAccessToken;
    private String m_szAppKey;
    private String m_szAppSecret;
    private String m_szAppCallback;
    private OAuthService m_cService;
    private MixiSession m_cSession;
    private MixiEventListener m_pListener;
    /**
     * One manager per app key; a second CreateInstance with the same key returns the cached
     * object.
     */
    private static Hashtable<String, MixiManager> s_cMixiManagers;
    /**
     * Passed to ServiceBuilder.scope, so it decides which permissions the authorization URL asks
     * for.
     */
    private String m_Scope = "r_profile r_voice w_voice";
    private static final String ACCESS_TOKEN_URL = "https://secure.mixi-platform.com/2/token";


    public String getAppKey() {
        return m_szAppKey;
    }

    public String getAppSecret() {
        return m_szAppSecret;
    }

    public String getAppCallback() {
        return m_szAppCallback;
    }

    /**
     * Needs a current Activity. The dialog and Handler are assigned only when the posted runnable
     * runs on the UI thread, so authorize and processToken rely on that runnable having run first.
     */
    private MixiManager()
    {
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_cProgressDlg = new ProgressDialog(MixiManager.GetContext());
                m_cProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Created on the UI thread without a Looper argument, so it binds to the main
                // looper and handleMessage can touch views.
                m_cHandler = new Handler() {

                    public void handleMessage(Message msg) {
                        // Dismiss the progress dialog now we're done
                        m_cProgressDlg.dismiss();
                        // Either stage can fail with STEP_ERROR, and both report the same
                        // onMixiLoginError without checking arg1.
                        if (msg.what == Step.STEP_ERROR.ordinal()) {
                            JLogger.d(LOG_TAG, "Error getting auth url or access token");
                            if (m_pListener != null) {
                                m_pListener.onMixiLoginError();
                            }
                        }

                        else {
                            // Any successful message whose arg1 is not STEP_START_LOGIN is treated
                            // as a finished token exchange.
                            if (msg.arg1 == Step.STEP_START_LOGIN.ordinal()) {
                                String szUrl = (String) msg.obj;
                                showLoginDialog(szUrl);
                            } else {
                                JLogger.d(LOG_TAG, "Login successful");
                                // The request goes to the network, so it runs off the UI thread.
                                new Thread()
                                {

                                    public void run() {
                                        // processToken has already fetched user info on its
                                        // worker; this fetches it once more on a separate thread.
                                        requestUserInfo();
                                    }
                                }
                                .start();
                                // The listener is called at once with the token, without waiting
                                // for the user-info thread started above.
                                if (m_pListener != null)
                                    m_pListener.onMixiLoginSuccess(m_cAccessToken);
                            }
                        }
                    }

                };
            }
        });
    }


    /**
     * Replaces the map, so any manager cached before is no longer returned by CreateInstance.
     */
    public static void Initialize() {
        s_cMixiManagers = new Hashtable<String, MixiManager>();
    }

    /**
     * Returns null when there is no current context. For a key already cached, the given secret
     * and scheme are ignored and only a non-null listener replaces the old one. Example: two calls
     * with key "k1" return the same manager, and the second call's listener becomes the one
     * notified.
     */
    public static MixiManager CreateInstance(MixiEventListener pListener, String szAppKey, String szSecret, String szUrlScheme) {
        MixiManager pManager;

        if (GetContext() == null) {
            JLogger.e(LOG_TAG, "GetContext() == null");
            pManager = null;
        } else {
            if (s_cMixiManagers == null) {
                Initialize();
            }

            pManager = s_cMixiManagers.get(szAppKey);
            if (pManager == null) {
                pManager = new MixiManager();
                pManager.initialize(szAppKey, szSecret, szUrlScheme);
                s_cMixiManagers.put(szAppKey, pManager);
            }
            if (pListener != null) {
                pManager.setEventListener(pListener);
            }
        }
        return pManager;
    }

    /**
     * May be null when NBContextManager has no current activity; the constructor and login call
     * methods on it directly.
     */
    public static Activity GetActivity() {
        return NBContextManager.getInstance().getCurrentActivity();
    }

    public static Context GetContext() {
        return NBContextManager.getInstance().getCurrentContext();
    }

    /**
     * The session is keyed by the app key, so a token saved earlier is reloaded here and
     * isLoggedIn can be true before any login. The background requestUserInfo then fills the
     * in-memory user info, or logs out on a 401.
     */
    private void initialize(String szAppKey, String szSecret, String szUrlScheme) {
        m_szAppKey = szAppKey;
        m_szAppSecret = szSecret;
        m_szAppCallback = szUrlScheme;
        m_cSession = new MixiSession(MixiManager.GetContext(), szAppKey);
        m_cAccessToken = m_cSession.LoadAccessToken();
        // The URL scheme doubles as the OAuth callback, which is later sent as redirect_uri in
        // getAccessToken.
        m_cService = new ServiceBuilder().provider(MixiApi.class).apiKey(szAppKey)
                .apiSecret(szSecret).callback(szUrlScheme).scope(m_Scope).build();
        new Thread()
        {

            public void run() {
                requestUserInfo();
            }
        }
        .start();

    }

    public String getAuthorizationUrl(Token requestToken) {
        return m_cService.getAuthorizationUrl(requestToken);
    }

    public void setEventListener(MixiEventListener pListener) {
        m_pListener = pListener;
    }

    /**
     * authorize shows a dialog, so it is posted to the UI thread; exceptions inside it are only
     * logged, and the listener is not told.
     */
    public void login() {
        try {
            GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        authorize(m_pListener);
                    } catch (Exception ex) {
                        JLogger.e("Mixi", "MixiException during login", ex);
                    }
                }
            });
        } catch (Exception ex) {
            JLogger.e("Crash", ex.getClass().getName() + " > " + ex.getMessage());
        }
    }

    /**
     * Shows the progress dialog, then gets the authorization URL on a worker thread because scribe
     * may go to the network. The result always goes back through m_cHandler with arg1
     * STEP_START_LOGIN, and obj is the URL, or "" on failure.
     */
    public void authorize(MixiEventListener pListener)
    {
        if(GetContext() == null)
        {
            JLogger.e("Platform","Invalid context when authorizing twitter");
        } else {
            m_cProgressDlg.setMessage("Initializing ...");
            m_cProgressDlg.show();
            try{
                new Thread(){
                    public void run() {
                        String authUrl = "";
                        Step what = Step.STEP_ERROR;
                        try {
                            // A null request token is passed because this flow hands back a code
                            // in the callback URL instead of trading a request token.
                            authUrl = m_cService.getAuthorizationUrl(null);
                            what = Step.STEP_SUCCESS;
                            JLogger.d(LOG_TAG, "AuthorizationUrl " + authUrl);
                        } catch (Exception ex){
                            // Error Handling
                            JLogger.d(LOG_TAG, "Failed to get request token: " + ex);
                            ex.printStackTrace();
                        }
                        m_cHandler.sendMessage(m_cHandler.obtainMessage(what.ordinal(), Step.STEP_START_LOGIN.ordinal(), 0, authUrl));
                    }
                }.start();
            } catch (Exception ex){
                // Error Handling
                JLogger.e("Crash", ex.getClass().getName() + " > " + ex.getMessage());
            }
        }
    }

    /**
     * Called from MixiDialog's onComplete with the callback URL. The code is parsed on the calling
     * thread, and the network exchange runs on a worker that always ends by posting
     * STEP_LOGIN_SUCCESS as arg1 to the Handler.
     */
    public void processToken(String callbackUrl)
    {
        m_cProgressDlg.setMessage("Finalizing ...");
        m_cProgressDlg.show();

        final String szPin = getVerifier(callbackUrl);

        try{
            new Thread(){
                public void run() {
                    Step what = Step.STEP_ERROR;
                    try {
                        JLogger.d(LOG_TAG, "onResume szPin:" + szPin );
                        Verifier verifier = new Verifier(szPin);
                        JLogger.d(LOG_TAG, "Trading the Request Token for an Access Token...");
                        // The token must be set before requestUserInfo, which reads
                        // m_cAccessToken. If user info returns 401, logout nulls it,
                        // SaveAccessToken then throws, and the message reports STEP_ERROR.
                        m_cAccessToken = getAccessToken(verifier);
                        JLogger.d(LOG_TAG, "Got the Access Token!");
                        // We now have the Access Token,  meaning we have credentials to access the user's details.
                        // save access token to session
                        requestUserInfo();
                        // Persisted only after the exchange succeeded, so a failed exchange leaves
                        // the old saved token in place.
                        m_cSession.SaveAccessToken(m_cAccessToken);
                        what = Step.STEP_SUCCESS;
                    } catch (Exception ex) {
                        JLogger.d(LOG_TAG, "Error getting access token");
                        ex.printStackTrace();
                    }

                    JLogger.d(LOG_TAG, "sending message to main thread");
                    // Send a message back to our handler on the UI thread.
                    m_cHandler.sendMessage(m_cHandler.obtainMessage(what.ordinal(),
                            Step.STEP_LOGIN_SUCCESS.ordinal(), 0));
                }
            }.start();
        } catch (Exception ex) {
            // Error Handling
            JLogger.e("Crash", ex.getClass().getName() + " > " + ex.getMessage());
        }
    }

    /**
     * Sends an authorization_code grant as a POST whose parameters all go in the query string. The
     * status code is only logged, so an error body without access_token fails in
     * extractAccessToken with an OAuthException.
     */
    private Token getAccessToken(Verifier verifier)
    {
        JLogger.d(LOG_TAG, "Verifier:" + verifier.getValue());
        OAuthRequest request = new OAuthRequest(Verb.POST, ACCESS_TOKEN_URL);
        request.addQuerystringParameter("grant_type", "authorization_code");
        request.addQuerystringParameter("client_id", m_szAppKey);
        request.addQuerystringParameter("client_secret", m_szAppSecret);
        request.addQuerystringParameter("code", verifier.getValue());
        request.addQuerystringParameter("redirect_uri", m_szAppCallback);
        Response response = request.send();
        JLogger.d(LOG_TAG, "Response Code:" + response.getCode());

        return extractAccessToken(response.getBody());
    }

    private String getVerifier(String callbackUrl)
    {
        JLogger.e(LOG_TAG,"callbackUrl:"+callbackUrl);
        Uri uri = Uri.parse(callbackUrl);
        JLogger.d("MixiManager","parsed uri:"+uri.toString());

        return uri.getQueryParameter("code");

    }



    /**
     * A body without "access_token" throws OAuthException, so no token is kept or saved. The app
     * secret and the raw response go into the Token's secret and raw fields.
     */
    public Token extractAccessToken(String response) {

        String szSecret = "";
        try {
            JSONObject json = NBJSONUtil.convertToJson(response);
            // getString throws JSONException when the key is missing, which becomes the
            // OAuthException below.
            szSecret = json.getString("access_token");
        } catch (JSONException e) {
            throw new OAuthException("No access_token in the response: " + response, e);
        }

        return new Token(szSecret, m_szAppSecret, response);
    }

    // Create a new Dialog with the authorisation url from above
    private void showLoginDialog(String url) {
        final MixiDialog.MixiDialogListener listener = new MixiDialog.MixiDialogListener() {
            public void onComplete(String value) {
                JLogger.d("MixiManager","showLoginDialog complete: " + value);
                processToken(value);
            }

            public void onError(String value) {
                JLogger.e(LOG_TAG, "MixiManager.showLoginDialog ERROR: " + value);
                if (m_pListener != null) {
                    m_pListener.onMixiLoginError();
                }
            }
        };

        new MixiDialog(this, url, listener).show();
    }

    /**
     * Only checks that a token is held; a token the server no longer accepts still counts until a
     * 401 clears or replaces it.
     */
    public boolean isLoggedIn() {

        return m_cAccessToken != null;
    }

    /**
     * Clears the saved token plus the in-memory user info and friend ids; the manager itself stays
     * cached in s_cMixiManagers.
     */
    public void logout() {
        // Clear the access Token from shared preferences;
        m_cSession.clear();
        m_cAccessToken = null;
    }

    /**
     * Returns quietly when there is no token. Otherwise the post runs on a new thread, and the
     * outcome reaches the listener only when one is set.
     */
    public void publishPost(final String szMessage) {


        if (isLoggedIn() == false) {
            JLogger.d(LOG_TAG, "Mixi.login must be called and completed first!");
            return;
        }
        try {

            new Thread(new Runnable()
            {
                public void run()
                {
                    JLogger.d(LOG_TAG, "now we're going to send an update:" + szMessage);
                    try {

                        // The token rides in the URL query as oauth_token, and the status text is
                        // added as a query parameter.
                        String requestAPI = String.format("https://api.mixi-platform.com/2/voice/statuses?oauth_token=%s",
                                m_cAccessToken.getToken());
                        OAuthRequest request = new OAuthRequest(Verb.POST, requestAPI);
                        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                        request.addQuerystringParameter("status", szMessage);
                        try {
                            Response response = request.send();
                            JLogger.d(LOG_TAG, "Got it! Lets see what we found...");
                            JLogger.d(LOG_TAG, "Code:" + response.getCode() + " header:" + response.getHeaders());
                            JLogger.d(LOG_TAG,"Response: " + response.getBody());
                            if (m_pListener != null) 	{
                                if(response.getCode() == 200) {
                                    m_pListener.onMixiPublishUpdateSuccess();
                                } else if(response.getCode() ==  401) {
                                    // A 401 starts a new login instead of reporting a publish
                                    // error, and the message is not resent afterwards.
                                    login();
                                } else {
                                    m_pListener.onMixiPublishUpdateError();
                                }
                            }
                        } catch (RuntimeException e) {
                            // scribe wraps connection failures in RuntimeException, so only send
                            // failures land here; other exceptions reach the outer catch and are
                            // just logged.
                            JLogger.d(LOG_TAG, "Mixi Connection Cann't be created!");
                            if (m_pListener != null) 	m_pListener.onMixiPublishUpdateError();
                        }
                    } catch (Exception e) {
                        JLogger.e(LOG_TAG, " Unexpected exception: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Error Handling
            JLogger.e("Crash", ex.getClass().getName() + " > " + ex.getMessage());
            if (m_pListener != null) {
                m_pListener.onMixiPublishUpdateError();
            }
        }
    }

    /**
     * Runs on the caller's thread and does nothing without a token or a connection. On 200 the
     * "entry" object is kept in memory only. On 401 the session is logged out.
     */
    public void requestUserInfo() {
        if(m_cAccessToken != null) {
            String requestAPI = String.format("https://api.mixi-platform.com/2/people/@me/@self?oauth_token=%s",
                    m_cAccessToken.getToken());
            OAuthRequest request = new OAuthRequest(Verb.GET, requestAPI);
            Response response;
            try {
                response = request.send();
            } catch (RuntimeException e) {
                JLogger.d(LOG_TAG, "Mixi Connection Cann't be created!");
                return;
            }
            JLogger.d(LOG_TAG, "MixiManager.getUserId: from https://api.mixi-platform.com/2/" +
                    "people/@me/@self?oauth_token=%s");
            JLogger.d(LOG_TAG, "Response Code:" + response.getCode());
            if(response.getCode() == 200) {
                try {
                    JSONObject json = NBJSONUtil.convertToJson(response.getBody());
                    JSONObject userInfo = json.getJSONObject("entry");
                    m_cSession.SaveUserInfo(userInfo);	
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(response.getCode() == 401) {
                logout();
            }
        }
    }

    /**
     * Needs both a session and a token. The Runnable is run directly on the caller's thread, not
     * on a new one, so the caller must keep the network calls off the UI thread.
     */
    public void requestFriendIds() {
        JLogger.d(LOG_TAG, "MixiManager.requestFriendIds");
        if(m_cSession == null || m_cAccessToken == null) {
            JLogger.e("MixiManager", "m_cSession == null, you need login to mixi");
            return;
        }

        Runnable run = new Runnable() {

            @Override
            public void run() {
                String requestAPI = String.
                        format("https://api.mixi-platform.com/2/people/@me/@friends?oauth_token=%s",
                                m_cAccessToken.getToken());
                StringBuffer friendIds = new StringBuffer();
                OAuthRequest request = new OAuthRequest(Verb.GET, requestAPI);
                Response response;
                try {
                    response = request.send();
                } catch (RuntimeException e) {
                    JLogger.d(LOG_TAG, "Mixi Connection Cann't be created!");
                    if(m_pListener != null) {
                        m_pListener.onMixiRequestFriendError();
                    }
                    return;
                }
                JLogger.d(LOG_TAG, "Response Code:" + response.getCode());
                JLogger.d(LOG_TAG, "Response Body:" + response.getBody());
                if(response.getCode() == 200) {
                    try {
                        JSONObject json = NBJSONUtil.convertToJson(response.getBody());
                        // totalResults counts every friend, while startIndex and entry describe
                        // only the page returned.
                        int totalResult = json.getInt("totalResults");
                        int nStartIndex = json.getInt("startIndex");	
                        JSONArray resultArray = json.getJSONArray("entry");
                        // Entries run from startIndex up to totalResults. A page holds part of them,
                        // so where it ends the next page is asked for from that index.
                        for(int i = nStartIndex; i < totalResult; i++) {
                            // Example: totalResults 5, startIndex 0 and 3 entries. Indexes 0 to 2
                            // read the first page, and at i = 3 the check 3 - 0 == 3 fetches
                            // startIndex=3, so friends 3 and 4 come from entries 0 and 1 of the
                            // new page.
                            if(i - nStartIndex == resultArray.length()) {
                                // This page request has no connection handling of its own, so any
                                // failure falls to the catch below and reports
                                // onMixiRequestFriendError.
                                json = NBJSONUtil.convertToJson(new OAuthRequest(Verb.GET, requestAPI + "&startIndex=" + i).send().getBody());
                                nStartIndex = json.getInt("startIndex");
                                resultArray = json.getJSONArray("entry");
                            }
                            JSONObject friend = resultArray.getJSONObject(i - nStartIndex);
                            JLogger.d(LOG_TAG, "mixi friend:"+friend.toString());
                            String szID = friend.getString("id");
                            // Comma-separated list of friend ids
                            if ( friendIds.length() == 0){
                                friendIds.append(szID);
                            }
                            else {
                                friendIds.append("," + szID);
                            }

                        }
                        // The list goes into the session's memory only, so getFriendIds sees it
                        // until logout or process death.
                        m_cSession.SaveFriendIds(friendIds.toString());
                        if(m_pListener != null) {
                            m_pListener.onMixiRequestFriendSuccess();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(m_pListener != null) {
                            m_pListener.onMixiRequestFriendError();
                        }
                    }

                } else if(response.getCode() == 401) {
                    // As in publishPost, a 401 restarts login and calls no friend callback.
                    login();
                } else {
                    if(m_pListener != null) {
                        m_pListener.onMixiRequestFriendError();
                    }
                }
            }

        };
        run.run();
    }

    /**
     * "no_id" is returned without a session or for an empty saved list. Before requestFriendIds
     * has succeeded the session holds null, and that null is returned as is.
     */
    public String getFriendIds(){
        String szFriendId = "no_id"; 
        if(m_cSession == null) {
            return szFriendId;
        }		
        szFriendId = m_cSession.LoadFriendIds();
        if("".equals(szFriendId)) szFriendId = "no_id";		
        return  szFriendId;
    }

    public String getUserId() {
        String szUserId = "";
        // "no_session" until the user info is loaded. A missing "id" gives "".
        if(m_cSession == null || m_cSession.LoadUserInfo() == null) {
            JLogger.e("MixiManager", " m_cSession == null, you need login to mixi");
            return "no_session";
        }
        JSONObject jsonUserInfo = m_cSession.LoadUserInfo();
        try {
            // The user info is the "entry" object saved by requestUserInfo, so the id is read from
            // that object.
            szUserId = jsonUserInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szUserId;
    }

    public String getUserName() {
        String szUserName = "";
        // Same rules as getUserId: missing "name" gives "", and unloaded user info gives
        // "no_session".
        if(m_cSession == null || m_cSession.LoadUserInfo() == null) {
            JLogger.e("TwitterManager", "m_UserInfo == null, you need login to twitter");
            return "no_session";
        }
        JSONObject jsonUserInfo = m_cSession.LoadUserInfo();
        try {
            // Read from the same saved "entry" object that getUserId reads.
            szUserName = jsonUserInfo.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szUserName;
    }
}
