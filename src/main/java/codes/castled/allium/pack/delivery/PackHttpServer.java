package codes.castled.allium.pack.delivery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ThreadPoolExecutor;

/// The built-in HTTP server that self-hosts Allium's resource pack: every GET or HEAD answers with
/// the current pack's bytes, so a reload only swaps the pack and a proxy in front may use any path.
final class PackHttpServer {
	private final String bindHost;
	private final int requestedPort;
	private final ThreadPoolExecutor pool;
	/**
	 * Volatile so request threads see a pack swapped by update() without a lock.
	 */
	private volatile PackSource pack;
	private HttpServer server;

	PackHttpServer(String bindHost, int port, PackSource pack, ThreadPoolExecutor pool) {
		this.bindHost = bindHost;
		this.requestedPort = port;
		this.pack = pack;
		this.pool = pool;
	}

	void start() throws IOException {
		// 16 is the backlog of pending connections.
		HttpServer created = HttpServer.create(new InetSocketAddress(bindHost, requestedPort), 16);
		created.createContext("/", this::serve);
		// Without a pool the JDK's own dispatcher thread answers.
		created.setExecutor(pool);
		created.start();
		server = created;
	}

	boolean isRunning() {
		return server != null;
	}

	/// Whether this server was asked for, or is bound to, the given host and port.
	boolean matchesBinding(String host, int port) {
		// Compared with the requested port as well, so a server asked for port 0 matches both 0
		// and the port it got.
		return bindHost.equals(host) && (port == requestedPort || port == port());
	}

	void update(PackSource next) {
		pack = next;
	}

	/// The bound port; with port 0 requested, the one the system chose.
	int port() {
		// Before start and after stop this is the requested port, which may be 0.
		return server == null ? requestedPort : server.getAddress().getPort();
	}

	/// The URL players download from: the configured public URL, else this server under the public
	/// host, the server's IP or the loopback address, with the pack's SHA-1 in the file name.
	String packUrl(String publicHost, String publicUrl, String serverIp) {
		if (publicUrl != null && !publicUrl.isEmpty()) {
			return publicUrl;
		}
		// The path carries the SHA-1 only so each pack gets a new URL; serve() answers every path
		// the same way.
		return "http://" + resolveHost(publicHost, serverIp) + ":" + port() + "/allium-" + pack.sha1() + ".zip";
	}

	String resolveHost(String publicHost, String serverIp) {
		if (publicHost != null && !publicHost.isEmpty()) {
			return publicHost;
		}
		if (serverIp != null && !serverIp.isEmpty() && !"0.0.0.0".equals(serverIp)) {
			return serverIp;
		}
		return "127.0.0.1";
	}

	void stop() {
		if (server != null) {
			// A delay of 0 stops without waiting for exchanges in progress.
			server.stop(0);
			server = null;
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try (exchange) {
			String method = exchange.getRequestMethod();
			if (!"GET".equals(method) && !"HEAD".equals(method)) {
				exchange.getResponseHeaders().set("Allow", "GET, HEAD");
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] bytes = pack.bytes();
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
			exchange.getResponseHeaders().set("ETag", "\"" + pack.sha1() + "\"");
			if ("HEAD".equals(method)) {
				exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
				// HEAD sends no body (-1), so the size is given by hand in Content-Length.
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			// The body length is announced up front, so the response is sent with a fixed length.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(bytes);
			}
		}
	}
}
