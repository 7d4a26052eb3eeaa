/*
 * Exercises alert mailing end to end against a GreenMail SMTP server on a free local port, whose
 * account ops/other is what the saved mail settings sign in with. Most tests save mail settings
 * for a scope through the admin API, then raise a Notification through AlertsDao that is flagged
 * for mail and carries a sendmail action. They then poll the SMTP inbox by subject, and the stored
 * alert document until send_mail turns false or its action records the failure. Other tests drive
 * AlertFetcherTask directly, build a MailImpl message, check which scope's settings a mail takes,
 * and call the ping-mail and ping-slack endpoints against GreenMail, a closed port and a local
 * HttpServer.
 */
package com.adobe.pms.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.TestServer;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.alerts.Messages;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.updatedetails.PasswordUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlertMailTest {

	static GreenMail smtp;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		// Port 0 with dynamicPort takes a free port; tests read it back through
		// getSmtp().getPort().
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		// Email, login and password; the tests send "other" as the right password and "wrong" to
		// fail sign-in.
		smtp.setUser("ops@pms.example", "ops", "other");
		smtp.start();
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	static String[] admin(String method, String path, String body) throws Exception {
		return TestServer.admin().call(method, "/pms" + path, body);
	}

	static void saveMailSettings(String scope, String password) throws Exception {
		String body = "{\"mailconfig\":{\"host\":\"127.0.0.1\",\"port\":" + smtp.getSmtp().getPort() + ",\"user_id\":\"ops\",\"password\":\""
				+ password + "\",\"sender_email\":\"pms@pms.example\",\"receiver_email\":\"ops@pms.example\"}}";
		// Stores the settings as a cluster-scope entry named by scope, which raise then uses as
		// the alert's cluster id.
		assertEquals("200", admin("POST", "/settings/generic?name=" + scope + "&global_filter=cluster", body)[0]);
	}

	/** An alert to mail, raised through the DAO as the alert tasks do. */
	static Notification raise(String cluster) {
		return raise(cluster, System.currentTimeMillis());
	}

	static Notification raise(String cluster, long time) {
		Notification n = new Notification();
		n.setAlertId(UUID.randomUUID());
		n.setClusterId(cluster);
		n.setTimeStamp(time);
		n.setSendMail(true);
		n.setMailSubject("Alert " + n.getAlertId());
		n.setMailBody("Body of " + n.getAlertId());
		// Wrapped in ArrayList and HashMap because List.of and Map.of reject changes.
		n.setActions(new ArrayList<>(List.of(new HashMap<>(Map.of("name", "sendmail", "success", "true")))));
		AlertsDao.getInstance().raiseAlert(n);
		return n;
	}

	static MimeMessage mailed(Notification n) throws Exception {
		// Up to 40 checks 500 ms apart, about 20 seconds; null when no mail with the alert's
		// subject arrived, which the callers then fail on.
		for (int i = 0; i < 40; i++, Thread.sleep(500)) {
			for (MimeMessage m : smtp.getReceivedMessages()) {
				if (m.getSubject().equals(n.getMailSubject())) {
					return m;
				}
			}
		}
		return null;
	}

	static JSONObject stored(Notification n) throws Exception {
		// Reads the alert document by its id and returns only its _source.
		return new JSONObject(TestServer.datastore("GET", "alerts/notification/" + n.getAlertId(), null)[1]).getJSONObject("_source");
	}

	@Test
	void alertIsMailedAndMarkedAlsoAfterTheSettingsAreSavedAgain() throws Exception {
		saveMailSettings("m-good", "other");
		Notification n = raise("m-good");
		MimeMessage mail = mailed(n);
		assertEquals("Body of " + n.getAlertId(), String.valueOf(mail.getContent()).trim());
		assertEquals("ops@pms.example", mail.getAllRecipients()[0].toString());
		// Waits up to about 10 seconds for send_mail to turn false once the alert has been mailed.
		for (int i = 0; i < 20 && stored(n).getBoolean("send_mail"); i++) {
			Thread.sleep(500);
		}
		assertEquals(false, stored(n).getBoolean("send_mail"));

		// saved again as the settings page does: with the masked password it was shown
		String shown = admin("GET", "/settings/generic?name=m-good", null)[1];
		assertTrue(shown.contains("********"), shown);
		assertEquals("200", admin("POST", "/settings/generic?name=m-good&global_filter=cluster", shown)[0]);
		assertTrue(mailed(raise("m-good")) != null);
		// the scope's own password still signs in (this server takes mail without one too)
		assertEquals("other", PasswordUtil.decryptPassword(GlobalConfig.INSTANCE.getGenericSettings().get("m-good").getMailconfig().getPassword()));
	}

	@Test
	void alertsBeyondOneFetchAreTakenByTheNextRun() throws Exception {
		AlertFetcherTask fetcher = new AlertFetcherTask();
		// A fixed last-run time; the 101 alerts are timestamped 0 to 100 ms after it so the
		// fetcher's next run covers them.
		fetcher.lastRunTime = 5000000000L;
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 101; i++) {
			ids.add(raise("m-many", fetcher.lastRunTime + i).getAlertId().toString());
		}
		TestServer.datastore("POST", "alerts/_refresh", null);
		fetcher.run();
		// A second run, so alerts the first one left behind are picked up; every id must then
		// count as mailed.
		fetcher.run();
		assertTrue(ids.stream().allMatch(MailTaskScheduler.INSTANCE::isMailSentForAlert));
	}

	@Test
	void mailWithNeitherContentTypeNorCharsetIsWritten() throws Exception {
		MailImpl mail = new MailImpl();
		mail.setSender(new InternetAddress("pms@pms.example"));
		mail.addPart("Body", null, null, -1);
		// Passes when building and writing the message throws nothing; the output is discarded.
		mail.createMessage(Session.getInstance(new Properties())).writeTo(OutputStream.nullOutputStream());
	}

	@Test
	void wrongPasswordIsNotMailedAndTheFailureIsRecorded() throws Exception {
		saveMailSettings("m-bad", "wrong");
		Notification n = raise("m-bad");
		// Waits up to about 20 seconds for the failed send to clear send_mail.
		for (int i = 0; i < 40 && stored(n).getBoolean("send_mail"); i++) {
			Thread.sleep(500);
		}
		JSONObject action = stored(n).getJSONArray("actions").getJSONObject(0);
		assertEquals("false", action.get("success"));
		// 535 is the SMTP reply for rejected authentication, which the action's message must
		// carry.
		assertTrue(action.getString("message").contains("535"), action.toString());
		for (MimeMessage m : smtp.getReceivedMessages()) {
			assertTrue(!m.getSubject().equals(n.getMailSubject()));
		}
	}

	@Test
	void mailSettingsAreThoseOfTheClusterElseGroupElseNodeElseDefault() {
		// Each scope's port is its name's length, 9, 7 and 6, so the port on the built mail shows
		// which settings were chosen.
		for (String scope : new String[] { "r-cluster", "r-group", "r-node" }) {
			GlobalConfig.INSTANCE.getGenericSettings().put(scope, (GenericSettings) JSONConverter.stringToObject(
					"{\"mailconfig\":{\"host\":\"h\",\"receiver_email\":\"a@b\",\"port\":" + scope.length() + "}}", GenericSettings.class));
		}
		// Each row is cluster, group and instance id, then the expected scope; an instance id with
		// no settings, or no ids at all, falls back to "default".
		String[][] cases = { { "r-cluster", "r-group", "r-node", "r-cluster" }, { null, "r-group", "r-node", "r-group" },
				{ null, null, "r-node", "r-node" }, { null, null, "unknown", "default" }, { null, null, null, "default" } };
		for (String[] c : cases) {
			Notification n = new Notification();
			n.setAlertId(UUID.randomUUID());
			n.setClusterId(c[0]);
			n.setGroupId(c[1]);
			n.setInstanceId(c[2]);
			MailImpl mail = new AlertFetcherTask().createMailTask(n).impl;
			assertEquals(GlobalConfig.INSTANCE.getGenericSettings().get(c[3]).getMailconfig().getPort(), mail.getPort(), c[3]);
		}
	}

	/** A ping-mail call: the password goes in the form body. */
	static String[] pingMail(int port) throws Exception {
		// A fresh session carrying the admin's headers but sending a form body, so the password
		// goes in the body rather than the query string.
		TestServer.Session form = new TestServer.Session();
		form.headers.putAll(TestServer.admin().headers);
		form.headers.put("Content-Type", "application/x-www-form-urlencoded");
		return form.call("POST", "/pms/alerts/config/ping-mail?sender=pms@pms.example&receiver=ops@pms.example&host=127.0.0.1&userid=ops"
				+ "&tls=false&ssl=false&port=" + port, "password=other");
	}

	@Test
	void pingMailSendsATestMailOrAnswersTheFailure() throws Exception {
		String[] sent = pingMail(smtp.getSmtp().getPort());
		assertEquals("200", sent[0]);
		assertEquals(Messages.getString("AlertConfigServiceImpl.4"), sent[1]);
		assertTrue(List.of(smtp.getReceivedMessages()).stream().anyMatch(m -> {
			try {
				return m.getSubject().equals(Messages.getString("AlertConfigServiceImpl.7"));
			} catch (Exception e) {
				return false;
			}
		}));
		int closed;
		// Opens and closes a socket on a free port to get a port nothing is expected to listen on,
		// so the ping must fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String[] refused = pingMail(closed);
		assertEquals("500", refused[0]);
		assertTrue(refused[1].contains(Messages.getString("AlertConfigServiceImpl.2")), refused[1]);
	}

	@Test
	void pingSlackPostsTheTestPayload() throws Exception {
		List<String> posted = new ArrayList<>();
		HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each request as "method body" and answers 200, where -1 means an empty response
		// body.
		hook.createContext("/hook", exchange -> {
			posted.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		hook.start();
		try {
			String[] answer = admin("GET", "/alerts/config/ping-slack?url=http://127.0.0.1:" + hook.getAddress().getPort() + "/hook", null);
			assertEquals("200", answer[0]);
			assertEquals("Ok", answer[1]);
			assertEquals(List.of("POST {\"text\":\"CF-PMT-Ping\"}"), posted);
			// An empty url is refused with 500 and the configured error message.
			String[] refused = admin("GET", "/alerts/config/ping-slack?url=", null);
			assertEquals("500", refused[0]);
			assertTrue(refused[1].contains(Messages.getString("AlertConfigServiceImpl.0")), refused[1]);
		} finally {
			// Stops the hook server at once, whether or not the assertions passed.
			hook.stop(0);
		}
	}
}
