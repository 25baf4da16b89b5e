/*
 * Bridges the game's native code to the Facebook Android SDK for login, fetching the user's id,
 * posting feed stories and screenshots, listing friends, sending app requests and deleting this
 * app's pending requests. Each public operation checks login, posts its work to the UI thread with
 * runOnUiThread and issues an asynchronous SDK request or dialog. It then reports the outcome
 * through a Callback* method, which queues the matching native on* call on the GL thread with a
 * RESULT_* code. initialise must run first, because every operation uses the stored activity and
 * GL surface. The methods share mFriends for friend results, mReqIds to drive a chain of
 * deletions, mID for the user's id and pendingOpeningSession between login and onActivityResult.
 */
package com.fenvimex.samuraiempire.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.fenvimex.platform.JLogger;
import com.fenvimex.samuraiempire.GameActivity;
import com.fenvimex.samuraiempire.GameSurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDelegate {

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static FacebookDelegate gFacebook;
    /**
     * Used to number the result codes below during class initialization; once the four constants
     * are assigned it holds 4, and changing it afterwards does not alter them.
     */
    public static int count = 0;

    /**
     * Static initializers run in textual order from count = 0, so SUCCESS = 0, ERROR = 1,
     * REQUEST_REJECTED = 2 and CANCELED = 3. These are the numbers native code receives, so
     * reordering these lines changes what it sees.
     */
    public static final int RESULT_SUCCESS = count++;
    public static final int RESULT_ERROR = count++;
    public static final int RESULT_REQUEST_REJECTED = count++;
    public static final int RESULT_CANCELED = count++;

    /**
     * Passed to the session builder and the event logger, and compared with each app request's
     * application id in getApprequests.
     */
    private static final String APPLICATION_ID = "YOUR_FACEBOOK_APP_ID";

    private Activity mActivity;
    /**
     * True when the package manager finds the Facebook app's package during initialise.
     */
    private boolean isInstalledFacebookApp = false;
    /**
     * The session opened by login, held so onActivityResult can hand it the login activity's
     * result; it is cleared after that single hand-off.
     */
    private Session pendingOpeningSession;
    /**
     * Surface whose queueEvent delivers every result to native code; it must be set by initialise
     * before any Callback* method runs.
     */
    private GameSurfaceView mGLView = null;

    /**
     * Rebuilt from scratch by each getFriends response that carries a graph object, so results
     * never accumulate across calls.
     */
    List<FriendInfo> mFriends;
    /**
     * Ids of this app's pending requests, consumed front-first by deleteRequest until the list is
     * empty.
     */
    List<String> mReqIds;
    /**
     * Set by requestMe when the me request returns a user; otherwise it keeps its previous value.
     */
    String mID; // user's id

    public static FacebookDelegate getInstance() {
        if (gFacebook == null) {
            gFacebook = new FacebookDelegate();
        }
        return gFacebook;
    }

    /**
     * Returns true only when the session opened by login consumes the result, and false when no
     * login is pending. Either way the pending session is dropped, so a second result for the same
     * login is not forwarded.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingOpeningSession != null) {
        	JLogger.d("FacebookDelegate", pendingOpeningSession + ".onActivityResult(" + mActivity + "," + requestCode + "," + resultCode + "," + data + ")");
            if (pendingOpeningSession.onActivityResult(mActivity, requestCode, resultCode, data)) {
                pendingOpeningSession = null;
                return true;
            } else {
                pendingOpeningSession = null;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Stores the activity and GL surface that every operation uses, logs an app activation event
     * with the app id, and checks whether the Facebook app's package is installed.
     */
    public void initialise(Activity cMainContext, GameSurfaceView glView) {
        mActivity = cMainContext;
        mGLView = glView;
        AppEventsLogger.activateApp(cMainContext, APPLICATION_ID);
        PackageManager manager = mActivity.getPackageManager();
        try {
            // Check if the Facebook app is installed
            manager.getApplicationInfo("com.facebook.katana", 0);
            // getApplicationInfo throws NameNotFoundException for an absent package, so reaching
            // this line means the package exists.
            isInstalledFacebookApp = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalledFacebookApp = false;
        }
    }

    /**
     * Opens the session that the SDK's token cache holds, so a returning player is logged in.
     */
    public void openSession() {
        Session session = Session.getActiveSession();
        // Opens from the cache only when there is no usable session, so a session that is open or
        // still opening is left as it is.
        if (session == null || session.isClosed()) {
            Session.openActiveSessionFromCache(mActivity);
        }
    }

    /**
     * Closes the active session but keeps its token for the next openSession. A login in progress
     * is not the active session yet, so it still completes.
     */
    public void closeSession() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.close();
        }
    }

    /**
     * Joins friend uids with commas and no trailing separator: uids 11, 22 and 33 give "11,22,33",
     * and an empty list gives an empty string.
     */
    public String GetFriendsString() {
        if (mFriends.size() > 0) {
            StringBuffer temp = new StringBuffer();
            for (int i = 0; i < mFriends.size(); i++) {
                // The first uid gets no leading comma; each later uid is prefixed with one.
                if (temp.length() == 0) {
                    temp.append(mFriends.get(i).getUid());
                } else {
                    temp.append("," + mFriends.get(i).getUid());
                }
            }
            return temp.toString();
        }
        return "";
    }

    public FriendInfo getFriendInfo(int index) {
        // Only the upper bound is checked: an index equal to or above the size gives null.
        return (index < mFriends.size()) ? mFriends.get(index) : null;
    }

    public int getFriendInfoNum() {
        return mFriends.size();
    }

    public String GetUserID() {
        return mID;
    }

    /**
     * An already logged-in player gets an immediate success with autoLogin true, with no new
     * session and no me request. Otherwise a new session is opened on the UI thread, and success
     * is reported only after requestMe returns the user.
     */
    public void login() {
        if (isLoggedIn()) {
            CallbackOnLoginResult(true, RESULT_SUCCESS);
            return;
        } else {
            JLogger.d("NBL", "attempting to login: ");
        }
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A fresh session, not the active one, so an existing active session stays in
                    // place until this one opens; it is stored so onActivityResult can route the
                    // login result to it.
                    pendingOpeningSession = new Session.Builder(mActivity).setApplicationId(APPLICATION_ID).build();

                    String[] permissions = { "user_about_me", "publish_stream", "read_stream" };
                    Session.StatusCallback callback = new Session.StatusCallback() {

                        @Override
                        public void call(Session activeSession, SessionState state, Exception exception) {
                            // Read before the state check because the error branch looks for
                            // web-view error keys in it.
                            Bundle result = activeSession.getAuthorizationBundle();
                            if (state == SessionState.OPENED) {
                                Session oldSession = null;
                                // On success the new session becomes the active one, and any
                                // different previous session is closed after the switch, so later
                                // getActiveSession calls in other methods use this login.
                                if (Session.getActiveSession() != activeSession) {
                                    oldSession = Session.getActiveSession();
                                    Session.setActiveSession(activeSession);
                                }
                                if (oldSession != null) {
                                    oldSession.close();
                                }
                                // Login is reported to native code only after the user id has been
                                // fetched, so native code can call GetUserID once it sees success.
                                requestMe();
                            } else if (exception != null) {
                                // Cancellation maps to RESULT_CANCELED, and every other exception
                                // maps to RESULT_ERROR, whether or not the bundle holds the
                                // web-view error keys. Intermediate states without an exception
                                // report nothing.
                                if (exception instanceof FacebookOperationCanceledException) {
                                    JLogger.d("NBL", "facebook.authorize: onCancel");
                                    CallbackOnLoginResult(false, RESULT_CANCELED);
                                } else if (exception instanceof FacebookAuthorizationException && result != null
                                        && result.containsKey("com.facebook.sdk.WebViewErrorCode")
                                        && result.containsKey("com.facebook.sdk.FailingUrl")) {
                                    JLogger.d("NBL", "facebook.authorize: onError" + exception);
                                    CallbackOnLoginResult(false, RESULT_ERROR);
                                } else {
                                    JLogger.d("NBL", "facebook.authorize: onError" + exception);
                                    CallbackOnLoginResult(false, RESULT_ERROR);
                                }
                            }
                        }
                    };

                    // SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a
                    // web login dialog.
                    Session.OpenRequest request = new Session.OpenRequest(mActivity).setCallback(callback).setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
                            .setPermissions(Arrays.asList(permissions));

                    pendingOpeningSession.openForPublish(request);
                }
            });
        } catch (Exception e) {
    		// Only failures while scheduling the runnable reach this handler; anything thrown
    		// inside run happens later on the UI thread.
    		JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
            CallbackOnLoginResult(false, RESULT_ERROR);
        }
    }

    /**
     * Fetches the current user's profile for the active session and stores its id. The result goes
     * out through the login callback with autoLogin false.
     */
    public void requestMe() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.GraphUserCallback userCallback = new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                mID = user.getId();
                                CallbackOnLoginResult(false, RESULT_SUCCESS);
                            } else {
                                CallbackOnLoginResult(false, RESULT_ERROR);
                            }
                        }
                    };

                    // Uses the active session, which login's callback has just set to the newly
                    // opened one.
                    Request request = Request.newMeRequest(Session.getActiveSession(), userCallback);
                    Request.executeBatchAsync(request);
                }
            });
        } catch (Exception e) {
            JLogger.d("NBL", "fails when getting id: " + e.getMessage());
            CallbackOnLoginResult(false, RESULT_ERROR);
        }
    }

    /**
     * Clears access_token and access_expires in the activity's private preferences, then closes
     * the active session and wipes its cached token so openSession cannot restore it. Success is
     * reported on every path.
     */
    public void logout() {
        SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("access_token", null);
        editor.putLong("access_expires", 0);
        editor.commit();

        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        CallbackOnLogoutResult(RESULT_SUCCESS);
    }

    /**
     * Counts a session that is still opening, or has only a cached token loaded, as logged in, so
     * callers such as sendMessage may go ahead before the session is fully open.
     */
    public boolean isLoggedIn() {
        Session session = Session.getActiveSession();
        if (session != null) {
            switch (session.getState()) {
            case OPENED:
            case OPENING:
            case CREATED_TOKEN_LOADED:
            case OPENED_TOKEN_UPDATED:
                return true;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Posts a feed story to me/feed. Null arguments are left out of the parameters, and the result
     * arrives through CallbackOnSendMessageResult.
     */
    public void sendMessage(final String szMessage, final String szName, final String szCaption, final String szDescription, final String szLink) {
        if (!isLoggedIn()) {
            CallbackOnSendMessageResult(RESULT_ERROR);
            return;
        }

		JLogger.d("Fenvimex", "publishStream\n" + szMessage + "\n" + szName + "\n" + szCaption + "\n" + szDescription + "\n" + szLink);

        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle params = new Bundle();
                    String szPictureURL = "https://fbcdn-photos-a.akamaihd.net/photos-ak-snc7/v85006/163/YOUR_FACEBOOK_APP_ID/app_1_YOUR_FACEBOOK_APP_ID_2046097329.gif";
                    if (szMessage != null) {
                        params.putString("message", szMessage);
                    }
                    // The picture URL is a non-null constant, so this check always passes and the
                    // picture is always sent.
                    if (szPictureURL != null) {
                        params.putString("picture", szPictureURL);
                    }
                    if (szName != null) {
                        params.putString("name", szName);
                    }
                    if (szCaption != null) {
                        params.putString("caption", szCaption);
                    }
                    if (szDescription != null) {
                        params.putString("description", szDescription);
                    }
                    if (szLink != null) {
                        params.putString("link", szLink);
                    }

					JLogger.d("Fenvimex", params.toString());

                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            // Success needs a graph object whose JSON holds an id and a response
                            // with no request error; a missing id ends early with RESULT_ERROR.
                            if (response == null) {
                                CallbackOnSendMessageResult(RESULT_ERROR);
                                return;
                            }
                            GraphObject graphObject = response.getGraphObject();
                            if (graphObject == null) {
                                CallbackOnSendMessageResult(RESULT_ERROR);
                                return;
                            }
                            JSONObject res = graphObject.getInnerJSONObject();
                            try {
                                // The value is discarded; the call only checks that the created
                                // post's id is present and throws when it is absent.
                                res.getString("id");
                            } catch (JSONException e) {
                                CallbackOnSendMessageResult(RESULT_ERROR);
                                return;
                            }

                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                CallbackOnSendMessageResult(RESULT_ERROR);
                            } else {
                                CallbackOnSendMessageResult(RESULT_SUCCESS);
                            }
                        }
                    };

                    Request request = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, callback);
                    Request.executeBatchAsync(request);
                }
            });
        } catch (Exception e) {
			JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
            CallbackOnSendMessageResult(RESULT_ERROR);
        }
    }

    /**
     * Posts a 640 by 480 screenshot to me/photos, reporting through the same
     * CallbackOnSendMessageResult channel as sendMessage.
     */
    public void uploadScreenShot(final String szMessage) {
        if (!isLoggedIn()) {
            CallbackOnSendMessageResult(RESULT_ERROR);
            return;
        }

        JLogger.d("Fenvimex", "uploadScreenShot\n" + szMessage + "\n");

        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle params = new Bundle();
                    if (szMessage != null) {
                        params.putString("message", szMessage);
                    }
                    // Requires the activity passed to initialise to be a GameActivity.
                    GameActivity a = (GameActivity) mActivity;
                    Bitmap bmp = a.getScreenShot(640, 480);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 does not change the bytes.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    params.putByteArray("picture", bos.toByteArray());

                    JLogger.d("Fenvimex", params.toString());

                    Session session = Session.getActiveSession();
                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                CallbackOnSendMessageResult(RESULT_ERROR);
                                return;
                            }

                            CallbackOnSendMessageResult(RESULT_SUCCESS);
                        }
                    };
                    Request request = new Request(session, "me/photos", params, HttpMethod.POST, callback);
                    // Runs through RequestAsyncTask directly rather than executeBatchAsync; the
                    // callback still reports on the GL thread.
                    RequestAsyncTask task = new RequestAsyncTask(request);
                    task.execute();
                }
            });
        } catch (Exception e) {
			JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
            CallbackOnSendMessageResult(RESULT_ERROR);
        }
    }

    /**
     * Appends rather than replaces, so callers reset mFriends first. Every element needs both
     * fields as strings; a missing one throws JSONException and leaves the elements added before
     * it in the list.
     */
    private void AddFriends(JSONArray friends, String fieldId, String fieldName) throws JSONException {
        for (int i = 0; friends.length() > i; i++) {

            JSONObject jsonFriend = friends.getJSONObject(i);
            FriendInfo friend = new FriendInfo();

            friend.setUid(jsonFriend.getString(fieldId));
            friend.setName(jsonFriend.getString(fieldName));

            mFriends.add(friend);
        }
    }

    public void getFriends() {
        // The default asks for friends who do not use the app, with is_app_user=0.
        getFriends(false);
    }

    /**
     * Runs an FQL query for friends filtered by whether they use the app: true gives
     * is_app_user=1, false gives 0.
     */
    public void getFriends(final boolean is_app_user) {
        if (!isLoggedIn()) {
            CallbackOnGetFriendResult(RESULT_ERROR);
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Session session = Session.getActiveSession();
                    // The query is built from a boolean only, so no caller text enters it.
                    String fql = "SELECT uid, name FROM user WHERE uid IN " + "(SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user="
                            + (is_app_user ? 1 : 0);

                    Bundle params = new Bundle();
                    params.putString("q", fql);

                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            if (response == null) {
                                CallbackOnGetFriendResult(RESULT_ERROR);
                                return;
                            }
                            GraphObject graphObject = response.getGraphObject();
                            if (graphObject == null) {
                                CallbackOnGetFriendResult(RESULT_ERROR);
                                return;
                            }
                            JSONObject responseObj = graphObject.getInnerJSONObject();
                            // Reset before parsing, so a failed parse leaves an empty or partly
                            // filled list rather than the previous result.
                            mFriends = new ArrayList<FriendInfo>();
                            try {
                                JSONArray friends = responseObj.getJSONArray("data");
                                AddFriends(friends, "uid", "name");

                                CallbackOnGetFriendResult(RESULT_SUCCESS);
                            } catch (JSONException e) {
                                CallbackOnGetFriendResult(RESULT_ERROR);
                            }
                        }
                    };

                    Request request = new Request(session, "/fql", params, HttpMethod.GET, callback);
                    Request.executeBatchAsync(request);
                } catch (Exception e) {
                    JLogger.e("NBL", "getFriends fails with message: " + e.getMessage());
                    CallbackOnGetFriendResult(RESULT_ERROR);
                }

            }
        });
    }

    /**
     * Opens the requests dialog addressed to the given recipients with frictionless set to 1. A
     * cancel exception or a close without a request id gives RESULT_CANCELED; any other error
     * gives RESULT_ERROR.
     */
    public void sendRequest(final String message, final String to) {
        if (!isLoggedIn()) {
            CallbackOnSendRequestResult(RESULT_ERROR);
            return;
        }

		JLogger.d("Fenvimex", "sendRequest\n" + message + "\n" + to);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Bundle parameters = new Bundle();
                parameters.putString("message", message);
                parameters.putString("frictionless", "1");

                parameters.putString("to", to);
                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(mActivity, Session.getActiveSession(), parameters)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        JLogger.d("Fenvimex", "FacebookDelegate.sendRequest.onComplete(" + values + "," + error + ")");
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                CallbackOnSendRequestResult(RESULT_CANCELED);
                            } else {
                                CallbackOnSendRequestResult(RESULT_ERROR);
                            }
                        } else {
                            // The dialog returns a request id only when a request was actually
                            // sent.
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                CallbackOnSendRequestResult(RESULT_SUCCESS);
                            } else {
                                CallbackOnSendRequestResult(RESULT_CANCELED);
                            }
                        }

                    }

                }).build();

                requestsDialog.show();

            }
        });
    }

    /**
     * Collects the ids of this app's pending requests through getApprequests, then deleteRequest
     * removes them one at a time and reports success once the list is empty.
     */
    public void clearAllRequests() {
        getApprequests();
    }

    private void getApprequests() {
        if (!isLoggedIn()) {
            CallbackOnClearAllRequest(RESULT_ERROR);
            return;
        }

		JLogger.d("Fenvimex", "getApprequests");

        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            if (response == null) {
                                CallbackOnClearAllRequest(RESULT_ERROR);
                                return;
                            }
                            GraphObject graphObject = response.getGraphObject();
                            if (graphObject == null) {
                                CallbackOnClearAllRequest(RESULT_ERROR);
                                return;
                            }
                            JSONObject responseObj = graphObject.getInnerJSONObject();
                            try {
                                JSONArray requests = responseObj.getJSONArray("data");

                                mReqIds = new ArrayList<String>();
                                // Every element needs application, to, id and message; a missing
                                // key aborts the whole pass with RESULT_ERROR before anything is
                                // deleted.
                                for (int i = 0; requests.length() > i; i++) {

                                    JSONObject req = requests.getJSONObject(i);
                                    JSONObject application = req.getJSONObject("application");
                                    JSONObject to = req.getJSONObject("to");
                                    String id = req.getString("id");
                                    String message = req.getString("message");

									JLogger.d("Fenvimex", "application id: " + application.getString("id"));
									JLogger.d("Fenvimex", "application name: " + application.getString("name"));
									JLogger.d("Fenvimex", "to id: " + to.getString("id"));
									JLogger.d("Fenvimex", "to name: " + to.getString("name"));
									JLogger.d("Fenvimex", "id: " + id);
									JLogger.d("Fenvimex", "message: " + message);

                                    // Requests from other applications are logged but kept.
                                    if (APPLICATION_ID.equals(application.getString("id"))) {
                                        mReqIds.add(id);
                                    }
                                }

                                // Starts the deletion chain; with no matching requests it reports
                                // success at once.
                                deleteRequest();

                            } catch (JSONException e) {
                                CallbackOnClearAllRequest(RESULT_ERROR);
                            }
                        }
                    };

                    Request request = new Request(Session.getActiveSession(), "me/apprequests", new Bundle(), HttpMethod.GET, callback);
                    Request.executeBatchAsync(request);
                }
            });
        } catch (Exception e) {
			JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
            CallbackOnClearAllRequest(RESULT_ERROR);
        }
    }

    /**
     * Takes the first remaining id, and each successful delete calls back here, so requests are
     * deleted one at a time in order. With ids [a, b] it issues DELETE /a/, then /b/, then reports
     * success.
     */
    private void deleteRequest() {
        if (mReqIds.size() > 0) {
            deleteRequest(mReqIds.get(0));
        } else {
            CallbackOnClearAllRequest(RESULT_SUCCESS);
        }
    }

    /**
     * Drops reqId from mReqIds before the request is sent, so a failed delete still removes it
     * from the list while ending the chain with RESULT_ERROR.
     */
    private void deleteRequest(final String reqId) {
        if (!isLoggedIn()) {
            CallbackOnClearAllRequest(RESULT_ERROR);
            return;
        }

		JLogger.d("Fenvimex", "deleteRequest");

        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For reqId 123 the path is /123/.
                    String graphPath = "/" + reqId + "/";

                    mReqIds.remove(reqId);

                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            if (response == null) {
                                CallbackOnClearAllRequest(RESULT_ERROR);
                                return;
                            }
                            GraphObject graphObject = response.getGraphObject();
                            if (graphObject == null) {
                                CallbackOnClearAllRequest(RESULT_ERROR);
                                return;
                            }
                            JSONObject responseObj = graphObject.getInnerJSONObject();
                            if (responseObj == null) {
                                CallbackOnClearAllRequest(RESULT_ERROR);
                                return;
                            }

                            // The next delete starts only after this one has returned a graph
                            // object.
                            deleteRequest();
                        }
                    };

                    Request request = new Request(Session.getActiveSession(), graphPath, new Bundle(), HttpMethod.DELETE, callback);
                    Request.executeBatchAsync(request);
                }
            });
        } catch (Exception e) {
			JLogger.e("Crash", e.getClass().getName() + " > " + e.getMessage());
            CallbackOnClearAllRequest(RESULT_ERROR);
        }
    }

    /**
     * Each Callback* method hands its result to the GL thread with queueEvent, so the native on*
     * handler runs there whatever thread the SDK callback came from.
     */
    public void CallbackOnLoginResult(final boolean autoLogin, final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onLoginResult(autoLogin, code);
            }
        });
    }

    public void CallbackOnLogoutResult(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onLogoutResult(code);
            }
        });
    }

    public void CallbackOnGetFriendResult(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onGetFriendResult(code);
            }
        });
    }

    public void CallbackOnSendMessageResult(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onSendMessageResult(code);
            }
        });
    }

    public void CallbackOnSendRequestResult(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onSendRequestResult(code);
            }
        });
    }

    public void CallbackOnClearAllRequest(final int code) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                onClearAllRequest(code);
            }
        });
    }

    /**
     * Implemented in native code; each result handler receives one of the RESULT_* values.
     */
    public static native void onLoginResult(boolean autoLogin, int code);

    public static native void onLogoutResult(int code);

    public static native void onGetFriendResult(int code);

    public static native void onSendMessageResult(int code);

    public static native void onSendRequestResult(int code);

    public static native void onClearAllRequest(int code);

    public static native void setHandleOpenUrl(boolean bEnabled);
}
