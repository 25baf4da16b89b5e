/*
 * Checks the background login that a game activity starts on creation. With an app id, the stub
 * server answers with a ten-digit id, which lands in both NBPFData and NBConnect, along with
 * device info and a session cookie. With an empty app id, the refusal shows only in the log under
 * the NBConnect tag.
 */
package com.fenvimex.platform.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.fenvimex.NBConnectDelegate;
import com.fenvimex.NBPFData;
import com.fenvimex.platform.activity.NBGameActivity;
import com.fenvimex.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NBConnectLoginTest {

    /** A game activity on the platform's base, as the game's is, on the live server. */
    public static class Game extends NBGameActivity {
        /**
         * Static because Robolectric constructs the activity; each test sets it before building.
         */
        static String appId = "test-app";

        @Override public ESERVER_TYPE getServerType() { return ESERVER_TYPE.ESERVER_LIVE; }
        @Override public String getAppId() { return appId; }
        @Override public String getHashSalt() { return "salt"; }
        @Override public int getContentViewResource() { return 0; }
        @Override public void onReceivePlatformNotify(String szMessage) { }
        @Override public void onReceivePlatformNotify(EMESSAGE eMessage, JSONArray jParams) { }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // The shared data fields are static and could keep a previous test's values, which would
        // satisfy the waits at once.
        NBPFData.m_fenvimexID = null;
        NBPFData.m_deviceInfo = null;
        NBConnect.getInstance().setEventListener(new NBConnectDelegate());
    }

    private static void waitFor(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms until done holds or the time is up; it does not fail on timeout, so
        // the assertions after it report the failure.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    @Test
    public void backgroundLoginDeliversTheServersIdAndDeviceInfoAndLogsTheDashboardIn() throws Exception {
        Game.appId = "test-app";
        Robolectric.buildActivity(Game.class).setup();
        waitFor(10000, () -> NBPFData.m_fenvimexID != null);

        JSONObject info = new JSONObject(NBPFData.m_deviceInfo);
        assertEquals("test-app", info.getString("app_id"));
        // The device info carries the app id and the host of the live server that getServerType
        // returns.
        assertEquals("connect.platform.example", info.getString("host"));
        assertTrue(NBPFData.m_fenvimexID.matches("\\d{10}"));
        assertEquals(NBPFData.m_fenvimexID, NBConnect.getInstance().getFenvimexId());
        assertTrue(CookieManager.getInstance().getCookie("https://connect.platform.example/").contains("nbpf_session="));
    }

    @Test
    public void refusedLoginReachesTheLogWithoutCallback() throws Exception {
        // An empty app id makes the stub server refuse the login with status 400.
        Game.appId = "";
        Robolectric.buildActivity(Game.class).setup();
        waitFor(10000, () -> ShadowLog.getLogsForTag("NBConnect").size() > 0);

        assertTrue(ShadowLog.getLogsForTag("NBConnect").get(0).msg.contains("login failed: HTTP/1.1 400"));
        // The refusal sets no id, so only the log shows it.
        assertNull(NBPFData.m_fenvimexID);
    }
}
