package com.fenvimex.platform.gcm;

import static com.fenvimex.platform.NpTesting.await;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvimex.platform.NpTesting;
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

        service.onRegistered(host, "APA91-np-test");

        await(() -> GCMRegistrar.isRegisteredOnServer(host));
        assertTrue(StubServer.requests.contains("POST st-api.platform.example /np/device_token"));
    }
}
