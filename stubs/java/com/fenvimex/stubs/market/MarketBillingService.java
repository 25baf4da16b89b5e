/*
 * Stand-in for the market's in-app billing service (billing protocol version 2), which the app store provides
 * and this machine does not have. It binds as that service would and answers unpaid: billing is supported, a
 * purchase request gets its buy page, and the buy page comes back cancelled by the user. Only tests may set it
 * paid (the private field `paid`, by reflection); then the buy page comes back bought, the purchase is notified,
 * and the purchase information comes as a purchase-state change with signed data naming the product. Every
 * answer is broadcast to the requesting package, as the market does.
 */
package com.fenvimex.stubs.market;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    /** Unpaid unless a test sets it. */
    private static boolean paid = false;
    /** Notification ids that apps confirmed, in order. */
    public static final List<String> confirmed = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, JSONObject> orders = new HashMap<>();
    private static long lastRequestId;
    private static KeyPair keys;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                return answer(request);
            }
        };
    }

    private synchronized Bundle answer(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String app = request.getString("PACKAGE_NAME");
        long requestId = ++lastRequestId;
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putLong("REQUEST_ID", requestId);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        } else if ("REQUEST_PURCHASE".equals(method)) {
            String item = request.getString("ITEM_ID");
            Intent buyPage = new Intent("com.android.vending.billing.BUY_PAGE").setPackage("com.android.vending")
                    .putExtra("ITEM_ID", item).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            response.putParcelable("PURCHASE_INTENT",
                    PendingIntent.getActivity(this, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
            handler.post(() -> buyPageClosed(app, requestId, item, request.getString("DEVELOPER_PAYLOAD")));
            return response;
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            long nonce = request.getLong("NONCE");
            String[] ids = request.getStringArray("NOTIFY_IDS");
            handler.post(() -> purchaseStateChanged(app, nonce, ids));
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                orders.remove(id);
                confirmed.add(id);
            }
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        handler.post(() -> respond(app, requestId, RESULT_OK));
        return response;
    }

    private synchronized void buyPageClosed(String app, long requestId, String item, String payload) {
        if (!paid) {
            respond(app, requestId, RESULT_USER_CANCELED);
            return;
        }
        respond(app, requestId, RESULT_OK);
        String notificationId = "notify-" + requestId;
        try {
            orders.put(notificationId, new JSONObject().put("notificationId", notificationId)
                    .put("orderId", "order-" + requestId).put("packageName", app).put("productId", item)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .putOpt("developerPayload", payload));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        send(app, new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
    }

    private synchronized void purchaseStateChanged(String app, long nonce, String[] ids) {
        try {
            JSONArray found = new JSONArray();
            for (String id : ids) {
                if (orders.containsKey(id)) found.put(orders.get(id));
            }
            String signedData = new JSONObject().put("nonce", nonce).put("orders", found).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(signedData.getBytes(StandardCharsets.UTF_8));
            send(app, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                    .putExtra("inapp_signed_data", signedData)
                    .putExtra("inapp_signature", Base64.getEncoder().encodeToString(signer.sign())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized KeyPair keys() throws GeneralSecurityException {
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        return keys;
    }

    /** The market's public key, with which a game server checks the signed data of a purchase. */
    public static PublicKey publicKey() throws GeneralSecurityException {
        return keys().getPublic();
    }

    private void respond(String app, long requestId, int responseCode) {
        send(app, new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
                .putExtra("response_code", responseCode));
    }

    private void send(String app, Intent intent) {
        sendBroadcast(intent.setPackage(app));
    }
}
