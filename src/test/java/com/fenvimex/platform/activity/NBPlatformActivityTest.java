/*
 * Robolectric tests of the dashboard activity NBPlatformActivity. One case has the preload load it
 * logged in and hidden, then opens the tour page in it. The other opens the tour page before any
 * preload, so the load itself carries the page. startGame logs in through NBConnect before each
 * case and drains the activities started meanwhile, so nextStarted shows only what the case
 * starts. Checks read the WebView's last URL, the session cookie, the JavaScript queued on the
 * Cordova bridge, and the NBL log lines for the open and close events.
 */
package com.fenvimex.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.fenvimex.NBConnectDelegate;
import com.fenvimex.NBPFData;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.stubs.server.StubServer;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NBPlatformActivityTest {
    static final String PAGE = "https://connect.platform.example/contents/index.html";

    /** A game activity on the platform's base, on the live server; it keeps the notices it gets. */
    public static class Game extends NBGameActivity {
        /**
         * Static, so the test can read the last notices without holding the instance; they keep
         * their values from one test to the next.
         */
        public static String message;
        public static EMESSAGE type;
        public static JSONArray params;

        @Override public ESERVER_TYPE getServerType() { return ESERVER_TYPE.ESERVER_LIVE; }
        @Override public String getAppId() { return "dash-app"; }
        @Override public String getHashSalt() { return "salt"; }
        @Override public int getContentViewResource() { return 0; }
        @Override public void onReceivePlatformNotify(String szMessage) { message = szMessage; }
        @Override public void onReceivePlatformNotify(EMESSAGE eMessage, JSONArray jParams) { type = eMessage; params = jParams; }
    }

    /** Starts the game as the program does (listener, login), waiting for the login to finish. */
    public static Game startGame() throws Exception {
        System.loadLibrary("sempire");
        StubServer.start();
        NBContextManager.getInstance().release();
        // Cleared so the wait below ends only on this start's login, not on one left from an
        // earlier test.
        NBPFData.m_fenvimexID = null;
        NBConnect.getInstance().setEventListener(new NBConnectDelegate());
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        // Polls every 50 ms for up to 10 s; if the login is not done by then, the loop just ends
        // and startGame returns anyway.
        for (long end = System.currentTimeMillis() + 10000; NBPFData.m_fenvimexID == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Drains every activity started during startup, so that later nextStarted calls return
        // only what the test itself causes.
        while (nextStarted() != null) { }
        return game;
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The dashboard as the preload starts it. */
    public static NBPlatformActivity preload() {
        NBContextManager.getInstance().preLoadNBPlatformActivity();
        Intent intent = nextStarted();
        assertEquals(NBPlatformActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NBPlatformActivity.class, intent).setup().get();
    }

    public static WebView webView(NBPlatformActivity platform) {
        return (WebView) ((ViewGroup) platform.getRootLayout()).getChildAt(0);
    }

    /** The page's side of the Cordova bridge. */
    public static ExposedJsApi bridge(NBPlatformActivity platform) {
        // Cordova registers its bridge under this name; retrieveJsMessages returns the JavaScript
        // queued for the page since the last call.
        return (ExposedJsApi) shadowOf(webView(platform)).getJavascriptInterface("_cordovaNative");
    }

    static boolean logged(String text) {
        // Only the NBL tag is searched, and setUp clears the log, so a match comes from the
        // current test.
        return ShadowLog.getLogsForTag("NBL").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    @Test
    public void preloadsLoggedInThenOpensAtTheTourPageAndClosesByBack() throws Exception {
        Game game = startGame();
        NBPlatformActivity platform = preload();

        // After the preload, the page is loaded with a session cookie and the task is moved back
        // so the game stays in front, with the opening trigger queued.
        assertEquals(PAGE, shadowOf(webView(platform)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("nbpf_session="));
        assertTrue(shadowOf(platform).isTaskMovedToBack());
        assertEquals("$('body').trigger('dashboardIsOpening');\n", bridge(platform).retrieveJsMessages());
        // Cleared so the onDashboardOpened check below can match only the open, not the preload.
        ShadowLog.clear();

        NBConnect.getInstance().openDashboardScreenTourPage();
        assertEquals(NBPlatformActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Opening a preloaded dashboard starts the same activity again and queues a jump to PAGE#
        // plus a second opening trigger.
        assertEquals("window.location.href = '" + PAGE + "#';\n$('body').trigger('dashboardIsOpening');\n",
                bridge(platform).retrieveJsMessages());
        assertTrue(logged("onDashboardOpened"));

        platform.onBackPressed();
        Intent front = nextStarted();
        assertEquals(Game.class.getName(), front.getComponent().getClassName());
        // Back brings the game forward by reordering it, and the game is still the main activity
        // afterwards.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(logged("onDashboardClosed"));
        assertEquals(game, NBContextManager.getInstance().getMainActivity());
    }

    @Test
    public void openingBeforeThePreloadQueuesTheTourPageForTheLoad() throws Exception {
        startGame();
        NBConnect.getInstance().openDashboardScreenTourPage();
        // With no preload, the open starts the dashboard itself; built from that intent, it loads
        // the page with the tour jump already queued, as in the preloaded case.
        NBPlatformActivity platform = Robolectric.buildActivity(NBPlatformActivity.class, nextStarted()).setup().get();

        assertEquals(PAGE, shadowOf(webView(platform)).getLastLoadedUrl());
        assertEquals("window.location.href = '" + PAGE + "#';\n$('body').trigger('dashboardIsOpening');\n",
                bridge(platform).retrieveJsMessages());
        assertTrue(logged("onDashboardOpened"));
    }
}
