/*
 * Runs the game under Robolectric and drives its Twitter, Weibo and mixi managers through login,
 * posting, friend listing, restart and logout, plus the denial, cancel and refused-post paths.
 * Each login opens a dialog whose WebView is handed a redirect URL, just as a browser would hand
 * it one. Results are checked in three places: the lines Engine recorded, the posts NpSocialRoutes
 * noted, and the SharedPreferences the managers write. Engine's call list is static and shared by
 * every test, so setUp clears it and the error tests clear it again between steps. Calls that
 * block on the network run on a worker thread while the main looper is idled.
 */
package com.fenvimex.samuraiempire.social;

import static com.fenvimex.platform.social.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.fenvimex.nbmixi.MixiManager;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.social.SocialTestSupport;
import com.fenvimex.samuraiempire.GameActivity;
import com.fenvimex.platform.libs.nbweibo.WeiboManager;
import com.fenvimex.samuraiempire.social.nbtwitter.TwitterManager;
import com.fenvimex.stubs.engine.Engine;
import com.fenvimex.stubs.server.NpSocialRoutes;
import com.fenvimex.stubs.server.StubServer;
import com.weibo.net.Weibo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SocialDelegatesTest {

    /**
     * The activity whose preferences prefs() reads; each startGame replaces it, so later checks
     * look at the restarted game.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Engine keeps its calls in a static list, so without this a test could pass on a result
        // an earlier test produced.
        Engine.clear();
        activity = startGame();
    }

    @Test
    public void twitterLogsInPostsReadsFriendsAndLogsOut() throws Exception {
        TwitterManager twitter = twitter();
        twitter.login();
        // With null, the page's own answer is followed, which is the success path; the engine then
        // gets 0, whereas a denial gives 1.
        completeAuthorize(null);
        awaitEngine("TwitterDelegate.onLoginResult(0)");
        assertNotNull(prefs(TwitterDelegate.CONSUMER_KEY).getString("accessKey", null));
        // The name arrives asynchronously after login; until then the manager answers
        // "no_session".
        await(() -> !twitter.getUserName().equals("no_session"));
        String userId = twitter.getUserId();
        assertTrue(twitter.getUserName().endsWith(userId));

        twitter.publishPost("Castle taken");
        awaitEngine("TwitterDelegate.onSendMessageResult(0, 0)");
        // Posts are noted as "<network> <user id> <text>".
        assertTrue(NpSocialRoutes.posts.contains("twitter " + userId + " Castle taken"));

        // Two pages of ids; the call blocks on the network, so it runs off the main thread.
        offMainThread(() -> twitter.requestFriendIds(userId, -1));
        awaitEngine("TwitterDelegate.onGetFriendResult(0)");
        long id = Long.parseLong(userId);
        // Both pages must be joined into one comma list, each id being the user id times ten plus
        // 1 to 3; for a user id of 12 that gives "121,122,123".
        assertEquals((id * 10 + 1) + "," + (id * 10 + 2) + "," + (id * 10 + 3), twitter.getFriendIds());

        // The next start restores the saved login and the user.
        activity = startGame();
        // startGame released the context and re-initialized the managers, so being logged in here
        // shows the login was read back from the saved preferences.
        TwitterManager restored = twitter();
        assertTrue(restored.isLoggedIn());
        await(() -> restored.getUserId().equals(userId));

        restored.logout();
        assertFalse(restored.isLoggedIn());
        // Logout must also remove the saved key, or the next start would restore the session.
        assertNull(prefs(TwitterDelegate.CONSUMER_KEY).getString("accessKey", null));
    }

    @Test
    public void twitterDeniedCancelledAndRefusedPostReachTheEngineAsErrors() throws Exception {
        TwitterManager twitter = twitter();
        twitter.login();
        // The authorize page's Deny button sends the browser to the callback with denied=.
        completeAuthorize(TwitterDelegate.CALLBACK_URL + "?denied=x");
        awaitEngine("TwitterDelegate.onLoginResult(1)");

        // The next step expects the same onLoginResult(1) line, so the earlier denial's line must
        // be gone for the wait to prove anything.
        Engine.clear();
        twitter.login();
        pressBack();
        awaitEngine("TwitterDelegate.onLoginResult(1)");
        assertFalse(twitter.isLoggedIn());

        twitter.login();
        completeAuthorize(null);
        awaitEngine("TwitterDelegate.onLoginResult(0)");
        // A 141-character post is refused; the engine gets failure 1 together with the HTTP status
        // 403.
        twitter.publishPost("x".repeat(141));
        awaitEngine("TwitterDelegate.onSendMessageResult(1, 403)");
    }

    @Test
    public void weiboLogsInPostsReadsFriendsAndLogsOut() throws Exception {
        WeiboManager weibo = weibo();
        weibo.login();
        completeAuthorize(null);
        awaitEngine("WeiboDelegate.onLoginResult(0)");
        // Use the preference file and key names exactly as they stand.
        assertNotNull(prefs("japanlife_weibo").getString("japanlife_weibo_access_token_str", null));
        // The uid, then the screen name, are fetched after the login.
        await(() -> prefs("japanlife_weibo").getString("japanlife_weibo_screenname", null) != null);
        String uid = weibo.getUserId();
        // GetUsername is read only after the screen name has been saved, which the wait above
        // ensures.
        assertEquals("weibo" + uid, weibo.GetUsername());

        weibo.publishFeed("Castle taken");
        awaitEngine("WeiboDelegate.onSendMessageResult(0)");
        assertTrue(NpSocialRoutes.posts.contains("weibo " + uid + " Castle taken"));

        // Friend ids are read by uid from the start of the list, 0, rather than by a cursor.
        offMainThread(() -> weibo.requestFriendIds(uid, 0));
        awaitEngine("WeiboDelegate.onGetFriendResult(0)");
        long id = Long.parseLong(uid);
        assertEquals((id * 10 + 1) + "," + (id * 10 + 2) + "," + (id * 10 + 3), weibo.getFriendIds());

        activity = startGame();
        WeiboManager restored = weibo();
        assertTrue(restored.isLoggedIn());

        restored.logout();
        assertFalse(restored.isLoggedIn());
        assertNull(prefs("japanlife_weibo").getString("japanlife_weibo_access_token_str", null));
    }

    @Test
    public void weiboDeniedCancelledAndRefusedPostReachTheEngineAsErrors() throws Exception {
        WeiboManager weibo = weibo();
        weibo.login();
        // The redirect carries the error and error_code parameters that the delegate must read as
        // a failed login.
        completeAuthorize(WeiboDelegate.REDIRECT_URL + "?error=access_denied&error_code=21330");
        awaitEngine("WeiboDelegate.onLoginResult(1)");

        Engine.clear();
        weibo.login();
        pressBack();
        awaitEngine("WeiboDelegate.onLoginResult(1)");
        assertFalse(weibo.isLoggedIn());

        weibo.login();
        completeAuthorize(null);
        awaitEngine("WeiboDelegate.onLoginResult(0)");
        // Unlike Twitter's, Weibo's failure line carries no status code.
        weibo.publishFeed("x".repeat(141));
        awaitEngine("WeiboDelegate.onSendMessageResult(1)");
    }

    @Test
    public void mixiLogsInPostsReadsFriendsAndLogsOut() throws Exception {
        MixiManager mixi = mixi();
        mixi.login();
        // The page's own links and forms load in the dialog; mixi's check page gives way to the authorize page.
        WebView page = SocialTestSupport.dialogPage();
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://mixi.jp/login.pl"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://mixi.jp/check.pl"));
        completeAuthorize(null);
        awaitEngine("MixiDelegate.onLoginResult(0)");
        assertNotNull(prefs(MixiDelegate.CLIENT_ID).getString("accessKey", null));
        // After login the user id is already known here, so mixi needs no wait, unlike Twitter and
        // Weibo.
        String userId = mixi.getUserId();
        assertEquals("mixi " + userId, mixi.getUserName());

        mixi.publishPost("Castle taken");
        awaitEngine("MixiDelegate.onSendMessageResult(0)");
        assertTrue(NpSocialRoutes.posts.contains("mixi " + userId + " Castle taken"));

        // mixi's request takes no user id; it asks for the logged-in user's friends.
        offMainThread(mixi::requestFriendIds);
        awaitEngine("MixiDelegate.onGetFriendResult(0)");
        // The ids are "f1" to "f3" appended to the user id, so user "u" gives "uf1,uf2,uf3".
        assertEquals(userId + "f1," + userId + "f2," + userId + "f3", mixi.getFriendIds());

        // The next start restores the token, then the profile.
        activity = startGame();
        MixiManager restored = mixi();
        assertTrue(restored.isLoggedIn());
        // The profile comes after the token, so the user id is waited for even though isLoggedIn
        // is already true.
        await(() -> restored.getUserId().equals(userId));

        restored.logout();
        assertFalse(restored.isLoggedIn());
        assertNull(prefs(MixiDelegate.CLIENT_ID).getString("accessKey", null));
    }

    @Test
    public void mixiDeniedCancelledAndRefusedPostReachTheEngineAsErrors() throws Exception {
        MixiManager mixi = mixi();
        // Before a login there is no user to name and no friend to ask for.
        assertEquals("no_session", mixi.getUserId());
        // With no session this must return on the main thread without blocking or throwing; the
        // test would stall or fail otherwise.
        mixi.requestFriendIds();
        mixi.login();
        completeAuthorize(MixiDelegate.REDIRECT_URL + "?error=access_denied");
        awaitEngine("MixiDelegate.onLoginResult(1)");

        Engine.clear();
        mixi.login();
        pressBack();
        awaitEngine("MixiDelegate.onLoginResult(1)");
        assertFalse(mixi.isLoggedIn());

        mixi.login();
        completeAuthorize(null);
        awaitEngine("MixiDelegate.onLoginResult(0)");
        // mixi's limit is checked with 151 characters, not 141.
        mixi.publishPost("x".repeat(151));
        awaitEngine("MixiDelegate.onSendMessageResult(1)");
    }

    // ---- helpers ----

    private WeiboManager weibo() {
        return WeiboManager.CreateInstance(null, WeiboDelegate.APP_KEY, WeiboDelegate.APP_SECRET, WeiboDelegate.REDIRECT_URL);
    }

    private MixiManager mixi() {
        return MixiManager.CreateInstance(null, MixiDelegate.CLIENT_ID, MixiDelegate.CLIENT_SECRET, MixiDelegate.REDIRECT_URL);
    }

    /** Starts the game as a new process does it: the managers and the token cached before are gone. */
    private Activity startGame() {
        // Releasing first drops the previous main activity, so the managers initialized next bind
        // to the fresh one.
        NBContextManager.getInstance().release();
        NBContextManager.getInstance().registerMainActivity(Robolectric.setupActivity(Activity.class));
        TwitterManager.Initialize();
        WeiboManager.Initialize();
        MixiManager.Initialize();
        // The Weibo SDK singleton keeps its token for the life of the JVM; clearing it makes a
        // restored login depend on the saved preferences alone.
        Weibo.getInstance().setAccessToken(null);
        // setup() takes the activity through create, start and resume, as a launch does.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // No GL surface comes to end the start's spinner: its task would hold AsyncTask's serial executor for good.
        game.hideIndicate();
        return game;
    }

    private TwitterManager twitter() {
        return TwitterManager.CreateInstance(null, TwitterDelegate.CONSUMER_KEY, TwitterDelegate.CONSUMER_SECRET,
                TwitterDelegate.CALLBACK_URL);
    }

    private android.content.SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Waits for the authorize page, then gives its WebView the redirect that the browser would
     * get: the stand-in's answer to the page, or the given one.
     */
    private static void completeAuthorize(String redirect) throws Exception {
        WebView web = SocialTestSupport.dialogPage();
        // The last URL the WebView loaded is the authorize page; redirectOf turns it into the
        // redirect that page would send.
        if (redirect == null) redirect = SocialTestSupport.redirectOf(shadowOf(web).getLastLoadedUrl());
        // Returning true means the client took the redirect itself, which is how the manager
        // learns the login's outcome.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
    }

    private static void pressBack() throws Exception {
        // Waits for the dialog's page first, so that getLatestDialog returns the login dialog and
        // not an older one.
        SocialTestSupport.dialogPage();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the key press is sent; Back handling on release is done by the onBackPressed call
        // below.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key's release, which Robolectric does not track back to the press.
        if (dialog.isShowing()) dialog.onBackPressed();
    }

    private static void offMainThread(Runnable job) throws Exception {
        Thread thread = new Thread(job);
        thread.start();
        while (thread.isAlive()) {
            // Joining in 20 ms slices lets the main looper run what the worker posts, such as the
            // engine callbacks; a single join would hold those tasks back until the worker ended.
            thread.join(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void awaitEngine(String call) throws Exception {
        // Matches the whole recorded line, arguments included, so "onLoginResult(0)" never matches
        // "onLoginResult(1)".
        await(() -> Engine.calls().contains(call));
    }
}
