// Stands in for the app's backend, which can't be had here: the HTTPS API (Api) for
// api.camfeed.example, api.camview.example and api.webcams.example, and the plain HTTP media
// server (Media) for media.camfeed.example. Start it with start() or run main().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	/** Base of every media URL handed out, e.g. http://media.camfeed.example:8080 */
	static String media;

	/**
	 * Starts both servers once per JVM. The guard is a System property, claimed atomically, because
	 * Robolectric may load this class in several sandboxes; a caller that finds the start under way
	 * waits for it. The servers are made on a daemon thread, so their threads are daemons too.
	 */
	public static synchronized void start() {
		if (System.getProperties().putIfAbsent("stubserver.running", "starting") != null) {
			while ("starting".equals(System.getProperty("stubserver.running"))) Thread.onSpinWait();
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Throwable[] failure = {null};
		Thread t = new Thread(() -> {
			try { launch(); } catch (Throwable e) { failure[0] = e; }
		});
		t.setDaemon(true);
		t.start();
		try { t.join(); } catch (InterruptedException e) { failure[0] = e; }
		if (failure[0] != null) {
			System.clearProperty("stubserver.running");
			throw new IllegalStateException("stub server did not start", failure[0]);
		}
		System.setProperty("stubserver.running", "true");
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server: API on port 443, media at " + media);
		Thread.currentThread().join();
	}

	static void launch() throws Exception {
		int port = Integer.getInteger("stubserver.media.port", 8080);
		media = "http://media.camfeed.example:" + port;
		Api.load(System.getProperty("stubserver.data", "stubs/server/cameras.json"));
		HttpsServer api = HttpsServer.create(new InetSocketAddress(443), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(tls()));
		api.createContext("/", Api::handle);
		api.setExecutor(pool());
		HttpServer files = HttpServer.create(new InetSocketAddress(port), 0);
		files.createContext("/", Media::handle);
		files.setExecutor(pool());
		api.start();
		files.start();
	}

	static ExecutorService pool() {
		return Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * The default "TLS" provider: the JDK's own, or Conscrypt when a Robolectric sandbox has put it
	 * first (the JDK's engine then fails its handshakes), so start() belongs inside a test.
	 */
	static SSLContext tls() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** The raw query parsed by hand: a bare name (e.g. "&ptz") maps to "", empty parts are skipped. */
	static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null) for (String part : raw.split("&")) {
			if (part.isEmpty()) continue;
			int i = part.indexOf('=');
			q.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
		}
		return q;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static boolean send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		return true;
	}
}
