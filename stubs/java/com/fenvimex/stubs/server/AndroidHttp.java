/*
 * Host stand-in: one difference between Android's HttpURLConnection and the JDK's, on which the JVM host runs the
 * app. The Facebook SDK puts every Graph API connection in chunked streaming mode; Android then sends a GET with no
 * body, while the JDK insists on writing one and fails ("cannot write to a URLConnection if doOutput=false"). On
 * this host, connections to the Graph API keep that mode only for requests that write a body, as Android does.
 */
package com.fenvimex.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

final class AndroidHttp {
    private static final String HOST = "graph.facebook.com";

    private AndroidHttp() {
    }

    /** Installs the JVM's URL handlers once; another factory already in place is left alone. */
    static void install() {
        try {
            final URL https = new URL("https://" + HOST + "/"), http = new URL("http://" + HOST + "/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") && !protocol.equals("http") ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            // A URL made with the JDK's own handler, taken from the context URL.
                            URLConnection real = new URL(protocol.equals("https") ? https : http, u.toString()).openConnection();
                            return u.getHost().equals(HOST) ? new Connection(u, (HttpURLConnection) real) : real;
                        }

                        @Override
                        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                            return openConnection(u);
                        }

                        @Override
                        protected int getDefaultPort() {
                            return protocol.equals("https") ? 443 : 80;
                        }
                    });
        } catch (Error | IOException e) {
            System.err.println("AndroidHttp: " + e);
        }
    }

    /** The JDK's connection, with chunked streaming applied only once a body is written. */
    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection real;
        private int chunkLength = -1;

        Connection(URL url, HttpURLConnection real) {
            super(url);
            this.real = real;
        }

        @Override public void setChunkedStreamingMode(int length) { chunkLength = length; }
        @Override public OutputStream getOutputStream() throws IOException {
            if (chunkLength >= 0) real.setChunkedStreamingMode(chunkLength);
            return real.getOutputStream();
        }
        @Override public void setRequestMethod(String method) throws ProtocolException { real.setRequestMethod(method); }
        @Override public String getRequestMethod() { return real.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { real.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
        @Override public void setConnectTimeout(int timeout) { real.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { real.setReadTimeout(timeout); }
        @Override public void setDoOutput(boolean doOutput) { real.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return real.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { real.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { real.setUseCaches(useCaches); }
        @Override public void setInstanceFollowRedirects(boolean follow) { real.setInstanceFollowRedirects(follow); }
        @Override public void connect() throws IOException { real.connect(); }
        @Override public void disconnect() { real.disconnect(); }
        @Override public boolean usingProxy() { return real.usingProxy(); }
        @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return real.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return real.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return real.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return real.getHeaderFields(); }
        @Override public String getContentType() { return real.getContentType(); }
        @Override public int getContentLength() { return real.getContentLength(); }
        @Override public String getContentEncoding() { return real.getContentEncoding(); }
    }
}
