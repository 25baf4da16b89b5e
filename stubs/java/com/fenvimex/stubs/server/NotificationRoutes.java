/*
 * Stand-in of the platform's notification server: keeps the GCM registration ids that devices post, per app.
 */
package com.fenvimex.stubs.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class NotificationRoutes {
    /** App id to the registration ids registered for it. */
    static final Map<String, Set<String>> registrations = new ConcurrentHashMap<>();

    private NotificationRoutes() {
    }

    static void register() {
        for (String host : new String[] {"notifications.platform.example", "st-notifications.platform.example",
                "staging-notifications.platform.example"}) {
            StubServer.route(host, "/register", request -> answer(request, true));
            StubServer.route(host, "/unregister", request -> answer(request, false));
        }
    }

    private static StubServer.Response answer(StubServer.Request request, boolean add) {
        String regId = request.param("regId");
        String appId = request.param("app_id");
        if (!"POST".equals(request.method) || regId == null || regId.isEmpty() || appId == null || appId.isEmpty()) {
            return StubServer.Response.text(400, "regId and app_id are required");
        }
        Set<String> ids = registrations.computeIfAbsent(appId, k -> ConcurrentHashMap.newKeySet());
        boolean changed = add ? ids.add(regId) : ids.remove(regId);
        return StubServer.Response.text(200, (add ? "registered " : "unregistered ") + regId + (changed ? "" : " (no change)"));
    }
}
