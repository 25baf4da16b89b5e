/*
 * Exercises each network's SocialManager subclass directly from Java, with a Results listener
 * collecting outcomes by job name. signIn builds the manager, starts login, completes the
 * network's sign-in through SocialTestSupport and requires success; logOut ends the session, which
 * otherwise stays for the process. The tests cover image posts on all four networks, the calls
 * Renren and Twitter answer as not implemented, Facebook's invite round trip, a Twitter callback
 * that carries a query, per-call listeners, and cancelled sign-ins. Results.code removes each
 * result it returns, so every later wait needs a fresh callback.
 */
package com.fenvimex.platform.social;

import static com.fenvimex.platform.social.SocialManager.ResultCode.RESULT_CANCELED;
import static com.fenvimex.platform.social.SocialManager.ResultCode.RESULT_NOT_IMPLEMENTED;
import static com.fenvimex.platform.social.SocialManager.ResultCode.RESULT_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.fenvimex.platform.social.SocialManager.SnsType;
import com.fenvimex.platform.social.facebook.FacebookManager;
import com.fenvimex.platform.social.renren.RenrenManager;
import com.fenvimex.platform.social.twitter.TwitterManager;
import com.fenvimex.platform.social.weibo.WeiboManager;
import com.fenvimex.stubs.server.NpSocialRoutes;
import com.fenvimex.stubs.server.StubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/** Each network's manager as Java code uses it, with a listener of its own. */
@RunWith(RobolectricTestRunner.class)
public class SocialManagersTest {
    private Activity activity;
    /**
     * JUnit builds a new instance for each test, so results never carry over between tests.
     */
    private final SocialTestSupport.Results results = new SocialTestSupport.Results();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static listeners left by earlier tests would also receive the activity results these
        // sign-ins deliver.
        SocialManager.sOnActivityResultListenerList.clear();
        SocialTestSupport.resetFacebook();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SocialManager create(SnsType type) {
        // Any type other than Facebook, Twitter or Weibo yields a Renren manager.
        SocialManager m = type == SnsType.TYPE_FACEBOOK ? new FacebookManager("fb-app", activity)
                : type == SnsType.TYPE_TWITTER ? new TwitterManager("tw-key", "tw-secret", "app://twitter", activity)
                : type == SnsType.TYPE_WEIBO ? new WeiboManager("wb-key", "wb-secret", "app://weibo", activity)
                : new RenrenManager("rr-key", "rr-secret", "rr-app", activity);
        m.setListener(results);
        return m;
    }

    private SocialManager signIn(SnsType type) throws Exception {
        SocialManager m = create(type);
        m.login();
        SocialTestSupport.signIn(type, activity);
        // code() waits for the login result and removes it, so the next sign-in must report again.
        assertEquals(RESULT_SUCCESS, results.code("login"));
        return m;
    }

    /** Ends the session, which each network's SDK keeps for the process. */
    private void logOut(SocialManager m) throws Exception {
        m.logout();
        assertEquals(RESULT_SUCCESS, results.code("logout"));
    }

    /** What a native game can't call through SocialManagerInterface: image posts, and each network's own rules. */
    @Test
    public void eachNetworkPostsAnImage() throws Exception {
        for (SnsType type : new SnsType[] { SnsType.TYPE_TWITTER, SnsType.TYPE_WEIBO, SnsType.TYPE_RENREN, SnsType.TYPE_FACEBOOK }) {
            SocialManager m = signIn(type);
            // An 8x8 bitmap gives each network a small but non-empty image to upload.
            m.publishFeed("picture", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            assertEquals(RESULT_SUCCESS, results.code("publish"));
            // Posts are joined with newlines, so the pattern needs (?s) for .* to match across
            // entries.
            String posted = String.join("\n", NpSocialRoutes.posts);
            String network = type.name().substring(5).toLowerCase();
            // The post must name this network and the signed-in user, with a byte count: [1-9]\d*
            // rejects "0 bytes" and leading zeros.
            assertTrue(posted, posted.matches("(?s).*" + network + " " + m.getUserInfo().userId + " picture \\[[1-9]\\d* bytes].*"));
            logOut(m);
        }
    }

    @Test
    public void renrenPostsOnlyWithALinkAndTwitterHasNoInvites() throws Exception {
        SocialManager renren = signIn(SnsType.TYPE_RENREN);
        renren.publishFeed("hello");
        // A Renren text post without a link reports not implemented rather than failing.
        assertEquals(RESULT_NOT_IMPLEMENTED, results.code("publish"));
        SocialManager twitter = signIn(SnsType.TYPE_TWITTER);
        twitter.inviteUser("join", "1");
        assertEquals(RESULT_NOT_IMPLEMENTED, results.code("invite"));
        logOut(renren);
        logOut(twitter);
    }

    @Test
    public void facebookInvitesAreSentListedAndRemoved() throws Exception {
        // A second account is created and its numeric id read through the Graph API, to serve as
        // the invited friend.
        String friendToken = SocialTestSupport.facebookToken("friend@example.com", "fb-app");
        String friend = SocialTestSupport.graph("me", friendToken).getString("id");
        SocialManager m = signIn(SnsType.TYPE_FACEBOOK);
        m.inviteUser("join us", friend);
        // Submits the dialog's form with no fields; the redirect goes back to the dialog and
        // completes the invite.
        SocialTestSupport.answerDialogPage("");
        Object[] invite = results.await("invite");
        assertEquals(RESULT_SUCCESS, invite[0]);
        assertTrue(((SocialManager.InviteInfo) invite[1]).id.matches("\\d+"));

        // The friend now sends a request to the signed-in user, so that user's list holds exactly
        // one invite.
        SocialTestSupport.facebookInvite(friendToken, "fb-app", m.getUserInfo().userId);
        m.requestInviteList();
        Object[] invites = results.await("invites");
        assertEquals(RESULT_SUCCESS, invites[0]);
        List<?> list = (List<?>) invites[1];
        assertEquals(1, list.size());
        m.removeInvite(((SocialManager.InviteInfo) list.get(0)).id);
        assertEquals(RESULT_SUCCESS, results.code("remove"));
        m.requestInviteList();
        // After removal the same query returns an empty list.
        assertEquals(0, ((List<?>) results.await("invites")[1]).size());
        logOut(m);
    }

    @Test
    public void twitterSignsInWithACallbackThatHasAQuery() throws Exception {
        // The callback URL carries a query string, which sign-in must still match when the
        // redirect comes back.
        SocialManager m = new TwitterManager("tw-key", "tw-secret", "app://twitter?signin", activity);
        m.setListener(results);
        m.login();
        SocialTestSupport.signIn(SnsType.TYPE_TWITTER, activity);
        assertEquals(RESULT_SUCCESS, results.code("login"));
        logOut(m);
    }

    /** With listeners per call only (the dashboard's way), two posts finish before the first result is handed over. */
    @Test
    public void twoPostsWithListenersPerCallOnly() throws Exception {
        SocialManager m = new WeiboManager("wb-key", "wb-secret", "app://weibo", activity);
        // No manager-wide listener is set; each call carries its own.
        m.login(results::onLoginCompleted);
        SocialTestSupport.signIn(SnsType.TYPE_WEIBO, activity);
        assertEquals(RESULT_SUCCESS, results.code("login"));
        m.publishFeed("one", results::onPublishFeedCompleted);
        m.publishFeed("two", results::onPublishFeedCompleted);
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        while (queue.internalGetSize() < 2) Thread.sleep(20);
        assertEquals(RESULT_SUCCESS, results.code("publish"));
        // No listener is passed, so nothing waits for this logout.
        m.logout();
    }

    @Test
    public void cancelledSignInsReportCanceled() throws Exception {
        for (SnsType type : new SnsType[] { SnsType.TYPE_TWITTER, SnsType.TYPE_WEIBO, SnsType.TYPE_RENREN, SnsType.TYPE_FACEBOOK }) {
            SocialManager m = create(type);
            m.login();
            // Each network is cancelled the way its sign-in is shown: Twitter's dialog by the back
            // key, Weibo's dialog by cancel(), and the activity-based sign-ins by a canceled
            // activity result under the request code of the activity they started.
            if (type == SnsType.TYPE_TWITTER) {
                SocialTestSupport.dialogPage();
                ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (type == SnsType.TYPE_WEIBO) {
                SocialTestSupport.dialogPage();
                ShadowDialog.getLatestDialog().cancel();
            } else {
                SocialManager.onActivityResult(SocialTestSupport.started(activity).requestCode, Activity.RESULT_CANCELED, null);
            }
            // The type name is the assertion message, so a failure shows which network did not
            // report the cancel.
            assertEquals(type.toString(), RESULT_CANCELED, results.code("login"));
            assertFalse(m.isLoggedIn());
        }
    }
}
