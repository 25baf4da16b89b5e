/*
 * Stand-in of the game's own server: the cash shop's purchase check, `<base>/shop/purchase/cash`. It takes the
 * market's signed purchase data, credits the user with the cash each purchased product gives (the number that
 * ends its product id), and answers the orders' notification ids and the user's cash (no "cash" while the user
 * has none). A request whose signature the market's public key does not verify (SHA1withRSA) is refused.
 */
package com.fenvimex.stubs.server;

import com.fenvimex.stubs.market.MarketBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameServerRoutes {
    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)$");
    private static final Map<String, Integer> cash = new HashMap<>();

    private GameServerRoutes() {
    }

    static void register() {
        StubServer.route("game.platform.example", "/shop/purchase/cash", request -> {
            String signature = request.param("signature");
            String signedData = request.param("signed_data");
            if (!"POST".equals(request.method) || signature == null || signedData == null
                    || !signedByMarket(signature, signedData)) {
                return StubServer.Response.text(403, "signed_data with the market's signature is required");
            }
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            JSONArray answered = new JSONArray();
            int credit = 0;
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                answered.put(new JSONObject().put("notificationId", order.optString("notificationId"))
                        .put("orderId", order.optString("orderId")));
                Matcher number = TRAILING_NUMBER.matcher(order.optString("productId"));
                if (order.optInt("purchaseState", -1) == 0 && number.find()) {
                    credit += Integer.parseInt(number.group(1));
                }
            }
            String user = request.param("user_id");
            int total;
            synchronized (cash) {
                total = cash.merge(user, credit, Integer::sum);
            }
            JSONObject userInfo = new JSONObject().put("user_id", user);
            if (total > 0) userInfo.put("cash", total);
            return StubServer.Response.json(new JSONObject().put("orders", answered).put("user_info", userInfo).toString());
        });
    }

    private static boolean signedByMarket(String signature, String signedData) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(MarketBillingService.publicKey());
            check.update(signedData.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false; // not Base64, or not the key's length: not the market's signature
        }
    }
}
