/*
 * Stand-in of the social networks the NP platform's social managers call beyond Twitter's and Weibo's routes:
 * Renren (its OAuth 2 page and REST server) and Facebook (the login and requests dialogs, the Graph API). Each
 * sign-in page answers as if the user had accepted: it redirects to the app's callback with a token. Users and
 * friends are derived from the app's key and the token; app requests are kept in memory. Every network's posts
 * and uploads are noted in posts.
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
    /** Facebook app requests by id: {id, message, from id, to id, app id}. */
    static final Map<String, String[]> appRequests = new ConcurrentHashMap<>();
    /** The friends' requests already sent to a user, as "friend/user". */
    static final java.util.Set<String> invited = ConcurrentHashMap.newKeySet();
    private static final AtomicLong ids = new AtomicLong(1000);

    private NpSocialRoutes() {
    }

    static void register() {
        StubServer.route("graph.renren.com", "/oauth/authorize", r -> page(r, "client_id", "redirect_uri", "#"));
        StubServer.route("api.renren.com", "/restserver.do", NpSocialRoutes::renren);
        StubServer.route("m.facebook.com", "/", NpSocialRoutes::facebookDialog);
        StubServer.route("graph.facebook.com", "/", NpSocialRoutes::graph);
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

    static StubServer.Response error(int status, String body) {
        return new StubServer.Response(status, "application/json", body);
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

    // ---- Facebook ----

    /** The login and requests dialogs. */
    static StubServer.Response facebookDialog(StubServer.Request r) throws Exception {
        if (r.path.endsWith("/dialog/oauth")) return page(r, "client_id", "redirect_uri", "#");
        if (!r.path.endsWith("/dialog/apprequests")) return null;
        String userId = tokens.get(String.valueOf(r.param("access_token")));
        String to = r.param("to"), redirect = r.param("redirect_uri");
        if (userId == null || to == null || redirect == null) return StubServer.Response.text(400, "token, to and redirect required");
        StringBuilder location = new StringBuilder(redirect + "?request=");
        String requestId = String.valueOf(ids.incrementAndGet());
        location.append(requestId);
        String[] recipients = to.split(",");
        for (int i = 0; i < recipients.length; i++) {
            appRequests.put(requestId + "_" + recipients[i], new String[] { requestId + "_" + recipients[i],
                    r.param("message"), userId, recipients[i], r.param("app_id") });
            location.append("&to%5B").append(i).append("%5D=").append(recipients[i]);
        }
        return redirect(location.toString());
    }

    static JSONObject fbUser(String userId) throws Exception {
        return new JSONObject().put("id", userId).put("name", name(userId));
    }

    /** The Graph API: the user, friends by FQL, feed and photo posts, app requests and their deletion. */
    static StubServer.Response graph(StubServer.Request r) throws Exception {
        Map<String, String> form = multipart(r);
        String userId = tokens.get(String.valueOf(form.get("access_token")));
        String path = r.path.replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+", "").replaceAll("/$", "");
        if (userId == null) {
            return error(400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
        }
        if (path.equals("/me")) return StubServer.Response.json(fbUser(userId).toString());
        if (path.equals("/fql")) {
            // Friends who use the app: those with an even id.
            boolean appUsers = String.valueOf(form.get("q")).contains("is_app_user=1");
            JSONArray data = new JSONArray();
            for (String id : friends(userId)) {
                if (!appUsers || Long.parseLong(id) % 2 == 0) data.put(new JSONObject().put("uid", Long.parseLong(id)).put("name", name(id)));
            }
            return StubServer.Response.json(new JSONObject().put("data", data).toString());
        }
        if (path.equals("/me/feed") || path.equals("/me/photos")) {
            String text = form.get("message"), picture = form.get("picture");
            if (!"POST".equals(r.method) || (path.equals("/me/photos") && picture == null)) {
                return error(400, "{\"error\":{\"message\":\"picture required\",\"type\":\"GraphMethodException\",\"code\":324}}");
            }
            posts.add("facebook " + userId + " " + text + (path.equals("/me/photos") ? " [" + picture + "]" : ""));
            return StubServer.Response.json(new JSONObject().put("id", userId + "_" + ids.incrementAndGet()).toString());
        }
        if (path.equals("/me/apprequests")) {
            // The requests the user received; each friend who uses the app has sent one, once.
            for (String friend : friends(userId)) {
                if (Long.parseLong(friend) % 2 == 0 && invited.add(friend + "/" + userId)) {
                    appRequests.put("7" + friend.substring(5) + "_" + userId,
                            new String[] { "7" + friend.substring(5) + "_" + userId, name(friend) + " invites you", friend, userId, "" });
                }
            }
            JSONArray data = new JSONArray();
            for (String[] req : appRequests.values()) {
                if (req[3].equals(userId)) {
                    data.put(new JSONObject().put("id", req[0]).put("message", req[1]).put("from", fbUser(req[2]))
                            .put("to", fbUser(req[3])).put("application", new JSONObject().put("id", req[4]).put("name", "app")));
                }
            }
            return StubServer.Response.json(new JSONObject().put("data", data).toString());
        }
        String[] req = appRequests.get(path.substring(1));
        if (("DELETE".equals(r.method) || "delete".equals(form.get("method"))) && req != null && req[3].equals(userId)) {
            appRequests.remove(req[0]);
            return StubServer.Response.json("true");
        }
        return null;
    }
}
