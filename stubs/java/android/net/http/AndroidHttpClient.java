// Stand-in for android.net.http.AndroidHttpClient (gone from current Android): hands on to Apache
// HttpClient 4.5. Reads the system property cloudfeedlr.hosts (host=127.0.0.1:PORT,...) and sends a
// request for https://HOST/... of a mapped HOST to http://127.0.0.1:PORT/... instead.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Every request passes through redirect before the Apache client sees it, a rewrite Android's own
 * class never makes.
 */
public final class AndroidHttpClient {

	private final CloseableHttpClient client;

	private AndroidHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		// Own socket factories: android-all carries older org.apache.http.conn.ssl classes that
		// shadow HttpClient's under Robolectric, so HttpClient's default TLS factory cannot load.
		// The caller inflates gzip bodies itself, so responses are handed on as they come.
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent)
				.disableContentCompression()
				.setConnectionManager(new PoolingHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory>create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory())
								.register("https", new Tls()).build()))
				.build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(redirect(request));
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	static HttpUriRequest redirect(HttpUriRequest request) {
		URI uri = request.getURI();
		String hosts = System.getProperty("cloudfeedlr.hosts");
		if (hosts == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
			return request;
		}
		// The first pair whose host part matches, ignoring case and spaces, wins; a pair with no
		// '=' or nothing before it is skipped.
		for (String pair : hosts.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(uri.getHost())) {
				// The request's port, user info and fragment are dropped, an empty path becomes
				// '/', and path and query stay in raw form.
				String target = "http://" + pair.substring(eq + 1).trim()
						+ (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
						+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
				return RequestBuilder.copy(request).setUri(URI.create(target)).build();
			}
		}
		return request;
	}

	/** TLS through the JDK's default SSL socket factory, with host name checking. */
	static final class Tls implements LayeredConnectionSocketFactory {

		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket s = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				s.bind(localAddress);
			}
			s.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(s, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory
					.getDefault()).createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	}
}
