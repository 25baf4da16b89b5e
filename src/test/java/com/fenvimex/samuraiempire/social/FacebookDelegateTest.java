package com.fenvimex.samuraiempire.social;

import static com.fenvimex.platform.social.SocialTestSupport.answerDialogPage;
import static com.fenvimex.platform.social.SocialTestSupport.facebookInvite;
import static com.fenvimex.platform.social.SocialTestSupport.facebookToken;
import static com.fenvimex.platform.social.SocialTestSupport.graph;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.fenvimex.platform.social.SocialTestSupport;
import com.fenvimex.samuraiempire.GameActivity;
import com.fenvimex.samuraiempire.GameStart;
import com.fenvimex.stubs.engine.Engine;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The game's Facebook jobs, on a device without the Facebook app: the SDK signs in through its web dialog. */
@RunWith(RobolectricTestRunner.class)
public class FacebookDelegateTest {
    /**
     * Tokens made with this app id count as users of the game; a token made for another id does
     * not.
     */
    private static final String APP = "YOUR_FACEBOOK_APP_ID";
    private ActivityController<?> game;
    private GameActivity activity;
    private FacebookDelegate fb;

    @Before
    public void startGame() throws Exception {
        // Reset before the launch, so no session from an earlier test is cached.
        SocialTestSupport.resetFacebook();
        game = GameStart.launch();
        activity = (GameActivity) game.get();
        fb = FacebookDelegate.getInstance();
        Engine.clear();
    }

    /** The spinner the game shows until its engine starts holds AsyncTask's serial executor: ended here. */
    @After
    public void hideSpinner() {
        activity.hideIndicate();
        idle();
    }

    /** The game's login; the user answers Facebook's sign-in page with the form given (null: its Cancel link). */
    private void login(String form) throws Exception {
        fb.login();
        // The activity that the SDK started for a result. Its result code and intent are passed
        // back to the game's activity below.
        IntentForResult toLogin = SocialTestSupport.started(activity);
        LoginActivity page = SocialTestSupport.facebookLogin(activity, toLogin, form);
        shadowOf(activity).receiveResult(toLogin.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    private String loginAs(String email) throws Exception {
        login("email=" + email);
        // The first value is false for a login made through the dialog, and true when a cached
        // session is reused.
        await("FacebookDelegate.onLoginResult(false, 0)");
        return Session.getActiveSession().getAccessToken();
    }

    private static String uid(String email) throws Exception {
        return graph("me", facebookToken(email, APP)).getString("id");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String line) throws Exception {
        SocialTestSupport.await(() -> Engine.calls().contains(line));
    }

    @Test
    public void loginThroughTheWebDialogLastsAcrossARestart() throws Exception {
        // The token outlives the game. Once the game is stopped the delegate reports it is logged
        // out, and clearing the active session stands for the process ending. After a relaunch the
        // cached token counts as logged in, so login reports (true, 0) without a dialog.
        String token = loginAs("frank@example.com");
        assertEquals(graph("me", token).getString("id"), fb.GetUserID());
        activity.hideIndicate();
        game.pause().stop();
        assertFalse(fb.isLoggedIn());
        Session.setActiveSession(null); // the process ends with the game
        activity = (GameActivity) GameStart.launch().get();
        assertTrue(fb.isLoggedIn());
        fb.login();
        await("FacebookDelegate.onLoginResult(true, 0)");
    }

    @Test
    public void logoutClearsTheTokenAndReportsSuccess() throws Exception {
        loginAs("alice@example.com");
        fb.logout();
        await("FacebookDelegate.onLogoutResult(0)");
        assertFalse(fb.isLoggedIn());
        // Logging out also empties the SDK's token cache.
        assertNull(Session.openActiveSessionFromCache(activity));
    }

    @Test
    public void aCancelledLoginReportsCanceled() throws Exception {
        // A null form answers the page with its Cancel link, which gives code 3.
        login(null);
        await("FacebookDelegate.onLoginResult(false, 3)");
    }

    @Test
    public void aCallWhileLoggedOutGivesOneError() throws Exception {
        // The call made while logged out reports 1. After login the same call reports 0, and the
        // record still holds a single 1.
        fb.getFriends(true);
        await("FacebookDelegate.onGetFriendResult(1)");
        loginAs("gina@example.com");
        fb.getFriends(true);
        await("FacebookDelegate.onGetFriendResult(0)");
        assertEquals(1, Collections.frequency(Engine.calls(), "FacebookDelegate.onGetFriendResult(1)"));
    }

    @Test
    public void getFriendsListsThoseWhoPlayOrThoseWhoDoNot() throws Exception {
        String bob = uid("bob@example.com");
        // A user who signed in for a different app, so the game does not count them as a player.
        String carol = graph("me", facebookToken("carol@example.com", "OTHER_APP")).getString("id");
        loginAs("alice@example.com");
        // true lists friends who play (the first user is in, the other-app user out), and false
        // lists those who do not. In the second list, the position in the string matches the index
        // in getFriendInfo.
        fb.getFriends(true);
        await("FacebookDelegate.onGetFriendResult(0)");
        assertTrue(fb.GetFriendsString().contains(bob));
        assertFalse(fb.GetFriendsString().contains(carol));
        Engine.clear();
        fb.getFriends(false);
        await("FacebookDelegate.onGetFriendResult(0)");
        String[] uids = fb.GetFriendsString().split(",");
        assertEquals(uids.length, fb.getFriendInfoNum());
        int at = Arrays.asList(uids).indexOf(carol);
        assertEquals("carol", fb.getFriendInfo(at).getName());
        assertFalse(fb.GetFriendsString().contains(bob));
    }

    @Test
    public void sendMessagePostsToTheFeedOrReportsTheGraphsError() throws Exception {
        loginAs("alice@example.com");
        fb.sendMessage("I won", "Samurai Empire", "caption", "description", "https://example.com/");
        await("FacebookDelegate.onSendMessageResult(0)");
        Engine.clear();
        // An empty message with no link or texts comes back as the graph's error, code 1.
        fb.sendMessage("", null, null, null, null);
        await("FacebookDelegate.onSendMessageResult(1)");
    }

    @Test
    public void sendRequestReportsSuccessCancelOrError() throws Exception {
        String hanaToken = facebookToken("hana@example.com", APP);
        String ivanToken = facebookToken("ivan@example.com", APP);
        loginAs("alice@example.com");
        // Recipients are given as a comma-separated id list. answerDialogPage("") submits the page
        // and null cancels it.
        fb.sendRequest("Join me", graph("me", hanaToken).getString("id") + "," + graph("me", ivanToken).getString("id"));
        answerDialogPage("");
        await("FacebookDelegate.onSendRequestResult(0)");
        // Each of the two recipients gets exactly one request.
        assertEquals(1, graph("me/apprequests", hanaToken).getJSONArray("data").length());
        assertEquals(1, graph("me/apprequests", ivanToken).getJSONArray("data").length());
        fb.sendRequest("Join me", "999");
        answerDialogPage(null);
        await("FacebookDelegate.onSendRequestResult(3)");
        fb.sendRequest("Join me", "999");
        answerDialogPage("");
        await("FacebookDelegate.onSendRequestResult(1)");
    }

    @Test
    public void clearAllRequestsDeletesThisAppsRequestsOneByOne() throws Exception {
        String dana = uid("dana@example.com");
        String bobToken = facebookToken("bob@example.com", APP);
        // Two requests to the same user, so clearing has more than one to delete.
        facebookInvite(bobToken, APP, dana);
        facebookInvite(bobToken, APP, dana);
        String token = loginAs("dana@example.com");
        assertEquals(2, graph("me/apprequests", token).getJSONArray("data").length());
        fb.clearAllRequests();
        await("FacebookDelegate.onClearAllRequest(0)");
        assertEquals(0, graph("me/apprequests", token).getJSONArray("data").length());
    }

    @Test
    public void aDeleteThatFailsEndsTheClearingWithItsOwnError() throws Exception {
        String token = loginAs("erin@example.com");
        facebookInvite(facebookToken("bob@example.com", APP), APP, graph("me", token).getString("id"));
        String id = graph("me/apprequests", token).getJSONArray("data").getJSONObject(0).getString("id");
        // Runs pending work first, so the check below sees only the answer to this clearing.
        idle();
        fb.clearAllRequests();
        // the game's list of requests arrives; it handles the answer only when the main looper runs
        for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(20)) {
            // Fails if nothing is queued on the main looper within 20 seconds.
            assertTrue("no answer", System.currentTimeMillis() < end);
        }
        // meanwhile the request is deleted from another device, before the game's delete
        HttpURLConnection delete = (HttpURLConnection) new URL("https://graph.facebook.com/v2.2/" + id + "?access_token=" + token).openConnection();
        delete.setRequestMethod("DELETE");
        // The test's delete succeeds, so the game's own delete of the same id is the one that
        // fails.
        assertEquals(200, delete.getResponseCode());
        await("FacebookDelegate.onClearAllRequest(1)");
        // The clearing error is not followed or mixed with a friends result.
        assertFalse(Engine.calls().toString(), Engine.calls().toString().contains("onGetFriendResult"));
    }
}
