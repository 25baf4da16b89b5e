package com.fenvimex.samuraiempire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenvimex.platform.payment.android.BillingService;
import com.fenvimex.platform.payment.android.Consts;
import com.fenvimex.platform.payment.android.GooglePaymentManager;
import com.fenvimex.samuraiempire.http.UrlRequestManager;
import com.fenvimex.stubs.engine.Engine;
import com.fenvimex.stubs.market.MarketBillingService;
import com.fenvimex.stubs.server.StubServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store as the engine drives it: PaymentManager, the market stand-in and the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {
    private static final String SERVER = "https://game.platform.example";
    /**
     * Raised in every setUp, so each test runs as a user id of its own, starting at 501.
     */
    private static int lastUser = 500;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The native engine library named in GameStart's description; the engine calls the tests
        // read come from Engine.calls().
        System.loadLibrary("sempire");
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // A fresh game start: the singletons and the billing connection of an earlier test are gone.
        setStatic(PaymentManager.class, "mPaymentManager", null);
        setStatic(GooglePaymentManager.class, "s_cInstance", null);
        setStatic(BillingService.class, "mService", null);
        // An unpaid market is the default. Tests that need a purchase to go through set the flag
        // to true.
        setStatic(MarketBillingService.class, "paid", false);
        // The device's market: its billing service binds as the real one would.
        MarketBillingService market = Robolectric.setupService(MarketBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()), market.onBind(null));
        UrlRequestManager.setCommonParam(SERVER, "SamuraiEmpire/test", ++lastUser, "device", 3);
        // PaymentManager is attached to a plain activity, and the engine record is cleared after
        // this, so setup calls are not counted.
        PaymentManager.getInstance().onCreate(Robolectric.buildActivity(Activity.class).setup().get(), null);
        Engine.clear();
    }

    @Test
    public void initializeReportsReady() throws Exception {
        PaymentManager.storeInitialize();
        await("PaymentManager.onInitalize()");
        assertFalse(Engine.calls().contains("PaymentManager.purchaseFail(6)"));
    }

    @Test
    public void unpaidPurchaseShowsBuyPageAndIsCancelled() throws Exception {
        PaymentManager.storeInitialize();
        await("PaymentManager.onInitalize()");
        PaymentManager.storePurchaseItem("gold100");
        // With nothing paid, the market starts its buy page for the item and the purchase ends
        // with fail code 5, without any cash credit.
        await("PaymentManager.purchaseFail(5)");
        Intent buyPage = shadowOf(app).getNextStartedActivity();
        assertEquals("gold100", buyPage.getStringExtra("ITEM_ID"));
        assertFalse(Engine.calls().toString().contains("WithCash"));
    }

    @Test
    public void paidPurchaseIsCreditedConfirmedAndCleared() throws Exception {
        // With the market paid, the purchase is credited as 100 and the market gets a confirmation
        // for a "notify-" id. The stored signature is removed, and the product's count in its own
        // preference file becomes 1. until is needed there because that write is asynchronous.
        setStatic(MarketBillingService.class, "paid", true);
        PaymentManager.storeInitialize();
        await("PaymentManager.onInitalize()");
        PaymentManager.storePurchaseItem("gold100");
        await("PaymentManager.purchaseSuccessWithCash(100)");
        List<String> confirmed = MarketBillingService.confirmed;
        assertTrue(confirmed.get(confirmed.size() - 1).startsWith("notify-"));
        assertNull(prefs().getString("signature", null));
        SharedPreferences bought = app.getSharedPreferences("com.fenvimex.japanlife.d14m0nd5", Context.MODE_PRIVATE);
        until(() -> bought.getInt("gold100", 0) == 1);
    }

    @Test
    public void forgedStoredPurchaseIsResentAtInitializeAndRefused() throws Exception {
        // A stored purchase is sent again at initialize. The server refuses it with fail code 3,
        // nothing is credited, and readiness is never reported.
        storePurchase("gem30", "n-forged");
        PaymentManager.storeInitialize();
        await("PaymentManager.purchaseFail(3)");
        assertFalse(Engine.calls().toString().contains("WithCash"));
        assertFalse(Engine.calls().contains("PaymentManager.onInitalize()"));
    }

    @Test
    public void unreachableServerKeepsThePurchase() throws Exception {
        // Port 9 makes the request fail. The purchase stays stored ("sig" remains) so it can be
        // sent again on a later start.
        UrlRequestManager.setCommonParam("https://game.platform.example:9", "ua", ++lastUser, "device", 3);
        storePurchase("gem30", "n-kept");
        PaymentManager.storeInitialize();
        await("PaymentManager.purchaseFail(3)");
        assertEquals("sig", prefs().getString("signature", null));
    }

    @Test
    public void answerWithoutCashIsAnEncodingError() throws Exception {
        setStatic(MarketBillingService.class, "paid", true);
        // The count is taken before the purchase, so the wait is for exactly one new confirmation,
        // which comes even though the server's answer ends in fail code 11.
        int confirmed = MarketBillingService.confirmed.size();
        PaymentManager.storeInitialize();
        await("PaymentManager.onInitalize()");
        PaymentManager.storePurchaseItem("sword");
        await("PaymentManager.purchaseFail(11)");
        until(() -> MarketBillingService.confirmed.size() == confirmed + 1);
    }

    @Test
    public void purchaseFinishConfirmsTheNotification() throws Exception {
        PaymentManager.storeInitialize();
        await("PaymentManager.onInitalize()");
        PaymentManager.storePurchaseFinish("n-finish");
        until(() -> MarketBillingService.confirmed.contains("n-finish"));
    }

    @Test
    public void refundFromTheMarketIsReportedToTheEngine() throws Exception {
        PaymentManager.storeInitialize();
        await("PaymentManager.onInitalize()");
        // purchaseState 2 in the signed data marks a refund. The broadcast reaches the app's
        // receiver, and the engine gets the refunded product id.
        String signedData = "{\"nonce\":2,\"orders\":[{\"notificationId\":\"n-refund\",\"productId\":\"gold100\","
                + "\"purchaseState\":2,\"purchaseTime\":5}]}";
        app.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(app.getPackageName())
                .putExtra(Consts.INAPP_SIGNED_DATA, signedData).putExtra(Consts.INAPP_SIGNATURE, "sig"));
        await("GameActivity.OnMarketPaymentRefunded(gold100)");
    }

    @Test
    public void paymentServiceHandsThePurchaseToTheEngineAndPolls() throws Exception {
        // The engine gets the signature and data first. Then it is polled: the two answers of 1
        // precede the 0 that await waits for.
        Intent intent = new Intent(app, PaymentService.class).putExtra("signature", "sig").putExtra("signedData", "data");
        Robolectric.buildService(PaymentService.class, intent).create().startCommand(0, 1);
        await("PaymentManager.purchasePolling() -> 0");
        List<String> calls = Engine.calls();
        calls.removeIf("GameActivity.IsDebugMode()"::equals); // JLogger asks it when the game is the config
        assertEquals("PaymentManager.purchaseSuccess(sig, data)", calls.get(0));
        assertEquals("PaymentManager.purchasePolling() -> 1", calls.get(1));
        assertEquals("PaymentManager.purchasePolling() -> 1", calls.get(2));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A purchase that an earlier start stored and did not get confirmed by the server. */
    private void storePurchase(String productId, String notificationId) {
        // One order with the given notification id, an order id of "o-" plus that id, the product
        // and purchaseState 0.
        String signedData = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"" + notificationId
                + "\",\"orderId\":\"o-" + notificationId + "\",\"productId\":\"" + productId + "\",\"purchaseState\":0}]}";
        // commit writes at once, so the purchase is stored before initialize reads it.
        prefs().edit().putString("signature", "sig").putString("signedData", signedData).commit();
    }

    /** Plays the system's part: runs posted work and delivers started BillingService intents. */
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Only BillingService intents are run; other started intents are taken off the queue
            // and dropped.
            if (new ComponentName(app, BillingService.class).equals(started.getComponent())) {
                Robolectric.buildService(BillingService.class, started).create().startCommand(0, 1);
            }
        }
        // Gives background threads time between rounds; 1000 rounds come to at least 10 seconds.
        Thread.sleep(10);
    }

    private void await(String engineCall) throws Exception {
        until(() -> Engine.calls().contains(engineCall));
    }

    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            pump();
        }
        // Checks once more after the last round, and shows the engine calls if the condition was
        // not reached.
        assertTrue("not reached; engine calls: " + Engine.calls(), done.getAsBoolean());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields are set, so the receiver is null.
        field.set(null, value);
    }
}
