/*
 * Starts one embedded datastore and one PMS server per JVM on a temporary copy of pms_home and
 * gives tests plain HTTP helpers plus a logged-in admin session. start() is guarded by the
 * datastore field, so repeated calls are no-ops; it must rewrite the ports in
 * application.properties and set the home properties before calling the server's main. call() is
 * the single HTTP path, and datastore(), pms() and Session.call() only add host and port. login()
 * turns the login answer's XSRF header and cookies into a Session, which admin() caches.
 */
package com.adobe.pms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stub.datastore.Launcher;

/**
 * One embedded datastore and one PMS server per test JVM, started through the program's own start
 * path on a copy of pms_home.
 */
public final class TestServer {

	/**
	 * Non-null once start() has begun, which is what makes later start() calls return at once.
	 */
	public static Launcher datastore;
	public static Path home;
	/**
	 * A free local port picked in start() for the PMS server.
	 */
	public static int port;
	/** The first admin of pms_home/config/user.properties. */
	public static final String ADMIN = "admin", ADMIN_PASSWORD = "admin";
	/**
	 * Created on the first admin() call and reused after that.
	 */
	private static Session admin;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		// start() is synchronized, so concurrent callers wait and then return here.
		if (datastore != null) {
			return;
		}
		datastore = Launcher.startTemp();
		home = Files.createTempDirectory("pms_home");
		copy(Paths.get("pms_home"), home);
		// Asks the OS for a free port and closes the socket so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path props = home.resolve("config/application.properties");
		// Only the exact default lines datastore.port=9200 and perfmontoolset.httpPort=9101 are
		// replaced; other values are left unchanged.
		Files.writeString(props, Files.readString(props).replace("datastore.port=9200", "datastore.port=" + datastore.httpPort())
				.replace("perfmontoolset.httpPort=9101", "perfmontoolset.httpPort=" + port));
		// Both property names point at the copy.
		System.setProperty("pms.home", home.toString());
		System.setProperty("PMS_HOME", home.toString());
		PerformanceManagementServer.main(new String[0]);
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Relativizing to a string lets the path resolve under the target directory.
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk visits a directory before its contents, so directories exist before
				// files are copied into them; .gitkeep placeholders are skipped.
				if (p.endsWith(".gitkeep")) {
					continue;
				} else if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** An HTTP call: [status, body]; headers of the answer in the given map when not null. */
	public static String[] call(String method, String url, String body, Map<String, List<String>> headers) throws IOException {
		return call(method, url, body, headers, Map.of());
	}

	public static String[] call(String method, String url, String body, Map<String, List<String>> headers, Map<String, String> sent)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		// Caller headers are set first; application/json is added only when a body is sent and the
		// caller gave no Content-Type.
		sent.forEach(conn::setRequestProperty);
		if (body != null) {
			conn.setDoOutput(true);
			if (!sent.containsKey("Content-Type")) {
				conn.setRequestProperty("Content-Type", "application/json");
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		if (headers != null) {
			headers.putAll(conn.getHeaderFields());
		}
		// Statuses of 400 and above are read from the error stream, which may be null; an absent
		// body becomes "".
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(status), text };
	}

	public static String[] datastore(String method, String path, String body) throws IOException {
		return call(method, "http://127.0.0.1:" + datastore.httpPort() + "/" + path, body, null);
	}

	public static String[] pms(String method, String path, String body) throws IOException {
		return call(method, "http://127.0.0.1:" + port + path, body, null);
	}

	/** Logs in (refused: IllegalStateException with the answer); its calls send the login's cookies and X-XSRF-Header. */
	public static Session login(String user, String password) throws Exception {
		start();
		Map<String, List<String>> headers = new HashMap<>();
		String[] answer = call("POST", "http://127.0.0.1:" + port + "/pms/user/login",
				"{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}", headers);
		if (!"200".equals(answer[0])) {
			throw new IllegalStateException(answer[0] + " " + answer[1]);
		}
		Session session = new Session();
		session.pmtId = answer[1];
		// The answer must carry X-XSRF-Header and Set-Cookie, or get(0) on a missing list fails.
		session.headers.put("X-XSRF-Header", headers.get("X-XSRF-Header").get(0));
		// Keeps each cookie's name=value part before the first ';' and joins them with "; ".
		session.headers.put("Cookie", String.join("; ", headers.get("Set-Cookie").stream().map(c -> c.split(";")[0]).toList()));
		return session;
	}

	public static synchronized Session admin() throws Exception {
		// If login throws, admin stays null and the next call tries again.
		return admin != null ? admin : (admin = login(ADMIN, ADMIN_PASSWORD));
	}

	public static final class Session {
		/** Sent with every call: Cookie and X-XSRF-Header. */
		public final Map<String, String> headers = new HashMap<>();
		/** The login's answer. */
		public String pmtId;

		/** [status, body], as pms() but in this session. */
		public String[] call(String method, String path, String body) throws IOException {
			// The session headers go in as the sent headers, so every call carries the cookies and
			// XSRF header.
			return TestServer.call(method, "http://127.0.0.1:" + port + path, body, null, headers);
		}
	}
}
