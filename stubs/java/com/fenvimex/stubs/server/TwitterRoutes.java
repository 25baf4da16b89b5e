/*
 * Stand-in of Twitter's API (api.twitter.com): the OAuth 1.0a request token, the authorize page (the user
 * approves at once), the access token, then the account, a status (also with media) and friend ids or profiles. Answers come from the
 * request's parameters and the tokens handed out here; the signed-in user is derived from the consumer key.
 */
package com.fenvimex.stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tokens live in two maps: a request token holds its callback, user and, once authorized,
 * verifier, and is removed when traded for an access token, which the /1.1/ routes look up on each
 * call.
 */
final class TwitterRoutes {
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final int FRIENDS = 3;
    private static final int PAGE = 2;
    /** Request token to {callback, user id, verifier}. */
    private static final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    /** Access token to user id. */
    private static final Map<String, Long> accessTokens = new ConcurrentHashMap<>();

    private TwitterRoutes() {
    }

    static void register() {
        StubServer.route("api.twitter.com", "/oauth/", request -> {
            Map<String, String> oauth = oauth(request);
            if (request.path.equals("/oauth/request_token")) {
                String key = oauth.get("oauth_consumer_key");
                // Only the presence of oauth_signature is checked; Twitter verifies it against the
                // consumer and token secrets, but the stub never does, and the secrets it hands
                // out are never used.
                if (key == null || oauth.get("oauth_signature") == null || oauth.get("oauth_callback") == null) {
                    return StubServer.Response.text(401, "not signed, or no callback");
                }
                String token = UUID.randomUUID().toString();
                requestTokens.put(token, new String[] {oauth.get("oauth_callback"), String.valueOf(userId(key)), null});
                return StubServer.Response.text(200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                        + "&oauth_callback_confirmed=true");
            }
            if (request.path.equals("/oauth/authorize")) {
                String token = String.valueOf(request.param("oauth_token"));
                String[] pending = requestTokens.get(token);
                if (pending == null) return StubServer.Response.text(401, "unknown request token");
                pending[2] = UUID.randomUUID().toString();
                String callback = pending[0] + (pending[0].contains("?") ? "&" : "?");
                return new StubServer.Response(302, "text/html", "").header("Location",
                        callback + "oauth_token=" + token + "&oauth_verifier=" + pending[2]);
            }
            if (request.path.equals("/oauth/access_token")) {
                String[] pending = requestTokens.get(String.valueOf(oauth.get("oauth_token")));
                if (pending == null || pending[2] == null || !pending[2].equals(oauth.get("oauth_verifier"))) {
                    return StubServer.Response.text(401, "Invalid request token or verifier");
                }
                requestTokens.remove(oauth.get("oauth_token"));
                String token = UUID.randomUUID().toString();
                accessTokens.put(token, Long.valueOf(pending[1]));
                return StubServer.Response.text(200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                        + "&user_id=" + pending[1] + "&screen_name=user" + pending[1]);
            }
            return null;
        });
        StubServer.route("api.twitter.com", "/1.1/", request -> {
            Long user = accessTokens.get(String.valueOf(oauth(request).get("oauth_token")));
            if (user == null) return error(401, 89, "Invalid or expired token.");
            if (request.path.equals("/1.1/account/verify_credentials.json")) {
                return StubServer.Response.json(user(user).toString());
            }
            boolean media = request.path.equals("/1.1/statuses/update_with_media.json");
            if ((media || request.path.equals("/1.1/statuses/update.json")) && request.method.equals("POST")) {
                Map<String, String> form = NpSocialRoutes.multipart(request);
                String status = form.get("status");
                if (status == null || status.isEmpty()) return error(403, 170, "Missing required parameter: status.");
                if (status.codePointCount(0, status.length()) > 140) return error(403, 186, "Status is over 140 characters.");
                if (media && form.get("media[]") == null) return error(403, 189, "Error creating status.");
                NpSocialRoutes.posts.add("twitter " + user + " " + status + (media ? " [" + form.get("media[]") + "]" : ""));
                long id = System.nanoTime();
                return StubServer.Response.json(new JSONObject().put("id", id).put("id_str", String.valueOf(id))
                        .put("text", status).put("user", user(user)).toString());
            }
            boolean list = request.path.equals("/1.1/friends/list.json");
            if (list || request.path.equals("/1.1/friends/ids.json")) {
                long of = request.param("user_id") == null ? user : Long.parseLong(request.param("user_id"));
                // A cursor is 64 bits, as Twitter's are: the index of the page's first id, shifted 32 bits.
                int cursor = request.param("cursor") == null ? 0 : (int) Math.max(0, Long.parseLong(request.param("cursor")) >> 32);
                JSONArray ids = new JSONArray();
                // Every user has a fixed three friends, ids user*10+1 to +3, served two per page
                // whatever count asks; e.g. user 5 gives 51 and 52, then at cursor 2<<32 gives 53
                // with next_cursor 0.
                for (int i = cursor; i < Math.min(FRIENDS, cursor + PAGE); i++) ids.put(list ? user(of * 10 + i + 1) : of * 10 + i + 1);
                long next = cursor + PAGE < FRIENDS ? (long) (cursor + PAGE) << 32 : 0;
                return StubServer.Response.json(new JSONObject().put(list ? "users" : "ids", ids).put("next_cursor", next)
                        .put("next_cursor_str", String.valueOf(next)).put("previous_cursor", 0).toString());
            }
            return null;
        });
    }

    /** The OAuth parameters of the request's Authorization header. */
    private static Map<String, String> oauth(StubServer.Request request) {
        Map<String, String> params = new ConcurrentHashMap<>();
        String header = request.header("Authorization");
        if (header == null) return params;
        Matcher m = OAUTH_PARAM.matcher(header);
        while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        // Some clients (twitter4j) send oauth_callback and oauth_verifier as form parameters.
        for (Map.Entry<String, String> p : request.params.entrySet()) {
            if (p.getKey().startsWith("oauth_")) params.putIfAbsent(p.getKey(), p.getValue());
        }
        return params;
    }

    private static long userId(String consumerKey) {
        return 100000 + Math.floorMod(consumerKey.hashCode(), 900000);
    }

    private static JSONObject user(long id) throws Exception {
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", "Twitter user " + id)
                .put("screen_name", "user" + id);
    }

    private static StubServer.Response error(int status, int code, String message) throws Exception {
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        return new StubServer.Response(status, "application/json; charset=utf-8",
                new JSONObject().put("errors", new JSONArray().put(error)).toString());
    }
}
