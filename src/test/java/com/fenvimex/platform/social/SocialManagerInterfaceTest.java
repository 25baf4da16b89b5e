/*
 * Drives the social layer through SocialManagerInterface's static, int-keyed entry points, the way
 * a native game would. Results are read back as the native listener calls that Engine records.
 * Each test runs from a fresh state: server started, recorded calls and static activity-result
 * listeners cleared, Facebook SDK reset and a new activity set as the target. Sign-ins are
 * completed by SocialTestSupport, and awaitCall runs the main looper until the expected native
 * callback appears.
 */
package com.fenvimex.platform.social;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvimex.platform.social.SocialManager.SnsType;
import com.fenvimex.stubs.engine.Engine;
import com.fenvimex.stubs.server.NpSocialRoutes;
import com.fenvimex.stubs.server.StubServer;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The social layer as a native game drives it: int types and keys in, results to the game's natives. */
@RunWith(RobolectricTestRunner.class)
public class SocialManagerInterfaceTest {
    static {
        // Loaded once, when the class is loaded, before any test calls into the natives.
        System.loadLibrary("sempire");
    }

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Engine.clear();
        // The listener list is static, so managers from earlier tests would otherwise still
        // receive activity results.
        SocialManager.sOnActivityResultListenerList.clear();
        SocialTestSupport.resetFacebook();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocialManagerInterface.setActivity(activity);
    }

    /**
     * Waits, running the main looper, until a recorded call starts with the prefix, and returns
     * the first such call. The prefix includes the type number, so calls for other networks never
     * match.
     */
    private static String awaitCall(String prefix) throws InterruptedException {
        SocialTestSupport.await(() -> Engine.calls().stream().anyMatch(c -> c.startsWith(prefix)));
        return Engine.calls().stream().filter(c -> c.startsWith(prefix)).findFirst().get();
    }

    @Test
    public void aNativeGameSignsInToEachNetworkItConfigured() throws Exception {
        String[] values = { "fb-app", "tw-key", "tw-secret", "app://twitter", "rr-key", "rr-secret", "rr-app", "7",
                "wb-key", "wb-secret", "app://weibo" };
        HashMap<Integer, String> config = new HashMap<>();
        // Each value's key is its position, 0 to 10; the second test shows that keys 1 to 3 hold
        // Twitter's settings.
        for (int key = 0; key < values.length; key++) config.put(key, values[key]);
        SocialManagerInterface.initialize(config);

        SocialTestSupport.facebookToken("friend@example.com", "fb-app"); // a friend on Facebook
        for (SnsType type : new SnsType[] { SnsType.TYPE_FACEBOOK, SnsType.TYPE_TWITTER, SnsType.TYPE_RENREN, SnsType.TYPE_WEIBO }) {
            // The enum ordinal is the int type passed to and reported by the natives.
            int t = type.ordinal();
            SocialManagerInterface.login(t);
            SocialTestSupport.signIn(type, activity);
            String login = awaitCall("SocialManagerListenerNative.onLoginCompleted(" + t + ", ");
            // This requires type, result 0, a numeric user id and a word-only fourth argument, for
            // example "(2, 0, 1234, abc)".
            assertTrue(login, login.matches(".*\\(\\d, 0, \\d+, \\w+\\)"));
            assertTrue(SocialManagerInterface.isLoggedIn(t));
            SocialManagerInterface.requestFriendList(t);
            String friends = awaitCall("SocialManagerListenerNative.onFriendListCompleted(" + t + ", 0, ");
            // A friend list whose last argument is 0 fails the check.
            assertFalse(friends, friends.endsWith(", 0)"));
            SocialManagerInterface.publishFeed(t, "native", "name", "http://example.com/i.png", "caption", "desc", "http://example.com/");
            awaitCall("SocialManagerListenerNative.onPublishFeedCompleted(" + t + ", 0)");
            // Captures the user id from the login call; for example "(0, 0, 1234, abc)" yields
            // "1234".
            String user = login.replaceFirst(".*\\(\\d, 0, (\\d+), .*", "$1");
            // substring(5) drops "TYPE_", so TYPE_WEIBO becomes "weibo", the network word that
            // starts each recorded post.
            String network = type.name().substring(5).toLowerCase();
            assertTrue(NpSocialRoutes.posts.toString(), NpSocialRoutes.posts.stream().anyMatch(p -> p.startsWith(network + " " + user + " native")));
            SocialManagerInterface.logout(t);
            awaitCall("SocialManagerListenerNative.onLogoutCompleted(" + t + ", 0)");
            assertFalse(SocialManagerInterface.isLoggedIn(t));
        }
    }

    @Test
    public void callsForANetworkNotConfiguredReportFailureToTheGame() {
        HashMap<Integer, String> config = new HashMap<>();
        config.put(1, "tw-key");
        config.put(2, "tw-secret");
        config.put(3, "app://twitter");
        SocialManagerInterface.initialize(config);
        // Only keys 1 to 3 are configured, so Weibo login and Facebook publishing have no manager.
        // Both failures are asserted straight away, with no wait, as type -1 and result 1.
        SocialManagerInterface.login(SnsType.TYPE_WEIBO.ordinal());
        SocialManagerInterface.publishFeed(SnsType.TYPE_FACEBOOK.ordinal(), "hello");
        assertTrue(Engine.calls().toString(), Engine.calls().contains("SocialManagerListenerNative.onLoginCompleted(-1, 1, null, null)"));
        assertTrue(Engine.calls().contains("SocialManagerListenerNative.onPublishFeedCompleted(-1, 1)"));
    }
}
