/*
 * Robolectric tests of FenvimexPlatform's connect and dashboard launch against the stub server.
 * Each test starts from a shutdown and a fresh device. A Recorder listener collects the platform's
 * callbacks as strings, and NpTesting.await pumps the main looper until the expected ones arrive,
 * so each asserted list is in the order the platform delivered its callbacks. The cases cover a
 * normal open and close, an account taken over by another device, a shutdown during the launch, a
 * launch without a connection, and a native listener.
 */
package com.fenvimex.platform;

import static com.fenvimex.platform.NpTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.dashboard.DashboardActivity;
import com.fenvimex.stubs.engine.Engine;
import com.fenvimex.stubs.server.StubServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FenvimexPlatformTest {

    @Test
    public void connectThenLaunchOpensTheDashboardOnceAndItsResultReportsClosed() throws Exception {
        NpTesting.Recorder game = new NpTesting.Recorder();
        Activity host = NpTesting.connect(game);
        // connect waits for this callback, so the list holds exactly this one event and the auth
        // token is already set.
        assertEquals(Arrays.asList("onConnect(" + NPConst.RESULT_OK + ")"), game.events);
        assertNotNull(game.deviceAuth.authToken);
        game.events.clear();

        FenvimexPlatform.launchDashboard();
        // The second call must not start a second dashboard; the null below shows that only one
        // activity was started for a result.
        FenvimexPlatform.launchDashboard();
        await(() -> game.events.contains("onDashboardOpened"));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(DashboardActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(FenvimexPlatform.REQUEST_LAUNCH_DASHBOARD, started.requestCode);
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // A canceled result is how the dashboard returns, and it must become onDashboardClosed;
        // settle leaves time for any extra callback to reach the list.
        FenvimexPlatform.onActivityResult(FenvimexPlatform.REQUEST_LAUNCH_DASHBOARD, Activity.RESULT_CANCELED, null);
        NpTesting.settle();
        assertEquals(Arrays.asList("onDashboardOpened", "onDashboardClosed"), game.events);
    }

    @Test
    public void accountTakenByAnotherDeviceLogsOutAtLaunch() throws Exception {
        NpTesting.Recorder game = new NpTesting.Recorder();
        Activity host = NpTesting.connect(game);
        String[] code = new String[1];
        // A migration code is requested for this device's account and then redeemed by a second
        // device, which takes the account over.
        FenvimexPlatform.getConnection().requestMigrationCode((result, c) -> code[0] = c);
        await(() -> code[0] != null);
        NPConnection other = NpTesting.otherDevice();
        NPConnection.ConnectionResult[] taken = new NPConnection.ConnectionResult[1];
        other.migrateAccount(code[0], result -> taken[0] = result);
        await(() -> taken[0] != null);
        assertEquals(NPConst.RESULT_OK, taken[0].resultCode);
        game.events.clear();

        FenvimexPlatform.launchDashboard();
        // The launch finds the account gone: it reports closed, then logged out, and starts no
        // dashboard.
        await(() -> game.events.size() == 2);

        assertEquals(Arrays.asList("onDashboardClosed", "onLoggedOut"), game.events);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void shutdownWhileTheLaunchChecksTheAccountOpensNothing() throws Exception {
        Activity host = NpTesting.connect(new NpTesting.Recorder());
        FenvimexPlatform.launchDashboard();
        // The latest dialog is the indicator the launch shows while it checks the account; after
        // shutdown it must be hidden and nothing started.
        Dialog indicator = ShadowDialog.getLatestDialog();
        FenvimexPlatform.shutdown();

        await(() -> !indicator.isShowing());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void launchWithoutReachingTheServerReportsClosed() throws Exception {
        StubServer.start();
        FenvimexPlatform.shutdown();
        NpTesting.Recorder game = new NpTesting.Recorder();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialized with a null config and never connected, so the launch has no session and
        // reports only onDashboardClosed.
        FenvimexPlatform.initialize(host, null, game);

        FenvimexPlatform.launchDashboard();
        await(() -> !game.events.isEmpty());

        assertEquals(Arrays.asList("onDashboardClosed"), game.events);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void aNativeGameGetsTheResultThroughItsNatives() throws Exception {
        // The native listener forwards into this library, whose calls the Engine stub records;
        // Engine.clear empties that record first.
        System.loadLibrary("sempire");
        StubServer.start();
        FenvimexPlatform.shutdown();
        NpTesting.newDevice();
        Engine.clear();
        FenvimexPlatform.initialize(Robolectric.buildActivity(Activity.class).setup().get(), null,
                new FenvimexPlatformListenerNative());

        FenvimexPlatform.connect(1);

        await(() -> !Engine.calls().isEmpty());
        assertEquals(Arrays.asList("FenvimexPlatformListenerNative.onConnect(0, DeviceAuth)"), Engine.calls());
    }
}
