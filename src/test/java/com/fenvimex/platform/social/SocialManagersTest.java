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
import android.view.KeyEvent;

import com.fenvimex.platform.social.SocialManager.SnsType;
import com.fenvimex.platform.social.SocialManager.UserInfo;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Each network's manager as Java code uses it, with a listener of its own. */
@RunWith(RobolectricTestRunner.class)
public class SocialManagersTest {
    private Activity activity;
    private final SocialTestSupport.Results results = new SocialTestSupport.Results();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SocialManager.sOnActivityResultListenerList.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SocialManager create(SnsType type) {
        SocialManager m = type == SnsType.TYPE_FACEBOOK ? new FacebookManager("fb-app", activity)
                : type == SnsType.TYPE_TWITTER ? new TwitterManager("tw-key", "tw-secret", "app://twitter", activity)
                : type == SnsType.TYPE_WEIBO ? new WeiboManager("wb-key", "wb-secret", "app://weibo", activity)
                : new RenrenManager("rr-key", "rr-secret", "rr-app", activity);
        m.setListener(results);
        return m;
    }

    /** Signs in, lists friends, posts a text and an image; each reaches the network's stand-in. */
    private SocialManager signInListAndPost(SnsType type, String network) throws Exception {
        SocialManager m = create(type);
        m.login();
        SocialTestSupport.signIn(type, activity);
        Object[] login = results.await("login");
        assertEquals(RESULT_SUCCESS, login[0]);
        UserInfo user = (UserInfo) login[1];
        assertTrue(user.userId + " " + user.name, user.userId.matches("\\d+") && !user.name.isEmpty());
        assertTrue(m.isLoggedIn());

        m.requestFriendList();
        Object[] friends = results.await("friends");
        assertEquals(RESULT_SUCCESS, friends[0]);
        assertEquals(3, ((List<?>) friends[1]).size());

        if (type == SnsType.TYPE_RENREN) {
            m.publishFeed("hello");
            assertEquals(RESULT_NOT_IMPLEMENTED, results.code("publish"));
            m.publishFeed("hello", "name", "http://example.com/i.png", "caption", "desc", "http://example.com/");
        } else {
            m.publishFeed("hello");
        }
        assertEquals(RESULT_SUCCESS, results.code("publish"));
        m.publishFeed("picture", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertEquals(RESULT_SUCCESS, results.code("publish"));
        String posted = String.join("\n", NpSocialRoutes.posts);
        assertTrue(posted, posted.contains(network + " " + user.userId + " hello"));
        assertTrue(posted, posted.matches("(?s).*" + network + " " + user.userId + " picture \\[[1-9]\\d* bytes].*"));
        return m;
    }

    private void logOut(SocialManager m) throws Exception {
        m.logout();
        assertEquals(RESULT_SUCCESS, results.code("logout"));
        assertFalse(m.isLoggedIn());
    }

    @Test
    public void twitterJobsReachTheServiceAndInvitesAreNotImplemented() throws Exception {
        SocialManager m = signInListAndPost(SnsType.TYPE_TWITTER, "twitter");
        m.inviteUser("join", "1");
        assertEquals(RESULT_NOT_IMPLEMENTED, results.code("invite"));
        logOut(m);
    }

    @Test
    public void weiboJobsReachTheService() throws Exception {
        logOut(signInListAndPost(SnsType.TYPE_WEIBO, "weibo"));
    }

    @Test
    public void renrenJobsReachTheService() throws Exception {
        logOut(signInListAndPost(SnsType.TYPE_RENREN, "renren"));
    }

    @Test
    public void facebookJobsReachTheServiceAndInvitesAreSentListedAndRemoved() throws Exception {
        SocialManager m = signInListAndPost(SnsType.TYPE_FACEBOOK, "facebook");
        m.inviteUser("join us", "1234567890");
        SocialTestSupport.finishDialogPage();
        Object[] invite = results.await("invite");
        assertEquals(RESULT_SUCCESS, invite[0]);
        assertTrue(((SocialManager.InviteInfo) invite[1]).id.matches("\\d+"));

        m.requestInviteList();
        Object[] invites = results.await("invites");
        assertEquals(RESULT_SUCCESS, invites[0]);
        List<?> list = (List<?>) invites[1];
        assertFalse(list.isEmpty());
        m.removeInvite(((SocialManager.InviteInfo) list.get(0)).id);
        assertEquals(RESULT_SUCCESS, results.code("remove"));
        m.requestInviteList();
        assertEquals(list.size() - 1, ((List<?>) results.await("invites")[1]).size());
        logOut(m);
    }

    @Test
    public void cancelledSignInsReportCanceled() throws Exception {
        for (SnsType type : new SnsType[] { SnsType.TYPE_TWITTER, SnsType.TYPE_WEIBO, SnsType.TYPE_RENREN, SnsType.TYPE_FACEBOOK }) {
            SocialManager m = create(type);
            m.login();
            if (type == SnsType.TYPE_TWITTER) {
                SocialTestSupport.dialogPage();
                ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (type == SnsType.TYPE_WEIBO) {
                SocialTestSupport.dialogPage();
                ShadowDialog.getLatestDialog().cancel();
            } else {
                SocialManager.onActivityResult(SocialTestSupport.started(activity).requestCode, Activity.RESULT_CANCELED, null);
            }
            assertEquals(type.toString(), RESULT_CANCELED, results.code("login"));
            assertFalse(m.isLoggedIn());
        }
    }
}
