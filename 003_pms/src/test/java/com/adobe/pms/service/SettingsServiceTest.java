/*
 * Tests the /pms/settings endpoints through the admin session against the test server, checking
 * each change where it applies in three places: the HTTP answer, config/application.properties
 * under the server's home, and the in-memory GlobalConfig or the datastore documents. It covers
 * general settings and their refusal when the datastore port is wrong. It covers per-scope
 * monitor, generic, mail and alert settings with their fallback to default, and mail passwords
 * kept encrypted and shown masked. It also covers datastore health thresholds and reset-pmt, which
 * only succeeds over another owner's records when forced.
 */
package com.adobe.pms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.TestServer;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.updatedetails.PasswordUtil;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsServiceTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static String[] admin(String method, String path, String body) throws Exception {
		return TestServer.admin().call(method, "/pms/settings/" + path, body);
	}

	static String properties() throws Exception {
		return Files.readString(TestServer.home.resolve("config/application.properties"));
	}

	@Test
	void generalSettingsAboutAndLoginType() throws Exception {
		// The %d is filled with a datastore port, so the same body can name a reachable and an
		// unreachable datastore.
		String body = "{\"pmsHost\":\"127.0.0.1\",\"pmsPort\":\"" + TestServer.port + "\",\"elasticSearchHost\":\"127.0.0.1\","
				+ "\"elasticSearchPort\":\"%d\",\"sessionTimeout\":\"1700\",\"refreshInterval\":\"9\",\"httpsEnabled\":false}";
		assertEquals("2", admin("POST", "general", String.format(body, TestServer.datastore.httpPort()))[1]);
		// A save writes the refresh interval and session timeout into the properties file.
		assertTrue(properties().contains("perfmontoolset.refreshinterval=9") && properties().contains("perfmontoolset.sessiontimeout=1700"));
		JSONObject general = new JSONObject(admin("GET", "general", null)[1]);
		assertEquals("9", general.get("refreshInterval"));
		assertEquals("1700", general.get("sessionTimeout"));

		// Port 1 points at no datastore: the save is refused with 500 and the CannotConnectES
		// message, and the file keeps the working port.
		String[] refused = admin("POST", "general", String.format(body, 1));
		assertEquals("500", refused[0]);
		assertTrue(refused[1].contains(com.adobe.pms.runtime.Messages.getString("ConfigServiceImpl.CannotConnectES")), refused[1]);
		assertTrue(properties().contains("datastore.port=" + TestServer.datastore.httpPort()));

		assertTrue(new JSONObject(admin("GET", "about", null)[1]).getString("version").contains(","));
		assertEquals("200", admin("GET", "logintype", null)[0]);
	}

	@Test
	void monitorSettingsPerScopeFallBackToDefault() throws Exception {
		// Saved as a cluster-scope entry named t-mon.
		assertEquals("200", admin("POST", "monitor_settings?name=t-mon&global_filter=cluster", "{\"response_time_threshold\":7}")[0]);
		JSONObject stored = new JSONObject(admin("GET", "monitor_settings?name=t-mon", null)[1]);
		assertEquals(7, stored.getInt("response_time_threshold"));
		// The save also updates the in-memory monitor settings under the same name.
		assertEquals(7, GlobalConfig.INSTANCE.getMonitorSettings().get("t-mon").getResponseTimeThreshold());
		// A name with no settings of its own is answered with the default entry.
		assertEquals("default", new JSONObject(admin("GET", "monitor_settings?name=t-unknown", null)[1]).get("id"));
	}

	@Test
	void genericAndMailSettingsKeepPasswordsEncryptedAndMasked() throws Exception {
		String body = "{\"mailconfig\":{\"host\":\"127.0.0.1\",\"port\":3025,\"password\":\"s3cret\",\"sender_email\":\"a@b.c\"}}";
		assertEquals("200", admin("POST", "generic?name=t-gen&global_filter=cluster", body)[0]);
		JSONObject shown = new JSONObject(admin("GET", "generic?name=t-gen", null)[1]);
		// Reads show a fixed mask, while the datastore holds the encrypted password and
		// GlobalConfig holds the same ciphertext.
		assertEquals("********", shown.getJSONObject("mailconfig").get("password"));
		String stored = new JSONObject(TestServer.datastore("GET", "configuration/generic_settings/t-gen", null)[1])
				.getJSONObject("_source").getJSONObject("mailconfig").getString("password");
		assertEquals("s3cret", PasswordUtil.decryptPassword(stored));
		assertEquals(stored, GlobalConfig.INSTANCE.getGenericSettings().get("t-gen").getMailconfig().getPassword());

		// The mail endpoint stores into the same generic settings, here under t-mail with port
		// 2525.
		assertEquals("200", admin("POST", "mail?name=t-mail&global_filter=cluster", body.replace("3025", "2525"))[0]);
		shown = new JSONObject(admin("GET", "mail?name=t-mail", null)[1]).getJSONObject("mailconfig");
		assertEquals(2525, shown.getInt("port"));
		assertEquals("********", shown.get("password"));
		stored = GlobalConfig.INSTANCE.getGenericSettings().get("t-mail").getMailconfig().getPassword();
		assertEquals("s3cret", PasswordUtil.decryptPassword(stored));
	}

	@Test
	void alertRuleChangeForOneScope() throws Exception {
		// Seeds the default alert rules directly, then reloads GlobalConfig so the endpoint reads
		// both rules.
		TestServer.datastore("POST", "configuration/alert_settings/default?refresh=true",
				"{\"alert_config\":[{\"name\":\"a1\",\"type\":\"connector\",\"threshold\":0.8},{\"name\":\"a2\",\"threshold\":0.5}]}");
		GlobalConfig.INSTANCE.readGlobalConfigurations();
		assertEquals(2, new JSONObject(admin("GET", "alerts", null)[1]).getJSONArray("alert_config").length());
		// Changes rule a1 for t-alert only, lowering its threshold from 0.8 to 0.6.
		assertEquals("200", admin("POST", "alerts?name=t-alert&global_filter=cluster&alert_id=a1",
				"{\"name\":\"a1\",\"type\":\"connector\",\"threshold\":0.6}")[0]);
		JSONArray changed = new JSONObject(admin("GET", "alerts?name=t-alert", null)[1]).getJSONArray("alert_config");
		assertEquals(0.6, changed.getJSONObject(0).getDouble("threshold"));
		// A malformed body is refused with 400 and leaves t-alert's rules as they were.
		assertEquals("400", admin("POST", "alerts?name=t-alert&global_filter=cluster&alert_id=a1", "{\"name\": broken")[0]);
		assertEquals(changed.toString(), new JSONObject(admin("GET", "alerts?name=t-alert", null)[1]).getJSONArray("alert_config").toString());
		JSONArray fallback = new JSONObject(admin("GET", "alerts?name=t-other", null)[1]).getJSONArray("alert_config");
		// Another scope still reads the default rule at 0.8.
		assertEquals(0.8, fallback.getJSONObject(0).getDouble("threshold"));
	}

	@Test
	void datastoreHealthThresholds() throws Exception {
		String body = "{\"esCpuUtilizationPercent\":70,\"esMemoryUtilizationPercent\":71,\"esHeapUtilizationPercent\":72,"
				+ "\"esDiskUtilizationPercent\":73,\"sendMail\":true,\"sendSlack\":false}";
		assertEquals("200", admin("PUT", "alerts/eshealth", body)[0]);
		// The thresholds read back equal those saved, key for key.
		assertEquals(new JSONObject(body).toMap(), new JSONObject(admin("GET", "alerts/eshealth", null)[1]).toMap());
		// The heap limit and mail flag are also written to the properties file.
		assertTrue(properties().contains("datastore.alertThreshold.heap=72") && properties().contains("datastore.alertThreshold.mail=true"));
	}

	@Test
	void resetPmtTakesOverTheDatastore() throws Exception {
		// Marks every pmt record as owned by another id, so the plain reset is refused with 412
		// and only the forced one succeeds.
		TestServer.datastore("POST", "misc_data/pmt/_update_by_query?refresh=true&conflicts=proceed",
				"{\"script\":{\"inline\":\"ctx._source.pmt_id='other'\"}}");
		assertEquals("412", admin("POST", "reset-pmt", null)[0]);
		assertEquals("200", admin("POST", "reset-pmt?force=true", null)[0]);
		TestServer.datastore("POST", "misc_data/_refresh", null);
		JSONArray hits = new JSONObject(TestServer.datastore("GET", "misc_data/pmt/_search", null)[1])
				.getJSONObject("hits").getJSONArray("hits");
		assertTrue(hits.length() > 0);
		// After the forced reset, every pmt record carries this server's pmt id.
		for (int i = 0; i < hits.length(); i++) {
			assertEquals(ServiceFactory.getConfigService().getPmtId(), hits.getJSONObject(i).getJSONObject("_source").get("pmt_id"));
		}
	}
}
