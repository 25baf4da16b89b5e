/*
 * Tests the platform's GCM intent service by calling it directly, without the system in between. A
 * registration id it receives is sent to the platform server as a device token. A message that
 * arrives after the platform has shut down still yields a notification built from the config saved
 * at initialize.
 */
package com.fenvimex.platform.gcm;

import static com.fenvimex.platform.NpTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.NpTesting;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.core.dashboard.DashboardActivity;
import com.fenvimex.stubs.server.StubServer;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NPGcmIntentServiceTest {

    @Test
    public void registrationIdReachesThePlatformServer() throws Exception {
        Activity host = NpTesting.connect(new NpTesting.Recorder());
        GcmManager.Initialize(host, "np-sender");
        NPGcmIntentService service = Robolectric.buildService(NPGcmIntentService.class).create().get();

        // onRegistered is called directly, as the GCM library would call it; the send is
        // asynchronous, hence the wait on the registrar's on-server flag.
        service.onRegistered(host, "APA91-np-test");

        await(() -> GCMRegistrar.isRegisteredOnServer(host));
        assertTrue(StubServer.requests.contains("POST st-api.platform.example /np/device_token"));
    }

    @Test
    public void messageAfterTheGameIsGoneUsesTheSavedConfig() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NPConfig config = new NPConfig();
        config.setGcmActivityClassName(DashboardActivity.class.getName());
        // The config names DashboardActivity as the class to open, and the shutdown right after
        // leaves only what initialize saved.
        FenvimexPlatform.initialize(host, config, null);
        FenvimexPlatform.shutdown();
        GcmManager.Initialize(host, "np-sender");
        NPGcmIntentService service = Robolectric.buildService(NPGcmIntentService.class).create().get();

        // The intent is handed straight to onStartCommand, playing the system's delivery.
        service.onStartCommand(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Castle attacked!"), 0, 1);

        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Castle attacked!", shadowOf(notification).getContentText());
        // The icon here is the platform logo, not the GCM status icon that GcmManagerTest expects.
        assertEquals(R.drawable.nbpf_logo, notification.icon);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
