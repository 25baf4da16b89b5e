/*
 * Stand-in of Facebook for the Facebook SDK 3.23.1 under the game's FacebookDelegate and the NP platform's
 * FacebookManager: the Graph API (graph.facebook.com) and the dialogs (m.facebook.com). A tiny social network kept
 * in memory: an account is made by sending the sign-in form of the OAuth dialog (its "email" names the account);
 * every account is a friend of every other, and uses an app once it has signed in to it. Its tokens are the ones
 * that form issued, each for one account, app and scope. App requests are sent through the requests dialog and
 * deleted through the Graph API; posts are noted in NpSocialRoutes.posts; the SDK's own calls without a token (app
 * settings, app events) are answered from their parameters.
 */
package com.fenvimex.stubs.server;

import com.fenvimex.stubs.server.StubServer.Request;
import com.fenvimex.stubs.server.StubServer.Response;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class FacebookRoutes {
    private static final Pattern FRIENDS_FQL = Pattern.compile("(?i)SELECT\\s+(.+?)\\s+FROM\\s+user\\s+WHERE\\s+uid\\s+IN\\s*"
            + "\\(\\s*SELECT\\s+uid2\\s+FROM\\s+friend\\s+WHERE\\s+uid1\\s*=\\s*me\\(\\)\\s*\\)(?:\\s+AND\\s+is_app_user\\s*=\\s*([01]))?\\s*");

    /** What a token grants: the account, the app and the permissions. */
    private static final class Grant {
        final String uid;
        final String appId;
        final List<String> scopes;

        Grant(String uid, String appId, List<String> scopes) {
            this.uid = uid;
            this.appId = appId;
            this.scopes = scopes;
        }
    }

    /** Account id to name. */
    static final Map<String, String> accounts = new ConcurrentHashMap<>();
    static final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    /** App requests by their id as a recipient sees it ("request_recipient"): {app, from, to, message}. */
    static final Map<String, String[]> appRequests = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(100000);

    private FacebookRoutes() {
    }

    static void register() {
        StubServer.route("graph.facebook.com", "/", FacebookRoutes::graph);
        StubServer.route("m.facebook.com", "/", FacebookRoutes::dialog);
    }

    /** The path without the API version and the slashes around it, e.g. "/v2.2//fql" gives "fql". */
    private static String graphPath(Request r) {
        return r.path.replaceAll("/+", "/").replaceFirst("^/(v\\d+\\.\\d+/?)?", "").replaceFirst("/$", "");
    }

    private static Response graph(Request r) throws Exception {
        Map<String, String> form = NpSocialRoutes.multipart(r);
        String path = graphPath(r);
        Grant grant = tokens.get(String.valueOf(form.get("access_token")));
        if (grant == null && form.get("access_token") != null) return error(190, "Invalid OAuth access token.");
        if (path.endsWith("/activities") && "POST".equals(r.method)) {
            if (isBlank(form.get("event"))) return error(100, "(#100) Param event is required");
            return Response.json(new JSONObject().put("success", true).toString());
        }
        // Any DELETE is taken as deleting an app request by id, whereas Facebook's Graph API also
        // deletes other objects, such as posts.
        boolean user = path.equals("me") || path.startsWith("me/") || path.equals("fql") || "DELETE".equals(r.method);
        if (!user) {
            if (!"GET".equals(r.method) || path.isEmpty() || path.contains("/")) return error(100, "(#100) Unknown path: " + path);
            JSONObject app = new JSONObject().put("id", path);
            for (String field : String.valueOf(form.get("fields")).split(",")) {
                // Every supports_ or _enabled field is answered false whatever the app, whereas
                // Facebook returns the app's real settings.
                if (field.startsWith("supports_") || field.endsWith("_enabled")) app.put(field, false);
            }
            return Response.json(app.toString());
        }
        if (grant == null) return error(2500, "An active access token must be used to query information about the current user.");
        String me = grant.uid;
        if (path.equals("me") && "GET".equals(r.method)) {
            return Response.json(new JSONObject().put("id", me).put("name", accounts.get(me)).toString());
        }
        if (path.equals("fql") && "GET".equals(r.method)) {
            Matcher m = FRIENDS_FQL.matcher(String.valueOf(form.get("q")));
            if (!m.matches()) return error(601, "(#601) Parser error: unexpected query " + form.get("q"));
            JSONArray data = new JSONArray();
            for (Map.Entry<String, String> friend : accounts.entrySet()) {
                boolean appUser = usesApp(friend.getKey(), grant.appId);
                if (friend.getKey().equals(me) || (m.group(2) != null && appUser != m.group(2).equals("1"))) continue;
                JSONObject row = new JSONObject();
                for (String field : m.group(1).split("\\s*,\\s*")) {
                    if (field.equals("uid")) row.put("uid", Long.parseLong(friend.getKey()));
                    else if (field.equals("name")) row.put("name", friend.getValue());
                    else if (field.equals("is_app_user")) row.put("is_app_user", appUser);
                    else return error(602, "(#602) " + field + " is not a member of the user table.");
                }
                data.put(row);
            }
            return Response.json(new JSONObject().put("data", data).toString());
        }
        if ((path.equals("me/feed") || path.equals("me/photos")) && "POST".equals(r.method)) {
            if (!grant.scopes.contains("publish_actions") && !grant.scopes.contains("publish_stream")) {
                return error(200, "(#200) The user hasn't authorized the application to perform this action");
            }
            JSONObject post = new JSONObject().put("id", me + "_" + ids.incrementAndGet());
            String image = form.get("source") != null ? form.get("source") : form.get("picture");
            if (path.equals("me/photos")) {
                if (image == null) return error(324, "(#324) Requires upload file");
                post.put("post_id", me + "_" + ids.incrementAndGet());
            } else if (isBlank(form.get("message")) && isBlank(form.get("link"))) {
                return error(100, "(#100) Missing message or attachment");
            }
            NpSocialRoutes.posts.add("facebook " + me + " " + form.get("message") + (path.equals("me/photos") ? " [" + image + "]" : ""));
            return Response.json(post.toString());
        }
        if (path.equals("me/apprequests") && "GET".equals(r.method)) {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, String[]> e : appRequests.entrySet()) {
                String[] q = e.getValue();
                if (!q[2].equals(me) || !q[0].equals(grant.appId)) continue;
                data.put(new JSONObject().put("id", e.getKey()).put("message", q[3])
                        .put("application", new JSONObject().put("id", q[0]).put("name", q[0]))
                        .put("from", new JSONObject().put("id", q[1]).put("name", accounts.get(q[1])))
                        .put("to", new JSONObject().put("id", q[2]).put("name", accounts.get(q[2]))));
            }
            return Response.json(new JSONObject().put("data", data).toString());
        }
        if ("DELETE".equals(r.method)) {
            String[] q = appRequests.get(path);
            if (q == null || !q[2].equals(me) || !q[0].equals(grant.appId)) return error(100, "(#100) Invalid request id: " + path);
            appRequests.remove(path);
            return Response.json(new JSONObject().put("success", true).toString());
        }
        return error(100, "(#100) Unknown path: " + path);
    }

    /** The dialogs, sign-in (OAuth) and app requests: a GET shows the page, a POST is its form sent. */
    private static Response dialog(Request r) throws Exception {
        String path = graphPath(r);
        String back = r.param("redirect_uri");
        Grant grant = tokens.get(String.valueOf(r.param("access_token")));
        String self = esc(r.path + "?" + r.query);
        String cancel = back + "?error_code=4201&error_message=" + enc("User canceled the Dialog flow");
        if (path.equals("dialog/oauth") && !"POST".equals(r.method)) {
            return page("<form method=\"post\" action=\"" + self + "\">Email <input name=\"email\"><button>Log In</button></form>"
                    + "<a href=\"" + esc(cancel) + "\">Cancel</a>");
        }
        // Sign-in here takes only an email, whereas Facebook's login also asks for a password.
        if (path.equals("dialog/oauth") && !isBlank(r.param("email"))) {
            String appId = r.param("client_id");
            String email = r.param("email");
            if (isBlank(appId) || back == null) return Response.text(400, "client_id and redirect_uri are required");
            String uid = uid(email);
            accounts.putIfAbsent(uid, email.replaceFirst("@.*", ""));
            String scope = r.param("scope") == null ? "" : r.param("scope");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, new Grant(uid, appId, Arrays.asList(scope.split(","))));
            // The stub reports expires_in, but nothing ever removes a token from the map, so its
            // tokens never expire, unlike Facebook's.
            return redirect(back + "#access_token=" + token + "&expires_in=5184000&granted_scopes=" + enc(scope) + "&denied_scopes=");
        }
        if (path.equals("dialog/apprequests") && grant != null) {
            if (back == null) return Response.text(400, "redirect_uri is required");
            if (!"POST".equals(r.method)) {
                return page("<form method=\"post\" action=\"" + self + "\">" + esc(String.valueOf(r.param("message")))
                        + "<button>Send</button></form><a href=\"" + esc(cancel) + "\">Cancel</a>");
            }
            if (!grant.appId.equals(r.param("app_id"))) {
                return redirect(back + "?error_code=190&error_message=" + enc("Invalid OAuth access token."));
            }
            List<String> to = isBlank(r.param("to")) ? new ArrayList<>() : Arrays.asList(r.param("to").split(","));
            for (String uid : to) {
                if (uid.equals(grant.uid) || !accounts.containsKey(uid)) {
                    return redirect(back + "?error_code=100&error_message=" + enc("Param to must be friends of the sender: " + uid));
                }
            }
            if (to.isEmpty()) return redirect(back + "?error_code=100&error_message=" + enc("Param to is required"));
            String request = String.valueOf(ids.incrementAndGet());
            StringBuilder answer = new StringBuilder(back + "?request=" + request);
            for (int i = 0; i < to.size(); i++) {
                appRequests.put(request + "_" + to.get(i), new String[] {grant.appId, grant.uid, to.get(i), String.valueOf(r.param("message"))});
                answer.append("&").append(enc("to[" + i + "]")).append("=").append(to.get(i));
            }
            return redirect(answer.toString());
        }
        return null;
    }

    private static boolean usesApp(String uid, String appId) {
        for (Grant g : tokens.values()) {
            if (g.uid.equals(uid) && g.appId.equals(appId)) return true;
        }
        return false;
    }

    /** An account's id: fifteen digits derived from the name it signed in with. */
    static String uid(String email) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(100000000000000L + new BigInteger(1, digest).mod(BigInteger.valueOf(900000000000000L)).longValue());
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Response error(int code, String message) throws Exception {
        JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
        return new Response(400, "application/json; charset=utf-8", new JSONObject().put("error", error).toString());
    }

    private static Response redirect(String location) {
        return new Response(302, "text/html; charset=utf-8", "").header("Location", location);
    }

    private static Response page(String body) {
        return new Response(200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
