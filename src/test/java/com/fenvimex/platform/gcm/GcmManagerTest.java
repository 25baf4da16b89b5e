/*
 * Exercises GCM setup and message handling through a game activity that starts GcmManager in
 * onCreate and stops it in onDestroy. Registration and messages run as the system would: runUntil
 * idles the main looper and runs each queued start of the GCM intent service by hand. It repeats
 * this until a condition holds or ten seconds pass. The stub notification server answers at a
 * chosen base URL, one accepting and one refusing. Tests count its request lines against the count
 * taken before the test, because the request log is shared.
 */
package com.fenvimex.platform.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvimex.platform.R;
import com.fenvimex.platform.activity.NBGameActivity;
import com.fenvimex.samuraiempire.gcm.SGGCMBroadcastReceiver;
import com.fenvimex.samuraiempire.gcm.SGGCMIntentService;
import com.fenvimex.stubs.server.StubServer;
import com.google.android.gcm.GCMRegistrar;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GcmManagerTest {

    /** A game activity on the platform's base that starts and stops GCM as the game's does. */
    public static class Game extends NBGameActivity {
        /**
         * Read by getGcmServerUrlBase; setUp resets it to the accepting server, and a test
         * switches it before a start to choose the server's answer.
         */
        static String gcmServer;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            GcmManager.Initialize(this, "1234567890");
            GcmManager.GetInstance().onCreate();
        }
        @Override public void onDestroy() {
            super.onDestroy();
            GcmManager.GetInstance().onDestroy();
        }
        @Override public String getGcmServerUrlBase() { return gcmServer; }
        /**
         * Names the activity that a posted notification opens; the message test checks the content
         * intent against it.
         */
        @Override public String getGcmActivityClassName() { return Game.class.getName(); }
        @Override public ESERVER_TYPE getServerType() { return ESERVER_TYPE.ESERVER_LIVE; }
        @Override public String getAppId() { return "test-app"; }
        @Override public String getHashSalt() { return "salt"; }
        @Override public int getContentViewResource() { return 0; }
        @Override public void onReceivePlatformNotify(String szMessage) { }
        @Override public void onReceivePlatformNotify(EMESSAGE eMessage, JSONArray jParams) { }
    }

    private static final String OPEN = "http://notifications.platform.example";
    private static final String CLOSED = "http://notifications.platform.example/closed";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Game.gcmServer = OPEN;
    }

    /** Runs what the system would: queued main-thread work and the services started meanwhile, until done. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper, runs every service start queued so far, then checks
        // done, so work a service posts back to the main thread is picked up in the next round.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // A started service other than the GCM intent service fails the test.
                assertEquals(SGGCMIntentService.class.getName(), i.getComponent().getClassName());
                // create followed by startCommand stands in for the system delivering the intent
                // to a new service instance.
                Robolectric.buildService(SGGCMIntentService.class, i).create().startCommand(0, 1);
            }
            if (done.getAsBoolean()) return;
        }
        // Reached only after ten seconds of rounds in which done never held.
        throw new AssertionError("timed out");
    }

    private static long requests(String line) {
        // Counts exact request lines of the form method, host and path; callers compare against a
        // count taken before, since the stub's list outlives a single test.
        return StubServer.requests.stream().filter(line::equals).count();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    private ActivityController<Game> start() {
        return Robolectric.buildActivity(Game.class).setup();
    }

    @Test
    public void firstStartRegistersWithGcmAndTheServerAndASecondStartSkipsIt() throws Exception {
        long before = requests("POST notifications.platform.example /register");
        start();
        String registered = "GcmManager.received! " + app.getString(R.string.gcm_registered);
        // Waits for both the registrar's on-server flag and the registered message in the log.
        runUntil(() -> GCMRegistrar.isRegisteredOnServer(app) && logged(registered));
        String regId = GCMRegistrar.getRegistrationId(app);
        assertEquals(before + 1, requests("POST notifications.platform.example /register"));

        // A second start on a device already registered on the server queues no service and sends
        // no request, and GcmManager reports the stored id as its token.
        start();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(regId, GcmManager.GetInstance().getGcmDeviceToken());
        assertEquals(before + 1, requests("POST notifications.platform.example /register"));
    }

    @Test
    public void refusingServerLeavesTheDeviceUnregisteredAndALaterStartRetries() throws Exception {
        // The register path under the refusing base; counting its requests tells the attempts
        // apart.
        String refused = "POST notifications.platform.example /closed/register";
        long before = requests(refused);
        Game.gcmServer = CLOSED;
        start();
        runUntil(() -> requests(refused) == before + 1);
        // A refused registration leaves the on-server flag off but keeps the GCM id, which is
        // reused below.
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        String regId = GCMRegistrar.getRegistrationId(app);

        // stored id, not on the server: the retry succeeds without a new GCM registration
        Game.gcmServer = OPEN;
        start();
        // until the retry task has ended: it marks the device registered once more after the server's answer
        runUntil(() -> GCMRegistrar.isRegisteredOnServer(app)
                && ReflectionHelpers.getField(GcmManager.GetInstance(), "mRegisterTask") == null);
        assertEquals(regId, GCMRegistrar.getRegistrationId(app));

        // a retry that is refused again drops the GCM registration, without telling the server
        GCMRegistrar.setRegisteredOnServer(app, false);
        Game.gcmServer = CLOSED;
        start();
        runUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
        // There are two refused attempts in total, the first start and this one.
        assertEquals(before + 2, requests(refused));
        assertEquals(0, requests("POST notifications.platform.example /closed/unregister"));
    }

    @Test
    public void messagePostsANotificationThatOpensTheConfiguredActivityUntilDestroy() throws Exception {
        ActivityController<Game> game = start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver is called as the system would call it for a GCM message; the intent service
        // it starts is then run by runUntil.
        new SGGCMBroadcastReceiver().onReceive(app,
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Castle attacked!"));
        // The message is expected to show in three ways: a notification, a log line and a toast.
        runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty() && logged("received! Castle attacked!")
                && "Castle attacked!".equals(ShadowToast.getTextOfLatestToast()));

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Castle attacked!", shadowOf(n).getContentText());
        // The notification uses the GCM status icon and opens the class named by
        // getGcmActivityClassName.
        assertEquals(R.drawable.gcm_ic_stat_gcm, n.icon);
        assertEquals(Game.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // After destroy has run GcmManager's onDestroy, a message displayed then no longer reaches
        // the log.
        game.pause().stop().destroy();
        GcmManager.displayGcmMessage(app, "after destroy");
        ShadowLooper.idleMainLooper();
        assertFalse(logged("received! after destroy"));
    }

    @Test
    public void deletedMessagesAndErrorsAreShown() throws Exception {
        start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new SGGCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        new SGGCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("error", "ACCOUNT_MISSING"));
        // The expected texts are formatted from resources, with the count 3 and the error name, so
        // they follow whatever the resources say.
        String deleted = app.getString(R.string.gcm_deleted, 3);
        String error = app.getString(R.string.gcm_error, "ACCOUNT_MISSING");
        runUntil(() -> logged("received! " + deleted) && logged("received! " + error)
                && !shadowOf(nm).getAllNotifications().isEmpty());
        // The first notification holds the deleted-messages text; the error is checked in the log.
        assertEquals(deleted, shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void deviceWithoutTheManifestEntriesGoesOnWithoutGcm() throws Exception {
        // With the receiver removed from the package manager, GCM is treated as unsupported: start
        // logs that, starts no service and stores no registration id.
        shadowOf(app.getPackageManager()).removeReceiver(new ComponentName(app, SGGCMBroadcastReceiver.class));
        start();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("GCM is not supported on this device"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }
}
