/*
 * Serves a prepared update feed from its build folder over a local HTTP server, then checks,
 * downloads, installs and uninstalls updates through /pms/updatepmt as the admin. The feed's XML
 * is rewritten as it is served to point at this server, and a jar can be cut short to test a
 * broken download. The update settings are stored once before all tests with periodic checks off;
 * the mail test turns them on and, in its finally block, off again. Downloads land under
 * hf-updates in the server home, where the tests look for them.
 */
package com.adobe.pms.service.updatepmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.TestServer;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.utils.UpdateUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The update jobs against the update feed stand-in (stubs/updatefeed), served here from its build folder. */
class UpdateServiceTest {

	/**
	 * host:port of the local feed server, set once it is bound.
	 */
	static String feed;
	/** While set, a jar is broken off after its first kilobyte. */
	static volatile boolean brokenOff;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		Path dir = Paths.get("../stubs/updatefeed/target/feed");
		// Port 0 binds any free port; the feed address is read back from the bound socket.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed = "127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", x -> {
			// The request path, without its leading slash, names a file of the feed folder.
			byte[] b = Files.readAllBytes(dir.resolve(x.getRequestURI().getPath().substring(1)));
			if (x.getRequestURI().getPath().endsWith(".xml")) {
				// The feed's XML names a fixed address; rewriting it to this server's makes the
				// links inside point back here.
				b = new String(b).replace("127.0.0.1:9323", feed).getBytes();
			}
			x.sendResponseHeaders(200, b.length);
			// The length header always announces the whole file, so a jar cut to 1024 bytes
			// arrives short.
			x.getResponseBody().write(b, 0, brokenOff && x.getRequestURI().getPath().endsWith(".jar") ? 1024 : b.length);
			x.close();
		});
		server.start();
		// Gives the server home a jre entry linked to the JVM running the tests, once.
		if (!Files.exists(TestServer.home.resolve("jre"))) {
			Files.createSymbolicLink(TestServer.home.resolve("jre"), Paths.get(System.getProperty("java.home")));
		}
		assertEquals("200", call("POST", "settings", settings(false))[0]);
	}

	static String settings(boolean periodically) {
		// check_periodically is sent as a string, "true" or "false".
		return "{\"url\":\"http://" + feed + "/feed.xml\",\"check_periodically\":\"" + periodically + "\",\"interval\":1}";
	}

	static String[] call(String method, String path, String body) throws Exception {
		return TestServer.admin().call(method, "/pms/updatepmt/" + path, body);
	}

	/**
	 * Joins the ids of a JSON list with single spaces; an empty list gives an empty result.
	 */
	static String ids(String list) {
		JSONArray a = new JSONArray(list);
		String ids = "";
		for (int i = 0; i < a.length(); i++) {
			ids += a.getJSONObject(i).getString("id") + " ";
		}
		return ids.trim();
	}

	@Test
	void settingsAreStoredAndCheckListsNewerUpdatesOfThisBaseVersion() throws Exception {
		assertEquals("http://" + feed + "/feed.xml", new JSONObject(call("GET", "settings", null)[1]).get("url"));
		// Only pmthf-2, pmthf-3 and pmthf-4 are listed for this base version.
		assertEquals("pmthf-2 pmthf-3 pmthf-4", ids(call("GET", "check", null)[1]));
	}

	@Test
	void downloadInstallAndUninstall() throws Exception {
		// Downloading pmthf-3 answers 420, reports progress -1 and writes no file.
		assertEquals("420", call("POST", "download", "{\"id\":\"pmthf-3\"}")[0]);
		assertEquals("-1", call("GET", "progress", null)[1]);
		assertEquals("false", call("GET", "file-exists?path=pmthf_2023_0_0_3.jar", null)[1]);

		assertEquals("200", call("POST", "download", "{\"id\":\"pmthf-2\"}")[0]);
		assertEquals("100", call("GET", "progress", null)[1]);
		Path jar = TestServer.home.resolve("hf-updates/pmthf_2023_0_0_2.jar");
		// The downloaded jar's checksum matches the one the feed gives for pmthf-2, the first
		// update listed.
		assertEquals(new JSONArray(call("GET", "check", null)[1]).getJSONObject(0).get("checksum"), UpdateUtil.getChecksum(jar.toString()));

		assertEquals("200", call("POST", "install", "{\"fileName\":\"pmthf_2023_0_0_2.jar\"}")[0]);
		// The install finishes in the background; polls every 200 ms for up to 20 seconds until
		// pmthf-2 is listed as installed.
		for (int i = 0; i < 100 && !ids(call("GET", "installed", null)[1]).equals("pmthf-2"); i++) {
			Thread.sleep(200);
		}
		assertEquals("pmthf-2", ids(call("GET", "installed", null)[1]));
		// The level then reports build 2, and after the uninstall no level is reported.
		assertEquals("2", new JSONObject(call("GET", "level", null)[1]).get("buildNo"));

		assertEquals("200", call("POST", "uninstall?id=pmthf-2", null)[0]);
		assertEquals("", ids(call("GET", "installed", null)[1]));
		assertEquals("204", call("GET", "level", null)[0]);
	}

	@Test
	void aDownloadBrokenOffLeavesNoFile() throws Exception {
		brokenOff = true;
		try {
			// The reset sits in finally so a failed assertion cannot leave later downloads broken.
			assertEquals("500", call("POST", "download", "{\"id\":\"pmthf-2\"}")[0]);
		} finally {
			brokenOff = false;
		}
		// The partial jar is not left in hf-updates.
		assertFalse(Files.exists(TestServer.home.resolve("hf-updates/pmthf_2023_0_0_2.jar")));
	}

	@Test
	void updateIdsAndFileNamesMustBeSafeAndKnown() throws Exception {
		// pmthf-4 of the feed names ../pmthf_2023_0_0_4.jar
		for (String id : new String[] { "pmthf-4", "unknown" }) {
			assertEquals("400", call("POST", "download", "{\"id\":\"" + id + "\"}")[0], id);
		}
		for (String file : new String[] { "../pmthf_2023_0_0_4.jar", "other.jar" }) {
			// A file name that climbs out of hf-updates or that the feed does not name is refused.
			assertEquals("400", call("POST", "install", "{\"fileName\":\"" + file + "\"}")[0], file);
		}
		Path installed = Files.createDirectories(TestServer.home.resolve("hf-updates")).resolve("updates.xml");
		// An installed list whose ids hold path steps, to check that uninstall refuses them.
		Files.writeString(installed, "<rss><item><pmthf_id>..</pmthf_id></item><item><pmthf_id>x/../..</pmthf_id></item></rss>");
		try {
			// x%2F..%2F.. is the URL-encoded x/../.. of the second item.
			for (String id : new String[] { "..", "x%2F..%2F..", "unknown" }) {
				assertEquals("400", call("POST", "uninstall?id=" + id, null)[0], id);
			}
		} finally {
			Files.delete(installed);
		}
	}

	/** The default mail settings, as the settings page stores them (without its pings to the CF nodes). */
	static void mailServer(String host, int port) throws Exception {
		TestServer.datastore("POST", "configuration/generic_settings/default/_update", "{\"doc\":{\"mailconfig\":{\"host\":\"" + host
				+ "\",\"port\":" + port + ",\"sender_email\":\"pms@a.example\",\"receiver_email\":\"admin@a.example\"}}}");
		// Reloads the default generic settings from the datastore into GlobalConfig, so the server
		// uses the new mail settings without a restart.
		GlobalConfig.INSTANCE.getGenericSettings().put("default", ServiceFactory.getConfigService()._getGenericConfigurationData("default"));
	}

	@Test
	void updateMailGoesToTheConfiguredAddress() throws Exception {
		int port;
		// Binds and frees a socket on port 0 to find a free port for the SMTP server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		try {
			mailServer("127.0.0.1", port);
			// Turning periodic checks on triggers a check that mails the available updates.
			assertEquals("200", call("POST", "settings", settings(true))[0]);
			assertTrue(mail.waitForIncomingEmail(20000, 1));
			MimeMessage message = mail.getReceivedMessages()[0];
			// The mail goes to the configured receiver.
			assertEquals("admin@a.example", message.getAllRecipients()[0].toString());
			String body = GreenMailUtil.getBody(message);
			// It lists updates 2 and 3 but not update 1.
			assertTrue(body.contains("Update 2") && body.contains("Update 3") && !body.contains("Update 1<"), body);
		} finally {
			// Turns periodic checks off again and clears the mail host, so later tests send no
			// mail.
			call("POST", "settings", settings(false));
			mailServer("", 25);
			mail.stop();
		}
	}
}
