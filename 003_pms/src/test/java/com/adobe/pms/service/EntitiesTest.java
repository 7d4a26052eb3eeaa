/*
 * Tests the /pms/update and /pms/remove endpoints against a datastore seeded directly over HTTP
 * and CfNode stubs that record each call they receive. put writes with refresh=true so documents
 * are searchable at once, and refreshCaches reloads the server's cluster, group and node caches so
 * the seeded data is seen. Each test tags its request-data documents, and assertData polls a
 * search on its tag until the remaining ids match, because the deletes run asynchronously.
 * assertCalled drains the nodes' recorded calls, so each check sees only calls made since the
 * previous one.
 */
package com.adobe.pms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.TestServer;
import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.dao.InstanceDao;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.cfnode.CfNode;

/** Baseline/health-config updates and removals, on CF node stand-ins and documents written as nodes write them. */
class EntitiesTest {

	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Index prefix for the request data, one fixed day's index under request-data-*.
	 */
	static final String DAY = "request-data-2020-01-01/";
	/**
	 * Health-config body sent with every update and compared with the stored health_config.
	 */
	static final String HEALTH = "{\"art_baseline\":700,\"art_weightage\":40,\"error_baseline\":5.0,\"error_weightage\":20}";
	/**
	 * Started stubs by name, shared by all tests and stopped after them.
	 */
	static final Map<String, CfNode> nodes = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@AfterAll
	static void stop() {
		nodes.values().forEach(CfNode::stop);
	}

	static String id(String name) {
		return nodes.containsKey(name) ? nodes.get(name).id : "127.0.0.1:" + name + ":0";
	}

	static void put(String path, String json) throws Exception {
		String[] r = TestServer.datastore("PUT", path + "?refresh=true", json);
		// Any 2xx answer counts, since creating and replacing a document answer differently.
		assertTrue(r[0].startsWith("20"), r[1]);
	}

	/** A node set up with the datastore; setting is its cluster (cluster=id) or group (group=id:name), or empty. */
	static void node(String name, String setting) throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("name", name);
		p.setProperty("datastore", "127.0.0.1:" + TestServer.datastore.httpPort());
		// "cluster=cl1" sets property cluster to cl1 and "group=gr1:GR1" sets group to gr1:GR1;
		// only the text between the first and second "=" is kept as the value.
		if (!setting.isEmpty()) {
			p.setProperty(setting.split("=")[0], setting.split("=")[1]);
		}
		nodes.put(name, new CfNode(p));
	}

	static String members(String... names) {
		List<String> list = new ArrayList<>();
		for (String n : names) {
			// Each member is written as the group document stores it: instance id and host.
			list.add("{\"instance_id\":\"" + id(n) + "\",\"host\":\"127.0.0.1\"}");
		}
		return "\"instances\":[" + String.join(",", list) + "]";
	}

	/** One request-data document, tagged with the test that owns it. */
	static void data(String tag, String type, String docId, String fields) throws Exception {
		// fields must start with a comma, since it is appended inside the JSON object after
		// time_stamp.
		put(DAY + type + "/" + docId, "{\"tag\":\"" + tag + "\",\"time_stamp\":1577836800000" + fields + "}");
	}

	static void refreshCaches() throws Exception {
		TestServer.datastore("POST", "misc_data/_refresh", null);
		ClusterDao.getInstance().refreshClusters();
		GroupDao.getInstance().refreshGroups();
		// Called only to reload the node cache; its result is not used.
		InstanceDao.getInstance().getAllCFNodes();
	}

	static String call(String method, String path, String body) throws Exception {
		return TestServer.admin().call(method, path, body)[1];
	}

	static String message(String path) throws Exception {
		return JSON.readTree(call("GET", "/pms/remove/" + path, null)).get("message").asText();
	}

	static JsonNode source(String path) throws Exception {
		String[] r = TestServer.datastore("GET", path, null);
		// Any non-200 answer, such as a missing document, gives null, which the removal checks
		// expect.
		return "200".equals(r[0]) ? JSON.readTree(r[1]).get("_source") : null;
	}

	/** Waits for the asynchronous deletes: the ids of the tag's request data, sorted. */
	static void assertData(String tag, String... expected) throws Exception {
		List<String> ids = null;
		// Up to 50 searches 200 ms apart, about 10 seconds; if no match comes, the last ids found
		// are reported by the final assertion.
		for (int i = 0; i < 50; i++) {
			ids = new ArrayList<>();
			for (JsonNode hit : JSON.readTree(TestServer.datastore("GET", "request-data-*/_search?size=50&q=tag:" + tag, null)[1])
					.path("hits").path("hits")) {
				ids.add(hit.get("_id").asText());
			}
			// Natural order, so expected ids must be passed already sorted.
			ids.sort(null);
			if (ids.equals(Arrays.asList(expected))) {
				return;
			}
			Thread.sleep(200);
		}
		assertEquals(Arrays.asList(expected), ids);
	}

	/** The /pms calls the nodes received since the last check, as "name call", sorted. */
	static void assertCalled(String... expected) {
		List<String> calls = new ArrayList<>();
		nodes.forEach((name, node) -> {
			// Keeps only calls with a module parameter and replaces everything up to the node's id
			// with its name, giving e.g. "a1 GET module=ping event=remove_application
			// application_name=appA".
			node.calls.stream().filter(c -> c.contains(" module="))
					.forEach(c -> calls.add(name + c.substring(c.indexOf(node.id) + node.id.length())));
			node.calls.clear();
		});
		calls.sort(null);
		assertEquals(Arrays.asList(expected), calls);
	}

	static void clearCalls() {
		nodes.values().forEach(n -> n.calls.clear());
	}

	@Test
	void updatesStoreBaselineAndHealthConfigKeepingTheRest() throws Exception {
		put("misc_data/cluster_config_data/u1", "{\"cluster_id\":\"u1\",\"name\":\"U1\",\"art_baseline\":1}");
		put("misc_data/group_config_data/ug", "{\"group_id\":\"ug\",\"name\":\"UG\"}");
		node("un", "");
		put("misc_data/applications/ua_u1", "{\"app_name\":\"ua\",\"cluster_id\":\"u1\"}");
		put("misc_data/sites/us_u1", "{\"site_name\":\"us\",\"cluster_id\":\"u1\"}");
		// Each job is the update query, the document it must change under misc_data, and the
		// expected message; every request also sets art_baseline=700.
		String[][] jobs = { { "cluster?cluster_id=u1", "cluster_config_data/u1", "Cluster updated." },
				{ "group?group_id=ug", "group_config_data/ug", "Group updated." },
				{ "instance?instance_id=" + id("un"), "instance-heartbeat/" + id("un"), "Instance updated." },
				{ "app?app_name=ua&global_filter=u1", "applications/ua_u1", "Application updated." },
				{ "site?site_id=us&cluster_id=u1", "sites/us_u1", "Site updated." },
				{ "datasource?data_source_name=ud&global_filter=u1", "databases/ud_u1", "Datasource updated." } };
		for (String[] job : jobs) {
			String answer = call("POST", "/pms/update/" + job[0] + "&art_baseline=700", HEALTH);
			assertEquals(job[2], JSON.readTree(answer).get("message").asText(), job[0]);
			JsonNode doc = source("misc_data/" + job[1]);
			assertEquals(700, doc.get("art_baseline").asLong(), job[1]);
			// The datasource document is not checked for health_config; for the others, more than
			// two fields shows existing fields such as name survived the update.
			if (!job[1].startsWith("databases")) {
				assertEquals(JSON.readTree(HEALTH), doc.get("health_config"), job[1]);
				assertTrue(doc.size() > 2, "other fields kept: " + doc);
			}
		}
		// Without group_id the whole answer is this JSON message.
		assertEquals("{\"message\":\"group_id is required.\"}", call("POST", "/pms/update/group?art_baseline=1", HEALTH));
		assertEquals("The instance could not be updated.",
				JSON.readTree(call("POST", "/pms/update/instance?instance_id=none&art_baseline=1", HEALTH)).get("message").asText());
	}

	@Test
	void datasourceUpdateBodyIsAPartialUpsert() throws Exception {
		put("misc_data/databases/dk_u2", "{\"data_source_name\":\"dk\",\"vendor\":\"MySQL\"}");
		// No body: art_baseline is merged into the existing document, leaving data_source_name and
		// vendor in place.
		call("POST", "/pms/update/datasource?data_source_name=dk&global_filter=u2&art_baseline=9", null);
		assertEquals(JSON.readTree("{\"data_source_name\":\"dk\",\"vendor\":\"MySQL\",\"art_baseline\":9}"),
				source("misc_data/databases/dk_u2"));
	}

	@Test
	void clusterRemovalsDeleteTheirOwnDataAndTellTheNodes() throws Exception {
		node("a1", "cluster=cl1");
		node("a2", "cluster=cl1");
		put("configuration/monitor_settings/cl1", "{\"enabled\":true}");
		for (String rel : new String[] { "applications/appA_cl1", "applications/appC_cl1", "sites/s1_cl1", "sites/s2_cl1", "databases/d1_cl1" }) {
			put("misc_data/" + rel, "{\"cluster_id\":\"cl1\"}");
		}
		String a1 = ",\"cluster_id\":\"cl1\",\"instance_id\":\"" + id("a1") + "\"";
		String a2 = ",\"cluster_id\":\"cl1\",\"instance_id\":\"" + id("a2") + "\"";
		// Data across nodes a1 and a2 of cl1, plus x1 and x2 in cluster cl9, which every removal
		// must leave alone.
		data("cl", "request", "r1", a1 + ",\"application_name\":\"appA\"");
		data("cl", "request", "r3", a1 + ",\"application_name\":\"appC\",\"site_name\":\"s1\"");
		data("cl", "connector", "k1", a1 + ",\"site_name\":\"s1\"");
		data("cl", "request", "r2", a2 + ",\"application_name\":\"appC\"");
		data("cl", "non-request", "n2", a2);
		data("cl", "non-request", "n1", a1);
		data("cl", "connector", "k2", a1 + ",\"site_name\":\"s2\"");
		data("cl", "request", "x1", ",\"cluster_id\":\"cl9\",\"application_name\":\"appC\",\"req_map\":{\"XSite-name\":\"s2\"}");
		data("cl", "request", "x2", ",\"cluster_id\":\"cl9\",\"application_name\":\"appA\"");
		refreshCaches();
		clearCalls();

		assertEquals("Application removed.", message("app?app_name=appA&global_filter=cl1"));
		assertCalled("a1 GET module=ping event=remove_application application_name=appA",
				"a2 GET module=ping event=remove_application application_name=appA");
		// Removing appA deletes only r1; x2 also names appA but belongs to cl9 and stays.
		assertData("cl", "k1", "k2", "n1", "n2", "r2", "r3", "x1", "x2");
		assertFalse(TestServer.datastore("GET", "misc_data/applications/appA_cl1", null)[1].contains("\"found\":true"));

		assertEquals("Site removed.", message("site?site_id=s1&global_filter=cl1"));
		assertCalled("a1 GET module=ping event=remove_site site_name=s1", "a2 GET module=ping event=remove_site site_name=s1");
		// Removing site s1 deletes r3 and k1; x1 names site s2 in cl9 and stays.
		assertData("cl", "k2", "n1", "n2", "r2", "x1", "x2");
		assertEquals(null, source("misc_data/sites/s1_cl1"));

		assertEquals("Instance removed.", message("cluster-instance?cluster_id=cl1&instance_id=" + id("a2")));
		// Removing a2 from the cluster tells only a2, marks its heartbeat untracked and deletes
		// its n2 and r2.
		assertCalled("a2 GET module=disable_monitoring ");
		assertEquals("false", source("misc_data/instance-heartbeat/" + id("a2")).get("traking_enabled").asText());
		assertData("cl", "k2", "n1", "x1", "x2");

		assertEquals("Cluster removed.", message("cluster?cluster_id=cl1"));
		assertCalled("a1 GET module=disable_monitoring ", "a2 GET module=disable_monitoring ");
		// Removing the cluster tells both nodes and deletes k2 and n1, leaving only cl9's x1 and
		// x2.
		assertData("cl", "x1", "x2");
		for (String gone : new String[] { "cluster_config_data/cl1", "applications/appC_cl1", "sites/s2_cl1", "databases/d1_cl1" }) {
			assertEquals(null, source("misc_data/" + gone), gone);
		}
		assertEquals(null, source("configuration/monitor_settings/cl1"));
		// A second removal of the same cluster now fails.
		assertEquals("The cluster could not be removed.", message("cluster?cluster_id=cl1"));
	}

	@Test
	void groupRemovalsClearMembershipAndGroupData() throws Exception {
		node("b1", "group=gr1:GR1");
		node("b2", "group=gr1:GR1");
		// Group gr1 lists both nodes as members.
		put("misc_data/group_config_data/gr1", "{\"group_id\":\"gr1\",\"name\":\"GR1\"," + members("b1", "b2") + "}");
		data("gr", "request", "g1", ",\"group_id\":\"gr1\",\"instance_id\":\"" + id("b1") + "\"");
		data("gr", "request", "g2", ",\"group_id\":\"gr1\",\"instance_id\":\"" + id("b2") + "\"");
		// g3 belongs to b1 but carries no group id, so no group removal deletes it.
		data("gr", "request", "g3", ",\"instance_id\":\"" + id("b1") + "\"");
		refreshCaches();
		clearCalls();

		assertEquals("Instance removed.", message("group-instance?group_id=gr1&instance_id=" + id("b1")));
		assertCalled("b1 GET module=ping event=remove_from_group group_id=gr1");
		assertEquals(JSON.readTree("[{\"instance_id\":\"" + id("b2") + "\",\"host\":\"127.0.0.1\"}]"),
				source("misc_data/group_config_data/gr1").get("instances"));
		// Removing b1 from the group drops it from the member list, nulls its heartbeat's group_id
		// and deletes only g1.
		assertTrue(source("misc_data/instance-heartbeat/" + id("b1")).get("group_id").isNull());
		assertData("gr", "g2", "g3");
		// Reloads the caches so the group removal below sees b2 as the only member.
		refreshCaches();

		assertEquals("Group removed.", message("group?group_id=gr1"));
		assertCalled("b2 GET module=ping event=remove_from_group group_id=gr1");
		assertEquals(null, source("misc_data/group_config_data/gr1"));
		assertTrue(source("misc_data/instance-heartbeat/" + id("b2")).get("group_id").isNull());
		assertData("gr", "g3");
		assertEquals("The group could not be removed.", message("group?group_id=gr1"));
	}

	@Test
	void standaloneRemovalDisablesMonitoringAndDeletesItsData() throws Exception {
		node("c1", "");
		put("misc_data/applications/appS_" + id("c1"), "{\"app_name\":\"appS\",\"instance_id\":\"" + id("c1") + "\"}");
		data("st", "request", "s1", ",\"instance_id\":\"" + id("c1") + "\"");
		// s2 belongs to c2, which is never started, and must survive c1's removal.
		data("st", "request", "s2", ",\"instance_id\":\"" + id("c2") + "\"");
		refreshCaches();
		clearCalls();

		assertEquals("Instance removed.", message("instance?instance_id=" + id("c1")));
		assertCalled("c1 GET module=disable_monitoring ");
		assertEquals("false", source("misc_data/instance-heartbeat/" + id("c1")).get("traking_enabled").asText());
		assertEquals(null, source("misc_data/applications/appS_" + id("c1")));
		assertData("st", "s2");
	}

	@Test
	void missingIdsGiveTheirMessages() throws Exception {
		assertEquals("site_id is required.", message("site"));
		// Removal without an id gives the same message for cluster and group.
		assertEquals("The cluster or group id is required.", message("cluster"));
		assertEquals("The cluster or group id is required.", message("group"));
		assertEquals("instance_id is required.", message("instance"));
		assertEquals("Both the cluster or group id and instance_id are required.", message("group-instance?group_id=x"));
		assertEquals("app_name is required.", message("app"));
		// A site id in a scope with no such site cannot be removed.
		assertEquals("The site could not be removed.", message("site?site_id=none&global_filter=x"));
	}
}
