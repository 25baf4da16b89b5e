/*
 * Stand-in for the remote services the code names (the platform's API, notification server and CDN, the game's
 * server, Twitter, mixi, Weibo, Facebook, Renren). The build maps their hosts to this machine (jdk.net.hosts.file)
 * and makes a certificate for them; this server answers, on ports 80 and 443, the few paths the code calls,
 * each answer computed from the request. Each service's paths are registered by a *Routes class beside this one.
 */
package com.fenvimex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request is parsed once into a Request (Host without its port, a gzip body inflated, query
 * and form parameters merged), logged to requests, then offered to the routes in registration
 * order; the first route whose host and path prefix match and whose handler returns non-null
 * answers, and anything else gets a 404.
 */
public final class StubServer {

    /** Answers one request; null means "not mine". */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public String method;
        public String host;
        public String path;
        public String query;
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public byte[] body;

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String cookie(String name) {
            String all = header("Cookie");
            if (all == null) return null;
            for (String part : all.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        public String bodyText() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        public int status;
        public String contentType;
        public byte[] body;
        public Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        public static Response json(String body) {
            return new Response(200, "application/json; charset=utf-8", body);
        }

        public static Response text(int status, String body) {
            return new Response(status, "text/plain; charset=utf-8", body);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class Route {
        final String host;
        final String pathPrefix;
        final Handler handler;

        Route(String host, String pathPrefix, Handler handler) {
            this.host = host;
            this.pathPrefix = pathPrefix;
            this.handler = handler;
        }
    }

    private static final List<Route> routes = new CopyOnWriteArrayList<>();
    /** Every request received, as "METHOD host path", for tests to read. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static boolean started;

    private StubServer() {
    }

    /** Registers a handler for a host ("*" for any) and a path prefix. */
    public static void route(String host, String pathPrefix, Handler handler) {
        routes.add(new Route(host, pathPrefix, handler));
    }

    /** Starts the server once per JVM, on the address the build's hosts file names. */
    public static synchronized void start() throws Exception {
        if (started) return;
        PlatformRoutes.register();
        FacebookRoutes.register();
        NpPlatformRoutes.register();
        TwitterRoutes.register();
        WeiboRoutes.register();
        MixiRoutes.register();
        NotificationRoutes.register();
        GameServerRoutes.register();
        NpSocialRoutes.register();
        AndroidHttp.install();

        InetAddress ip = InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1"));
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        http.createContext("/", StubServer::serve);
        http.start();

        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::serve);
        https.start();
        started = true;
    }

    private static void serve(HttpExchange exchange) {
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            request.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            request.path = exchange.getRequestURI().getPath();
            request.query = exchange.getRequestURI().getRawQuery();
            request.headers = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                request.body = readAll(in);
            }
            if (request.body.length > 0 && "gzip".equalsIgnoreCase(request.header("Content-Encoding"))) {
                request.body = readAll(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(request.body)));
            }
            parseParams(request.query, request.params);
            String type = request.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(request.bodyText(), request.params);
            }
            requests.add(request.method + " " + request.host + " " + request.path);

            Response response = null;
            for (Route route : routes) {
                if ((route.host.equals("*") || route.host.equalsIgnoreCase(request.host))
                        && request.path.startsWith(route.pathPrefix)) {
                    response = route.handler.handle(request);
                    if (response != null) break;
                }
            }
            if (response == null) response = Response.text(404, "no such path: " + request.path);
            for (Map.Entry<String, String> h : response.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            // A length of -1 tells HttpExchange to send no body, so an empty answer such as a
            // redirect goes out with no content.
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseParams(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }
}
