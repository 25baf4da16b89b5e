/*
 * Stand-in of the platform's API server for the NP platform (com.fenvimex.platform.api.NPConnection): device
 * login, the account a device is bound to, the profile and its linked networks, the push token, support tickets,
 * the FAQ and account migration. It keeps its accounts in memory; every answer is computed from the request and
 * that state.
 */
package com.fenvimex.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class NpPlatformRoutes {
    private static final String[] HOSTS = {"dev2-api.platform.example", "st-api.platform.example", "connect.platform.example"};
    private static final String[] NETWORKS = {"facebook", "twitter", "renren", "weibo"};
    /** The FAQ the server holds: per category, its name then question and answer pairs. */
    private static final String[][] FAQ = {
        {"Account", "How do I keep my game on a new device?",
            "Open Migration on your old device, get a code and enter it on the new one."},
        {"Payment", "I paid but got nothing.", "Restart the game; if the item is still missing, contact support."},
    };

    /** Tickets received, as the JSON the client sent, for tests to read. */
    public static final List<JSONObject> tickets = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, String> deviceAccounts = new HashMap<>();
    private static final Map<String, String> tokenDevices = new HashMap<>();
    private static final Map<String, JSONObject> profiles = new HashMap<>();
    private static final Map<String, String> migrationCodes = new HashMap<>();
    private static final Map<String, String> deviceTokens = new HashMap<>();

    private NpPlatformRoutes() {
    }

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/np/", NpPlatformRoutes::handle);
        }
    }

    private static synchronized StubServer.Response handle(StubServer.Request request) throws Exception {
        if (!"POST".equals(request.method)) {
            return StubServer.Response.text(405, "POST only");
        }
        if (request.path.equals("/np/connect")) {
            String deviceId = request.param("device_id");
            if (deviceId == null || deviceId.isEmpty()) {
                return StubServer.Response.text(400, "device_id is required");
            }
            if (!deviceAccounts.containsKey(deviceId)) {
                newAccount(deviceId);
            }
            String token = UUID.randomUUID().toString();
            tokenDevices.put(token, deviceId);
            return StubServer.Response.json(new JSONObject().put("device_id", deviceId)
                    .put("fenvimex_id", deviceAccounts.get(deviceId)).put("auth_token", token).toString());
        }
        String deviceId = tokenDevices.get(String.valueOf(request.param("auth_token")));
        if (deviceId == null) {
            return StubServer.Response.text(401, "unknown auth_token");
        }
        String fenvimexId = deviceAccounts.get(deviceId);
        switch (request.path) {
        case "/np/account":
            return StubServer.Response.json(new JSONObject().put("fenvimex_id", fenvimexId).toString());
        case "/np/profile":
            return StubServer.Response.json(profiles.get(fenvimexId).toString());
        case "/np/device_token": {
            String token = request.param("device_token");
            if (token == null || token.isEmpty()) {
                return StubServer.Response.text(400, "device_token is required");
            }
            deviceTokens.put(deviceId, token);
            return StubServer.Response.json(new JSONObject().put("device_token", token).toString());
        }
        case "/np/ticket": {
            JSONObject ticket = new JSONObject(String.valueOf(request.param("ticket")));
            for (String field : new String[] {"emails", "description", "category", "platform", "locale"}) {
                if (ticket.optString(field).isEmpty()) {
                    return StubServer.Response.text(400, field + " is required");
                }
            }
            ticket.put("fenvimex_id", fenvimexId);
            tickets.add(ticket);
            return StubServer.Response.json(new JSONObject().put("ticket_id", tickets.size()).toString());
        }
        case "/np/faq":
            return new StubServer.Response(200, "text/xml; charset=utf-8", faqXml());
        case "/np/linkage": {
            String sns = String.valueOf(request.param("sns"));
            String userId = request.param("sns_user_id");
            if (!Arrays.asList(NETWORKS).contains(sns) || userId == null || userId.isEmpty()) {
                return StubServer.Response.text(400, "sns and sns_user_id are required");
            }
            new JSONObject(String.valueOf(request.param("access_token")));
            JSONObject profile = profiles.get(fenvimexId).put(sns + "_id", userId);
            return StubServer.Response.json(profile.toString());
        }
        case "/np/migration/code": {
            String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            migrationCodes.put(code, fenvimexId);
            return StubServer.Response.json(new JSONObject().put("code", code).toString());
        }
        case "/np/migration/take": {
            String account = migrationCodes.remove(String.valueOf(request.param("code")));
            if (account == null) {
                return StubServer.Response.text(404, "unknown code");
            }
            // The account moves: the devices that had it start over with a new account.
            for (String device : new ArrayList<>(deviceAccounts.keySet())) {
                if (account.equals(deviceAccounts.get(device)) && !device.equals(deviceId)) {
                    newAccount(device);
                }
            }
            deviceAccounts.put(deviceId, account);
            return StubServer.Response.json(new JSONObject().put("fenvimex_id", account).toString());
        }
        default:
            return null;
        }
    }

    /** Binds the device to a new account with a name made from its id. */
    private static void newAccount(String deviceId) throws Exception {
        String fenvimexId = PlatformRoutes.fenvimexId("np-" + profiles.size(), deviceId);
        profiles.put(fenvimexId, new JSONObject().put("fenvimex_id", fenvimexId)
                .put("display_name", "Player " + fenvimexId.substring(6)));
        deviceAccounts.put(deviceId, fenvimexId);
    }

    private static String faqXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><categories>");
        for (String[] category : FAQ) {
            xml.append("<category><catname>").append(category[0]).append("</catname>");
            for (int i = 1; i + 1 < category.length; i += 2) {
                xml.append("<qa><question>").append(category[i]).append("</question><answer>")
                        .append(category[i + 1]).append("</answer></qa>");
            }
            xml.append("</category>");
        }
        return xml.append("</categories>").toString();
    }
}
