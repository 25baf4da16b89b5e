/*
 * Stand-in of the platform's API server: the NB device login. Each device gets its own fenvimex id, derived
 * from the app id and the hashed device id it sends, and a session cookie; the registration reward for a session;
 * the NB dashboard page (`/contents/index.html`, `index-dev.html` on development): the platform's name and a Close
 * control that calls the Cordova bridge's `closeDashboard`.
 */
package com.fenvimex.stubs.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class PlatformRoutes {
    private static final String DASHBOARD = "<!DOCTYPE html><html><head><title>Fenvimex Platform</title></head><body>"
            + "<h1>Fenvimex Platform</h1><button onclick=\"window._cordovaNative.exec('NBJSConnect', 'closeDashboard', "
            + "'close', '[]')\">Close</button></body></html>";
    /** Session cookie to fenvimex id. */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();

    private PlatformRoutes() {
    }

    static void register() {
        StubServer.route("*", "/api/device/login", request -> {
            String appId = request.param("app_id");
            String deviceId = request.param("device_id");
            if (!"POST".equals(request.method) || appId == null || appId.isEmpty() || deviceId == null) {
                return StubServer.Response.text(400, "app_id and device_id are required");
            }
            String fenvimexId = fenvimexId(appId, deviceId);
            JSONObject info = new JSONObject().put("app_id", appId).put("device_id", deviceId).put("host", request.host);
            JSONObject body = new JSONObject().put("fenvimex_id", fenvimexId).put("device_info", info.toString());
            String session = UUID.randomUUID().toString();
            sessions.put(session, fenvimexId);
            return StubServer.Response.json(body.toString()).header("Set-Cookie", "nbpf_session=" + session + "; Path=/");
        });
        StubServer.route("*", "/api/registration/reward", request -> {
            String fenvimexId = sessions.get(String.valueOf(request.cookie("nbpf_session")));
            if (fenvimexId == null) return StubServer.Response.text(401, "not logged in");
            return StubServer.Response.json(new JSONObject().put("fenvimex_id", fenvimexId).put("rewarded", true).toString());
        });
        for (String page : new String[] {"/contents/index.html", "/contents/index-dev.html"}) {
            StubServer.route("*", page, request -> new StubServer.Response(200, "text/html; charset=utf-8", DASHBOARD));
        }
    }

    /** The id the platform gives a device: ten digits derived from the app and the device. */
    static String fenvimexId(String appId, String deviceId) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((appId + "/" + deviceId).getBytes(StandardCharsets.UTF_8));
        return String.format("%010d", new BigInteger(1, digest).mod(BigInteger.valueOf(10_000_000_000L)));
    }
}
