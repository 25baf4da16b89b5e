/*
 * Stand-in of Renren for the NP platform's RenrenManager: its OAuth 2 page and REST server. The sign-in page
 * answers as if the user had accepted: it redirects to the app's callback with a token. Users and friends are
 * derived from the app's key and the token. Every network's posts and uploads are noted in posts.
 */
package com.fenvimex.stubs.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NpSocialRoutes {
    /** Token to user id, per network. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Posts as "network user text [bytes of the image]", for tests to read. */
    public static final List<String> posts = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final AtomicLong ids = new AtomicLong(1000);

    private NpSocialRoutes() {
    }

    static void register() {
        StubServer.route("graph.renren.com", "/oauth/authorize", r -> page(r, "client_id", "redirect_uri", "#"));
        StubServer.route("api.renren.com", "/restserver.do", NpSocialRoutes::renren);
    }

    // ---- shared ----

    /** Ten digits derived from the seed. */
    static String digits(String seed) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(1_000_000_000L + new BigInteger(1, d).mod(BigInteger.valueOf(8_999_999_999L)).longValue());
    }

    static String name(String userId) {
        return "user" + userId.substring(userId.length() - 4);
    }

    /** A user's friends: three ids derived from the user's id. */
    static List<String> friends(String userId) throws Exception {
        List<String> friends = new ArrayList<>();
        for (int i = 1; i <= 3; i++) friends.add(digits(userId + "/friend" + i));
        return friends;
    }

    static StubServer.Response redirect(String location) {
        return new StubServer.Response(302, "text/plain", "").header("Location", location);
    }

    /** An OAuth 2 implicit-grant page: the user of the app (client id) accepts, the token goes in the redirect. */
    static StubServer.Response page(StubServer.Request r, String clientParam, String redirectParam, String sep)
            throws Exception {
        String client = r.param(clientParam), redirect = r.param(redirectParam);
        if (client == null || client.isEmpty() || redirect == null) return StubServer.Response.text(400, "client and redirect required");
        String userId = digits(r.host + "/" + client);
        String token = "at" + digits(userId + "/" + ids.incrementAndGet());
        tokens.put(token, userId);
        return redirect(redirect + sep + "access_token=" + token + "&expires_in=86400&uid=" + userId);
    }

    /** The form fields of a multipart body (files as their byte count). */
    static Map<String, String> multipart(StubServer.Request r) {
        Map<String, String> fields = new LinkedHashMap<>(r.params);
        String type = r.header("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) return fields;
        String boundary = "--" + type.replaceFirst(".*boundary=", "").replace("\"", "");
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !m.find()) continue;
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            boolean file = part.substring(0, head).contains("filename=") || part.substring(0, head).contains("octet-stream")
                    || part.substring(0, head).contains("image/");
            fields.put(m.group(1), file ? value.length() + " bytes"
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    // ---- Renren ----

    static StubServer.Response renren(StubServer.Request r) throws Exception {
        String userId = tokens.get(String.valueOf(r.param("access_token")));
        if (userId == null) return StubServer.Response.json("{\"error_code\":2002,\"error_msg\":\"invalid access_token\"}");
        switch (String.valueOf(r.param("method"))) {
        case "users.getLoggedInUser":
            return StubServer.Response.json(new JSONObject().put("uid", Long.parseLong(userId)).put("name", name(userId)).toString());
        case "friends.getFriends": {
            JSONArray friends = new JSONArray();
            for (String id : friends(userId)) friends.put(new JSONObject().put("id", Long.parseLong(id)).put("name", name(id)));
            return StubServer.Response.json(friends.toString());
        }
        case "share.share":
        case "photos.upload": {
            String upload = r.param("upload");
            String text = r.param("photos.upload".equals(r.param("method")) ? "caption" : "comment");
            if (text == null) return StubServer.Response.json("{\"error_code\":10001,\"error_msg\":\"text required\"}");
            posts.add("renren " + userId + " " + text + (upload == null ? " " + r.param("url")
                    : " [" + java.util.Base64.getDecoder().decode(upload).length + " bytes]"));
            return StubServer.Response.json(new JSONObject().put("id", ids.incrementAndGet()).toString());
        }
        default:
            return StubServer.Response.json("{\"error_code\":3,\"error_msg\":\"unknown method\"}");
        }
    }
}
