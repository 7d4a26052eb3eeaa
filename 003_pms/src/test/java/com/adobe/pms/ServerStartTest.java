/*
 * Checks what the server's start path leaves in the datastore, that running the setup again keeps
 * stored settings while picking up newly added template and data files, and that the HTTP server
 * serves the index page, files under wwwroot/assets and JSON errors for unknown resources.
 */
package com.adobe.pms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.bean.settings.ESDetails;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.runtime.ServiceFactory;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerStartTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void startSetsUpTheDatastore() throws Exception {
		// Each listed index must exist with a mapping after start.
		for (String index : new String[] { "configuration", "alerts", "misc_data", "thread_dumps", "users" }) {
			assertEquals("200", TestServer.datastore("GET", index + "/_mapping", null)[0], index);
		}
		// The request index template applies to the daily request-data-* indices.
		assertTrue(TestServer.datastore("GET", "_template/request-template", null)[1].contains("request-data-*"));
		for (String doc : new String[] { "configuration/generic_settings/default", "configuration/monitor_settings/default",
				"configuration/alert_settings/default", "misc_data/configuration/archive_settings",
				"misc_data/configuration/index_delete_settings" }) {
			assertEquals("200", TestServer.datastore("GET", doc, null)[0], doc);
		}
		// The alerts-query search template is stored at start.
		assertEquals("200", TestServer.datastore("GET", "_search/template/alerts-query", null)[0]);
	}

	@Test
	void restartKeepsStoredDefaultsAndPushesEveryTemplateFile() throws Exception {
		// Overwrites a stored default so the rerun below can show it is kept.
		TestServer.datastore("POST", "configuration/alert_settings/default?refresh=true", "{\"alert_config\":[]}");
		// A template file added after start is stored under its file name without the extension,
		// probe-template.
		Files.writeString(TestServer.home.resolve("config/es/templates/probe-template.json"), "{\"template\":{\"size\":0}}");
		// The file name is split on double underscores into index, type and id:
		// misc_data/configuration/probe_data.
		Files.writeString(TestServer.home.resolve("config/es/config/updateData/misc_data__configuration__probe_data.json"), "{\"probe\":1}");
		// Re-initializing the client from the current config and rerunning setup acts as a
		// restart.
		ElasticSearchClient.INSTANCE.initialize(ESDetails.getESDetails(ServiceFactory.getConfigService().getPMSConfig()));
		ElasticSearchClient.INSTANCE.setupElasticSearchIndices();
		ElasticSearchClient.INSTANCE.writeSearchQueryTemplatesToES();
		// The stored value written above still heads the document, so setup did not reset it.
		assertTrue(ElasticSearchClient.INSTANCE.getSource("configuration", "alert_settings", "default").startsWith("{\"alert_config\":[],"));
		assertEquals("200", TestServer.datastore("GET", "_search/template/probe-template", null)[0]);
		assertEquals("{\"probe\":1}", TestServer.datastore("GET", "misc_data/configuration/probe_data/_source", null)[1]);
		assertEquals(ElasticSearchClient.STATUS_STARTED, ElasticSearchClient.INSTANCE.getStatus());
	}

	@Test
	void servesTheIndexPageAssetsAndJsonErrors() throws Exception {
		Map<String, List<String>> headers = new HashMap<>();
		String[] index = TestServer.call("GET", "http://127.0.0.1:" + TestServer.port + "/", null, headers);
		assertEquals("200", index[0]);
		assertTrue(index[1].contains("<html"));
		// Pages are sent with X-Frame-Options SAMEORIGIN.
		assertEquals("SAMEORIGIN", headers.get("X-Frame-Options").get(0));

		// A file written after start is still served, so assets are read from disk per request.
		Files.writeString(TestServer.home.resolve("wwwroot/assets/probe.txt"), "probe");
		assertEquals("probe", TestServer.pms("GET", "/assets/probe.txt", null)[1]);

		String[] missing = TestServer.pms("GET", "/pms/no-such-resource", null);
		// Unknown /pms paths answer with a JSON body starting with "message".
		assertTrue(missing[1].startsWith("{\"message\""), missing[1]);
	}
}
