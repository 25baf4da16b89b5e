/*
 * Stand-in of Weibo's API (api.weibo.com): the OAuth 2 authorize page (implicit grant; the user approves at
 * once), then the uid, a user's profile, a status (also with a picture) and friend ids or profiles. Answers
 * come from the request's parameters and the tokens handed out here; the signed-in user is derived from the app key.
 */
package com.fenvimex.stubs.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An access token issued by the authorize route maps to its uid in tokens, and every /2/ call
 * resolves its user through uid() before choosing the path.
 */
final class WeiboRoutes {
    private static final int FRIENDS = 3;
    private static final int PAGE = 2;
    private static final long EXPIRES_IN = 86400;
    /** Access token to uid. */
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();

    private WeiboRoutes() {
    }

    static void register() {
        StubServer.route("api.weibo.com", "/oauth2/authorize", request -> {
            String appKey = request.param("client_id");
            String redirect = request.param("redirect_uri");
            // Any client_id and redirect_uri are accepted, unlike Weibo, which checks both against
            // the registered app; only their presence and response_type=token are checked.
            if (redirect == null || redirect.isEmpty()) return error(400, 21322, "redirect_uri_mismatch", request);
            if (appKey == null || appKey.isEmpty() || !"token".equals(request.param("response_type"))) {
                return redirect(redirect + "?error=invalid_request&error_code=21323");
            }
            long uid = 1000000000L + Math.floorMod(appKey.hashCode(), 900000000);
            String token = UUID.randomUUID().toString();
            tokens.put(token, uid);
            return redirect(redirect + "#access_token=" + token + "&remind_in=" + EXPIRES_IN + "&expires_in=" + EXPIRES_IN
                    + "&uid=" + uid);
        });
        StubServer.route("api.weibo.com", "/2/", request -> {
            Long uid = uid(request);
            if (uid == null) return error(401, 21332, "invalid_access_token", request);
            if (request.path.equals("/2/account/get_uid.json")) {
                return StubServer.Response.json(new JSONObject().put("uid", uid).toString());
            }
            if (request.path.equals("/2/users/show.json")) {
                String of = request.param("uid");
                if (of == null || !of.matches("\\d+")) return error(400, 10008, "param error, uid is required", request);
                return StubServer.Response.json(user(Long.parseLong(of)).toString());
            }
            boolean upload = request.path.equals("/2/statuses/upload.json");
            if ((upload || request.path.equals("/2/statuses/update.json")) && request.method.equals("POST")) {
                Map<String, String> form = NpSocialRoutes.multipart(request);
                String status = form.get("status");
                if (status == null || status.isEmpty()) return error(400, 10016, "miss required parameter (status)", request);
                if (status.codePointCount(0, status.length()) > 140) {
                    return error(400, 20012, "Text too long, please input text less than 140 characters!", request);
                }
                if (upload && form.get("pic") == null) return error(400, 10016, "miss required parameter (pic)", request);
                NpSocialRoutes.posts.add("weibo " + uid + " " + status + (upload ? " [" + form.get("pic") + "]" : ""));
                long id = System.nanoTime();
                return StubServer.Response.json(new JSONObject().put("id", id).put("idstr", String.valueOf(id))
                        .put("text", status).put("user", user(uid)).toString());
            }
            boolean users = request.path.equals("/2/friendships/friends.json");
            if (users || request.path.equals("/2/friendships/friends/ids.json")) {
                String of = request.param("user_id") != null ? request.param("user_id") : request.param("uid");
                long user = of == null ? uid : Long.parseLong(of);
                // A fixed three friends, uid*10+1 to +3, two per page with plain index cursors,
                // whatever count asks; e.g. cursor 0 gives two ids and next_cursor 2, cursor 2
                // gives the last with 0.
                int cursor = request.param("cursor") == null ? 0 : Math.max(0, Integer.parseInt(request.param("cursor")));
                JSONArray ids = new JSONArray();
                for (int i = cursor; i < Math.min(FRIENDS, cursor + PAGE); i++) ids.put(users ? user(user * 10 + i + 1) : user * 10 + i + 1);
                int next = cursor + PAGE < FRIENDS ? cursor + PAGE : 0;
                return StubServer.Response.json(new JSONObject().put(users ? "users" : "ids", ids).put("next_cursor", next)
                        .put("previous_cursor", cursor).put("total_number", FRIENDS).toString());
            }
            return null;
        });
    }

    /** The uid whose token the request carries (access_token parameter or OAuth2 header), null if none. */
    static Long uid(StubServer.Request request) {
        String token = request.param("access_token");
        String header = request.header("Authorization");
        if (token == null && header != null && header.startsWith("OAuth2 ")) token = header.substring(7);
        return token == null ? null : tokens.get(token);
    }

    static JSONObject user(long uid) throws Exception {
        return new JSONObject().put("id", uid).put("idstr", String.valueOf(uid)).put("screen_name", "weibo" + uid)
                .put("name", "weibo" + uid);
    }

    static StubServer.Response error(int status, int code, String message, StubServer.Request request) throws Exception {
        return new StubServer.Response(status, "application/json; charset=utf-8", new JSONObject().put("error", message)
                .put("error_code", code).put("request", request.path).toString());
    }

    private static StubServer.Response redirect(String location) {
        return new StubServer.Response(302, "text/html", "").header("Location", location);
    }
}
