package com.fenvimex.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.stubs.server.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the NP platform's tests: a game's listener, waiting, and a connected host activity. */
public final class NpTesting {
    private NpTesting() {
    }

    /** The platform's callbacks as a game gets them, e.g. "onConnect(0)". */
    public static final class Recorder implements FenvimexPlatform.Listener {
        public final List<String> events = new ArrayList<>();
        public DeviceAuth deviceAuth;

        public void onConnect(int resultCode, DeviceAuth auth) {
            events.add("onConnect(" + resultCode + ")");
            deviceAuth = auth;
        }
        public void onDashboardOpened() { events.add("onDashboardOpened"); }
        public void onDashboardClosed() { events.add("onDashboardClosed"); }
        public void onLoggedOut() { events.add("onLoggedOut"); }
    }

    /** Runs the main looper (and its clock, for animations) until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for two seconds, so that a request under way has its answer. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Makes this JVM another device from now on. */
    public static void newDevice() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-" + UUID.randomUUID());
    }

    /** A game's start: a new device initializes the platform on its activity and connects to staging. */
    public static Activity connect(Recorder recorder) throws Exception {
        StubServer.start();
        FenvimexPlatform.shutdown();
        newDevice();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NPConfig config = new NPConfig();
        config.setDebug(true);
        FenvimexPlatform.initialize(host, config, recorder);
        FenvimexPlatform.connect(1);
        await(() -> recorder.events.contains("onConnect(0)"));
        return host;
    }

    /** A second device's connection, connected to staging; this JVM stays that device afterwards. */
    public static NPConnection otherDevice() throws Exception {
        NPConnection other = new NPConnection(RuntimeEnvironment.getApplication());
        newDevice();
        DeviceAuth[] auth = new DeviceAuth[1];
        other.connect(1, (result, deviceAuth) -> auth[0] = deviceAuth);
        await(() -> auth[0] != null);
        return other;
    }
}
