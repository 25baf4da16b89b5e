/*
 * Signs in to Google+ through a Play Services PlusClient, loads the user's people and shares text,
 * links or a PNG image through the Google+ share intent. onStart connects silently. A failure from
 * that attempt only has its resolvable ConnectionResult stored, so a later loginImpl can start
 * that resolution instead of connecting again. Every launched activity (error resolution, share,
 * app update) registers this object as the result listener and comes back through
 * onActivityResultImpl, which switches on the request code. A share first stores its payload in
 * mShareData, so publishFeedImpl() can run again unchanged after the user updates the Google+ app.
 * mRequestId tells onConnectionFailed whether it may show UI.
 */
package com.fenvimex.platform.social.google_plus;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.GooglePlusUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.util.ExternalStrageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Google+ SNS manager
 *
 */
public class GooglePlusManager extends SocialManager
implements SocialManager.OnActivityResultListener,
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener,
PlusClient.OnPeopleLoadedListener {

    /**
     * Scopes passed to the PlusClient builder and asked for on each connect.
     */
    private static final String[] SCOPES = new String[] {
        "https://www.googleapis.com/auth/plus.login"
    };

    /**
     * Activity types the client declares it may write for the user.
     */
    private static final String[] VISIBLE_ACTIVITIES = new String[] {
        "http://schemas.google.com/AddActivity",
        "http://schemas.google.com/ReviewActivity"
    };

    /**
     * Built once by initialize; its connected state is also the login state that isLoggedIn
     * reports.
     */
    private PlusClient mPlusClient = null;
    /**
     * Last connection failure that has a resolution; null means the next loginImpl simply calls
     * connect.
     */
    private ConnectionResult mConnectionResult = null;
    /**
     * REQUEST_SILENT_AUTH while onStart's background connect runs, REQUEST_AUTH once the user
     * asked to log in; -1 until either happens.
     */
    private int mRequestId = -1;
    /**
     * Pending share payload, kept so the update dialog's result can retry the same share.
     */
    private ShareData mShareData = null;

    private static final int REQUEST_SILENT_AUTH = 0;
    private static final int REQUEST_AUTH = 1;
    /**
     * Request codes handed to startResolutionForResult and startActivityForResult;
     * onActivityResultImpl tells flows apart only by these, so they must stay distinct.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private static final int REQUEST_CODE_SHARE = 9001;
    private static final int REQUEST_CODE_UPDATE_FOR_SHARE = 9002;

    public GooglePlusManager(Activity activity) {
        super(SnsType.TYPE_GOOGLE_PLUS, activity);
        initialize(activity);
    }

    private void initialize(Activity activity) {
        mPlusClient = new PlusClient.Builder(activity, this, this)
        .setScopes(SCOPES)
        .setVisibleActivities(VISIBLE_ACTIVITIES)
        .build();
    }

    /*
     * Event handlers
     */

    public void onStart() {
        // Silent attempt: if it fails, onConnectionFailed keeps the result but shows nothing.
        if (!mPlusClient.isConnected()) {
            mRequestId = REQUEST_SILENT_AUTH;
            mPlusClient.connect();
        }
    }

    public void onStop() {
    }

    @Override
    protected void loginImpl() {
        // Marks the attempt as interactive, so a failure from the connect below starts resolution
        // UI.
        mRequestId = REQUEST_AUTH;
        if (isLoggedIn()) {
            onLoginCompleted(ResultCode.RESULT_SUCCESS);
        } else {
            // No stored failure: connect, and the outcome arrives in onConnected or
            // onConnectionFailed.
            if (mConnectionResult == null) {
                setOnActivityResultListener(this);
                mPlusClient.connect();
            } else {
                // A silent attempt already failed with a resolution, so start it directly;
                // RESULT_OK then reconnects in onActivityResultImpl.
                try {
                    setOnActivityResultListener(this);
                    mConnectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // Dropped so the next login tries a plain connect instead of the same broken
                    // resolution.
                    mConnectionResult = null;
                    onLoginCompleted(ResultCode.RESULT_FAILURE);
                }
            }
        }
    }

    @Override
    public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {
        boolean handled = true;
        switch (requestCode) {
        case REQUEST_CODE_RESOLVE_ERR:
            // The stored resolution is used up whatever the user chose.
            mConnectionResult = null;
            if (resultCode == Activity.RESULT_OK) {
                mPlusClient.connect();
            } else {
                onLoginCompleted(ResultCode.RESULT_FAILURE);
            }
            break;
        case REQUEST_CODE_SHARE:
            if (resultCode == Activity.RESULT_OK) {
                onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
            } else {
                onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
            }
            break;
        case REQUEST_CODE_UPDATE_FOR_SHARE:
            // Retries the share with the stored mShareData whatever result code the update screen
            // returned; a still-missing app shows the dialog again.
            publishFeedImpl();
            break;
        default:
            handled = false;
        }
        return handled;
    }

    @Override
    protected void logoutImpl() {
        // Logout revokes the app's access as well as disconnecting; disconnect() is the lighter
        // variant.
        revoke();
    }

    public void disconnect() {
        if (!isLoggedIn()) {
            onLogoutCompleted(ResultCode.RESULT_SUCCESS);
        } else {
            // Clears the remembered account, so the next connect does not sign in to it again
            // without asking.
            mPlusClient.clearDefaultAccount();
            mPlusClient.disconnect();
        }
    }

    public void revoke() {
        if (!isLoggedIn()) {
            onLogoutCompleted(ResultCode.RESULT_SUCCESS);
        } else {
            mPlusClient.clearDefaultAccount();
            mPlusClient.revokeAccessAndDisconnect(new PlusClient.OnAccessRevokedListener() {
                @Override
                public void onAccessRevoked(ConnectionResult status) {
                    // The revoke status is not checked; logout is reported successful in every
                    // case.
                    onLogoutCompleted(ResultCode.RESULT_SUCCESS);
                }
            });
        }
    }

    @Override
    public boolean isLoggedIn() {
        return mPlusClient.isConnected();
    }

    @Override
    public AccessToken getAccessToken() {
        // No token is exposed for Google+; callers always get null.
        return null;
    }

    @Override
    protected void requestFriendListImpl() {
        // Asks for one page only; the nextPageToken passed to onPeopleLoaded is not followed.
        mPlusClient.loadPeople(this, 0);
    }

    @Override
    public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {
        if (status.getErrorCode() == ConnectionResult.SUCCESS) {
            List<UserInfo> friendList = new LinkedList<UserInfo>();
            // Copies id and display name out of each Person, because the buffer's data is not
            // usable once it is closed.
            for (int i = 0; i < personBuffer.getCount(); i++) {
                Person person = personBuffer.get(i);
                UserInfo userInfo = new UserInfo(person.getId(), person.getDisplayName());
                friendList.add(userInfo);
            }
            personBuffer.close();
            // Replaces the previous list rather than adding to it.
            mFriendList = friendList;
            onFriendListCompleted(ResultCode.RESULT_SUCCESS);
        } else {
            onFriendListCompleted(ResultCode.RESULT_FAILURE);
        }
    }

    @Override
    protected void requestFriendListImpl(boolean isAppUser) {
        //ignore appUser parameter
        requestFriendListImpl();
    }

    @Override
    protected void publishFeedImpl(String message, String name, String iconUrl,
            String caption, String description, String link) {
        // Only message and link reach the share; name, iconUrl, caption and description are
        // dropped.
        mShareData = new ShareData(message, link, null, null);
        publishFeedImpl();
    }

    @Override
    protected void publishFeedImpl(String message) {
        mShareData = new ShareData(message, null, null, null);
        publishFeedImpl();
    }

    private void publishFeedImpl() {
        Activity activity = getActivity();
        // Checks that the Google+ app is installed and usable before building the share intent.
        int errorCode = GooglePlusUtil.checkGooglePlusApp(activity);
        if (errorCode == GooglePlusUtil.SUCCESS) {
            PlusShare.Builder builder = new PlusShare.Builder(activity, mPlusClient)
            .setType("text/plain")
            .setText(mShareData.message);

            // Optional parts are set only when present; a text-only publish sets none of them.
            if (mShareData.streamUri != null) {
                builder.setStream(mShareData.streamUri);
            }
            if (mShareData.link != null) {
                builder.setContentUrl(Uri.parse(mShareData.link));
            }
            if (mShareData.deepLinkId != null) {
                builder.setContentDeepLinkId(mShareData.deepLinkId);
            }

            Intent shareIntent = builder.getIntent();
            // Registered before launching so the share result returns to onActivityResultImpl.
            setOnActivityResultListener(this);
            activity.startActivityForResult(shareIntent, REQUEST_CODE_SHARE);
        } else if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            setOnActivityResultListener(this);
            Dialog dialog = GooglePlusUtil.getErrorDialog(errorCode, activity, REQUEST_CODE_UPDATE_FOR_SHARE);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mShareData = null;
                    onPublishFeedCompleted(ResultCode.RESULT_CANCELED);
                }
            });
            dialog.show();
        } else {
            // Unrecoverable: drops the pending payload and reports failure.
            mShareData = null;
            onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
        }
    }

    @Override
    protected void publishFeedImpl(String message, Bitmap bitmap) {
        // Encodes the bitmap as PNG and writes it to "image.png" under "tmp" through
        // ExternalStrageManager; the share then points at that file by Uri.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, /* (ignored for PNG) */ 100, baos);
        byte[] bytes = baos.toByteArray();
        File file = ExternalStrageManager.WriteFile("tmp", "image.png", bytes);
        // Write failed: reported at once, and mShareData is left as it was.
        if (file == null) {
            onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
            return;
        }

        Uri streamUri = Uri.fromFile(file);
        mShareData = new ShareData(message, null, null, streamUri);
        publishFeedImpl();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Error resolution:
        // only start the resolution when this is not a silent sign-in attempt.
        if (mRequestId != REQUEST_SILENT_AUTH) {
            // With no resolution an interactive login fails at once; a silent one reports nothing.
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    onLoginCompleted(ResultCode.RESULT_FAILURE);
                }
            } else {
                onLoginCompleted(ResultCode.RESULT_FAILURE);
            }
        }
        // Stored even after a resolution was started here; after a silent failure, this lets
        // loginImpl resolve it later. A result without a resolution is not kept, so the next
        // login connects afresh.
        mConnectionResult = result.hasResolution() ? result : null;
    }

    @Override
    public void onConnected(Bundle data) {
        // Keep the signed-in user's profile and report a successful login.
        Person person = mPlusClient.getCurrentPerson();
        mUserInfo = new UserInfo(person.getId(), person.getDisplayName());
        // Also runs after onStart's silent connect, so a login success is reported even when no
        // login was asked for.
        onLoginCompleted(ResultCode.RESULT_SUCCESS);
    }

    @Override
    public void onDisconnected() {
        // Every disconnect, including one after revoke, is reported as a successful logout.
        onLogoutCompleted(ResultCode.RESULT_SUCCESS);
    }

    /**
     *<p>Data for sharing text/image to Google+.</p>
     *
     */
    class ShareData {
        /**
         * All three calls that build ShareData pass null for deepLinkId; link and streamUri are
         * set only by the link and image publishes.
         */
        String message;
        String link;
        String deepLinkId;
        Uri streamUri;

        ShareData(String message, String link, String deepLinkId, Uri streamUri) {
            this.message = message;
            this.link = link;
            this.deepLinkId = deepLinkId;
            this.streamUri = streamUri;
        }
    }

}
