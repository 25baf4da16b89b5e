/*
 * Host part of the stand-ins (the game runs on the JVM under Robolectric): Android's HttpURLConnection lets a
 * request without a body (a GET, a DELETE) keep the chunked streaming mode that a client sets on every
 * connection, as the Facebook SDK 3.23.1 does; the JDK's fails such a request before sending it ("cannot write
 * to a URLConnection if doOutput=false"). Installed for https by FacebookRoutes.register(), this handler gives
 * the JDK's connections Android's behaviour: the streaming mode applies only to a request that has a body.
 */
package com.fenvimex.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

final class AndroidHttps extends URLStreamHandler {
    /** A URL made before the factory, so that URLs made against it open with the JDK's own https handler. */
    private final URL jdk;

    private AndroidHttps(URL jdk) {
        this.jdk = jdk;
    }

    static void install() throws IOException {
        URL jdk = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AndroidHttps(jdk) : null);
        } catch (Error alreadyInstalled) {
            // one factory per JVM: installed by an earlier start
        }
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new Connection(url, (HttpsURLConnection) new URL(jdk, url.toExternalForm()).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new Connection(url, (HttpsURLConnection) new URL(jdk, url.toExternalForm()).openConnection(proxy));
    }

    /** The JDK's connection, with the chunked streaming mode held back until the request is known to have a body. */
    private static final class Connection extends HttpsURLConnection {
        private final HttpsURLConnection d;
        private int chunk;

        Connection(URL url, HttpsURLConnection delegate) {
            super(url);
            d = delegate;
        }

        private HttpsURLConnection ready() {
            if (chunk != 0 && d.getDoOutput()) d.setChunkedStreamingMode(chunk);
            chunk = 0;
            return d;
        }

        @Override public void setChunkedStreamingMode(int chunkLength) { chunk = chunkLength <= 0 ? 4096 : chunkLength; }
        @Override public void connect() throws IOException { ready().connect(); }
        @Override public OutputStream getOutputStream() throws IOException { return ready().getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return ready().getInputStream(); }
        @Override public InputStream getErrorStream() { return ready().getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return ready().getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return ready().getResponseMessage(); }
        @Override public String getHeaderField(String name) { return ready().getHeaderField(name); }
        @Override public String getHeaderField(int n) { return ready().getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return ready().getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return ready().getHeaderFields(); }
        @Override public long getHeaderFieldDate(String name, long fallback) { return ready().getHeaderFieldDate(name, fallback); }
        @Override public String getContentType() { return ready().getContentType(); }
        @Override public String getContentEncoding() { return ready().getContentEncoding(); }
        @Override public long getContentLengthLong() { return ready().getContentLengthLong(); }
        @Override public int getContentLength() { return ready().getContentLength(); }
        @Override public Object getContent() throws IOException { return ready().getContent(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public void setFixedLengthStreamingMode(int length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { d.setRequestMethod(method); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void setInstanceFollowRedirects(boolean follow) { d.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public void setDoOutput(boolean on) { d.setDoOutput(on); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setDoInput(boolean on) { d.setDoInput(on); }
        @Override public boolean getDoInput() { return d.getDoInput(); }
        @Override public void setUseCaches(boolean on) { d.setUseCaches(on); }
        @Override public boolean getUseCaches() { return d.getUseCaches(); }
        @Override public void setIfModifiedSince(long since) { d.setIfModifiedSince(since); }
        @Override public void setAllowUserInteraction(boolean on) { d.setAllowUserInteraction(on); }
        @Override public void setConnectTimeout(int ms) { d.setConnectTimeout(ms); }
        @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
        @Override public void setReadTimeout(int ms) { d.setReadTimeout(ms); }
        @Override public int getReadTimeout() { return d.getReadTimeout(); }
        @Override public void setRequestProperty(String key, String value) { d.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { d.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return d.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void setHostnameVerifier(HostnameVerifier v) { d.setHostnameVerifier(v); }
        @Override public HostnameVerifier getHostnameVerifier() { return d.getHostnameVerifier(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory f) { d.setSSLSocketFactory(f); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return d.getSSLSocketFactory(); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return d.getPeerPrincipal(); }
        @Override public Principal getLocalPrincipal() { return d.getLocalPrincipal(); }
        @Override public String toString() { return d.toString(); }
    }
}
