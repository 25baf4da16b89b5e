/*
 * Lazily builds one HttpClient shared by every caller, bound to a single static cookie store.
 * Session cookies set by one request therefore go with the next and can be read back, as NBConnect
 * does when it copies them into the WebView. TLS connections go through the nested socket factory,
 * which opens a plain socket, connects it, then layers an SSL socket over it and completes the
 * handshake before the client uses it.
 */
package com.fenvimex.platform.data;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * The shared HTTP client of the platform's server calls, and its cookie store.
 */
public class HTTPManager {
	private static final CookieStore s_cookieStore = new BasicCookieStore();
	private static HttpClient s_httpClient = null;

	public static CookieStore GetCookieStore() {
		return s_cookieStore;
	}

	/**
	 * Synchronized so two threads calling first cannot both build a client; later calls return the
	 * cached one.
	 */
	public static synchronized HttpClient GetHttpClient() {
		if (s_httpClient == null) {
			s_httpClient = HttpClients.custom().setDefaultCookieStore(s_cookieStore)
					.setSSLSocketFactory(new TlsSocketFactory()).build();
		}
		return s_httpClient;
	}

	/**
	 * TLS through the platform's default SSL socket factory, with the host name checked. (HttpClient's own
	 * SSLConnectionSocketFactory can't load beside the platform's legacy org.apache.http.conn.ssl classes.)
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, is passed down so the certificate is
			// checked against the name the caller asked for.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the SSL socket also closes the connected plain socket
			// beneath it.
			SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
			SSLParameters params = sslSocket.getSSLParameters();
			// HTTPS endpoint identification makes the handshake fail when the certificate does not
			// match target.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
			// The handshake runs here so a certificate or protocol failure surfaces as an
			// IOException from connectSocket, before any request is written.
			sslSocket.startHandshake();
			return sslSocket;
		}
	}
}
