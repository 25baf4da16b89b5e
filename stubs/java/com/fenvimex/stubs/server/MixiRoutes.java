/*
 * Stand-in of mixi's Graph API: the authorize page (mixi.jp; the user approves at once), the token endpoint
 * (secure.mixi-platform.com) and the API (api.mixi-platform.com): the user's profile, friends (in pages of two
 * from the request's startIndex) and a voice status. Answers come from the request's parameters and the codes and
 * tokens handed out here; the signed-in user is derived from the client id.
 */
package com.fenvimex.stubs.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MixiRoutes {
    private static final int FRIENDS = 3;
    private static final int PAGE = 2;
    /** Authorization code to {client id, redirect uri, scope}. */
    private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Access token to user id. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private MixiRoutes() {
    }

    static void register() {
        StubServer.route("mixi.jp", "/connect_authorize.pl", request -> {
            String clientId = request.param("client_id");
            String redirect = request.param("redirect_uri");
            if (clientId == null || redirect == null || !"code".equals(request.param("response_type"))) {
                return StubServer.Response.text(400, "client_id, redirect_uri and response_type=code are required");
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] {clientId, redirect, String.valueOf(request.param("scope"))});
            return new StubServer.Response(302, "text/html", "").header("Location",
                    redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        });
        StubServer.route("secure.mixi-platform.com", "/2/token", request -> {
            String[] grant = codes.remove(String.valueOf(request.param("code")));
            // The client secret is only checked for being non-empty, unlike mixi, which refuses a
            // secret that does not match the client.
            if (request.param("client_secret") == null || request.param("client_secret").isEmpty()) {
                return error(401, "invalid_client");
            }
            // Only grant_type=authorization_code is accepted, and the refresh token handed out is
            // never stored, unlike mixi, which also takes grant_type=refresh_token.
            if (!"authorization_code".equals(request.param("grant_type")) || grant == null
                    || !grant[0].equals(request.param("client_id")) || !grant[1].equals(request.param("redirect_uri"))) {
                return error(400, "invalid_grant");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, "mx" + Integer.toString(Math.floorMod(grant[0].hashCode(), 1 << 30), 36));
            return StubServer.Response.json(new JSONObject().put("access_token", token)
                    .put("refresh_token", UUID.randomUUID().toString()).put("expires_in", 900).put("scope", grant[2])
                    .put("token_type", "Bearer").toString());
        });
        StubServer.route("api.mixi-platform.com", "/2/", request -> {
            // Tokens here never expire despite the expires_in they were given, unlike mixi's,
            // which stop working after that time.
            String user = tokens.get(String.valueOf(request.param("oauth_token")));
            if (user == null) return error(401, "invalid_token").header("WWW-Authenticate", "OAuth error='invalid_token'");
            if (request.path.equals("/2/people/@me/@self")) {
                return StubServer.Response.json(new JSONObject().put("entry", person(user)).toString());
            }
            if (request.path.equals("/2/people/@me/@friends")) {
                int start = request.param("startIndex") == null ? 0 : Integer.parseInt(request.param("startIndex"));
                JSONArray entry = new JSONArray();
                for (int i = start; i < Math.min(FRIENDS, start + PAGE); i++) entry.put(person(user + "f" + (i + 1)));
                return StubServer.Response.json(new JSONObject().put("entry", entry).put("totalResults", FRIENDS)
                        .put("startIndex", start).put("itemsPerPage", PAGE).toString());
            }
            if (request.path.equals("/2/voice/statuses") && request.method.equals("POST")) {
                String status = request.param("status");
                if (status == null || status.isEmpty() || status.codePointCount(0, status.length()) > 150) {
                    return error(400, "invalid_request");
                }
                NpSocialRoutes.posts.add("mixi " + user + " " + status);
                return StubServer.Response.json(new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("text", status).put("user", person(user)).toString());
            }
            return null;
        });
    }

    private static JSONObject person(String id) throws Exception {
        return new JSONObject().put("id", id).put("displayName", "mixi " + id).put("name", "mixi " + id);
    }

    private static StubServer.Response error(int status, String error) throws Exception {
        return new StubServer.Response(status, "application/json; charset=utf-8",
                new JSONObject().put("error", error).toString());
    }
}
