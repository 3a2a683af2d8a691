/*
 * Stand-in for the web servers the app calls (tile servers, search and geo services, routing, track portals and
 * the app's own servers), which can't be reached here. One program on this machine: plain http on port 80 and
 * https on port 443 of a loopback address, answering for every host name in stubs/web/hosts; the JVM's host file
 * (-Djdk.net.hosts.file) points those names at that address, so the app's URLs stay unchanged. For https it makes a
 * certificate for those names at start and has the JVM trust it (javax.net.ssl.trustStore).
 */
package standin.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class WebStandIns {

	/** One service of the stand-in: answers the requests for its hosts (and paths) it knows, else returns false. */
	public interface Service {
		boolean handle(Request request) throws IOException;
	}

	/** The services, asked in this order; each checks the host and path it serves. */
	private static final Service[] SERVICES = {
		new TileServer(), new AppServer(), new ShopServer(),
		new SchweizMobilPortal(), new OutdooractiveCommunity(), new GPSiesPortal(), new GPSiesLiveTracking(),
		new GoogleGeocoding(), new GoogleElevation(), new GeoNamesWikipedia(), new HikrSite(), new OutdooractiveContent(),
		new OutdooractiveRouting(), new MapQuestRouting(), new NoaaDeclination(),
	};

	private static WebStandIns running;

	private final HttpServer http;
	private final HttpsServer https;

	/**
	 * Starts the stand-in on the loopback address that this JVM's host file (-Djdk.net.hosts.file) names, written
	 * from stubs/web/hosts; without that setting, on 127.0.0.1.
	 */
	public static synchronized WebStandIns start() throws Exception {
		if (running == null)
			running = new WebStandIns();
		return running;
	}

	private WebStandIns() throws Exception {
		List<String> hosts = new ArrayList<String>();
		for (String line : Files.readAllLines(new File("stubs/web/hosts").toPath())) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2 && !line.startsWith("#") && !fields[1].equals("localhost"))
				hosts.add(fields[1]);
		}
		String address = "127.0.0.1";
		String hostsFile = System.getProperty("jdk.net.hosts.file");
		if (hostsFile != null) {
			// surefire names one host file a fork (hosts-N): fork N answers on 127.0.0.(standin.base + N), so forks
			// and runs side by side don't meet
			String fork = hostsFile.replaceAll(".*-(\\d+)$", "$1");
			if (fork.matches("\\d+"))
				address = "127.0.0." + (Integer.getInteger("standin.base", 1) + Integer.parseInt(fork));
			StringBuilder text = new StringBuilder("127.0.0.1 localhost\n");
			for (String host : hosts)
				text.append(address).append(' ').append(host).append('\n');
			new File(hostsFile).getParentFile().mkdirs();
			Files.write(new File(hostsFile).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
		InetAddress bind = InetAddress.getByAddress(InetAddress.getByName(address).getAddress());
		http = HttpServer.create(new InetSocketAddress(bind, 80), 50);
		https = HttpsServer.create(new InetSocketAddress(bind, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(hosts)));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::dispatch);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** A key store with a certificate for all the names, made with the JDK's keytool, trusted by this JVM. */
	private static SSLContext sslContext(List<String> hosts) throws Exception {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		store.deleteOnExit();
		StringBuilder san = new StringBuilder("SAN=dns:localhost");
		for (String host : hosts)
			san.append(",dns:").append(host);
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "30", "-dname", "CN=standin", "-ext", san.toString(), "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
		if (process.waitFor() != 0)
			throw new IOException("keytool failed");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store.toPath())) {
			keyStore.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			for (Service service : SERVICES)
				if (service.handle(request))
					return;
			request.respond(404, "text/plain", ("no stand-in for " + request.host + request.path).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** A request as the services see it. */
	public static final class Request {
		public final HttpExchange exchange;
		public final String method, host, path;
		public final byte[] body;
		/** query string and, for a form post, the form fields, decoded */
		public final Map<String, String> params = new LinkedHashMap<String, String>();

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase();
			path = exchange.getRequestURI().getPath();
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			parse(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.UTF_8));
		}

		private void parse(String query) {
			if (query == null)
				return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.isEmpty())
					continue;
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public void respond(int status, String contentType, byte[] content, String... headers) throws IOException {
			if (contentType != null)
				exchange.getResponseHeaders().set("Content-Type", contentType);
			for (int i = 0; i + 1 < headers.length; i += 2)
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		}

		public void respond(int status, String contentType, String content, String... headers) throws IOException {
			respond(status, contentType, content.getBytes(StandardCharsets.UTF_8), headers);
		}
	}
}
