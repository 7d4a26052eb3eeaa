/*
 * Writes one bulk body, every document with an explicit id, then reloads the server's node and
 * application lists. It holds four node heartbeats, a cluster and a group definition, three sites,
 * three application entries, six requests from the last three minutes, three connector samples and
 * one non-request sample. Each test reads an overview, cluster, topology or URL page for one scope
 * and checks counts and averages traced from the six requests. By node: node 1 has 100 and 300 ms
 * on /ov/a and 50 ms with an error on /ov/b; node 2 has 200 ms on /ov/a; node 3 has 700 ms on
 * /ov/c; node 4 has 400 ms on /ov/a.
 */
package com.adobe.pms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.dao.ApplicationDao;
import com.adobe.pms.dao.InstanceDao;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Home, cluster/group, topology and URL pages over documents written here: nodes 1 and 2 in cluster ovc, 2 and 4 in group ovg, 3 alone. */
class OverviewPagesTest {

	static final String N1 = "127.0.0.1:ov1:8531", N2 = "127.0.0.1:ov2:8532", N3 = "127.0.0.1:ov3:8533", N4 = "127.0.0.1:ov4:8534";
	/**
	 * Scope fragment per node number, prefixed to each heartbeat and request source. Node 1 is in
	 * cluster ovc, node 2 in ovc and group ovg, node 3 in neither, and node 4 in ovg; index 0 is
	 * never used.
	 */
	static final String[] SCOPE = { null, "\"cluster_id\":\"ovc\",", "\"cluster_id\":\"ovc\",\"group_id\":\"ovg\",", "", "\"group_id\":\"ovg\"," };
	static final StringBuilder BULK = new StringBuilder();
	static long now;
	static String window;

	/**
	 * Wraps source in braces and always sets _id, so rerunning the setup replaces the same
	 * documents instead of adding copies.
	 */
	static void doc(String index, String type, String id, String source) {
		BULK.append("{\"index\":{\"_index\":\"" + index + "\",\"_type\":\"" + type + "\",\"_id\":\"" + id + "\"}}\n{" + source + "}\n");
	}

	/** A request of node n (1-4), m minutes ago. */
	static void request(int k, int n, int m, String url, String app, int time, String more) {
		// k gives document id ov-r<k>; the request starts m minutes before now and ends time ms
		// later, in the daily index of its start.
		long t = now - m * 60000;
		doc("request-data-" + Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate(), "request", "ov-r" + k, SCOPE[n]
				+ "\"instance_id\":\"127.0.0.1:ov" + n + ":853" + n + "\",\"time_stamp\":" + t + ",\"request_start_time\":" + t + ",\"request_end_time\":"
				+ (t + time) + ",\"url\":\"" + url + "\",\"application_name\":\"" + app + "\",\"response_time\":" + time + more);
	}

	@BeforeAll
	static void data() throws Exception {
		TestServer.start();
		now = System.currentTimeMillis();
		// Runs from ten minutes before now to one minute after, in 5-minute buckets, so all six
		// requests fall inside.
		window = "&min_time=" + (now - 600000) + "&max_time=" + (now + 60000) + "&time_interval=5m";
		// time_stamp now keeps every heartbeat current, so the pages count the nodes as active;
		// es_host and es_port point at the test datastore.
		for (int n = 1; n <= 4; n++) {
			doc("misc_data", "instance-heartbeat", "127.0.0.1:ov" + n + ":853" + n, SCOPE[n] + "\"instance_id\":\"127.0.0.1:ov" + n + ":853" + n
					+ "\",\"name\":\"ov" + n + "\",\"host\":\"127.0.0.1\",\"port\":853" + n + ",\"es_host\":\"127.0.0.1\",\"es_port\":\""
					+ TestServer.datastore.httpPort() + "\",\"traking_enabled\":true,\"time_stamp\":" + now);
		}
		// Cluster ovc lists nodes 1 and 2, and group ovg lists nodes 2 and 4, matching the scope
		// fragments.
		doc("misc_data", "cluster_config_data", "ovc", "\"cluster_id\":\"ovc\",\"name\":\"OV\",\"art_baseline\":5000,\"instances\":[{\"instance_id\":\""
				+ N1 + "\",\"host\":\"127.0.0.1\"},{\"instance_id\":\"" + N2 + "\",\"host\":\"127.0.0.1\"}]");
		doc("misc_data", "group_config_data", "ovg", "\"group_id\":\"ovg\",\"name\":\"OVG\",\"art_baseline\":5000,\"instances\":[{\"instance_id\":\""
				+ N2 + "\",\"host\":\"127.0.0.1\"},{\"instance_id\":\"" + N4 + "\",\"host\":\"127.0.0.1\"}]");
		doc("misc_data", "sites", "ovlb_ovc", "\"site_name\":\"ovlb\",\"site_type\":\"IIS\",\"cluster_id\":\"ovc\"");
		doc("misc_data", "sites", "ovsolo_" + N3, "\"site_name\":\"ovsolo\",\"site_type\":\"Apache\",\"instance_id\":\"" + N3 + "\"");
		// Site ovgone belongs to node 5, which has no heartbeat.
		doc("misc_data", "sites", "ovgone_127.0.0.1:ov5:8535", "\"site_name\":\"ovgone\",\"site_type\":\"Apache\",\"instance_id\":\"127.0.0.1:ov5:8535\"");
		doc("misc_data", "applications", "ovshop_ovc", "\"app_name\":\"ovshop\",\"cluster_id\":\"ovc\"");
		doc("misc_data", "applications", "ovblog_ovc", "\"app_name\":\"ovblog\",\"cluster_id\":\"ovc\"");
		doc("misc_data", "applications", "ovshop_ovg", "\"app_name\":\"ovshop\",\"group_id\":\"ovg\"");
		request(1, 1, 3, "/ov/a", "ovshop", 100, ",\"db_time\":40,\"site_name\":\"ovlb\",\"code_flow\":[1]");
		request(2, 1, 2, "/ov/a", "ovshop", 300, "");
		request(3, 1, 1, "/ov/b", "ovblog", 50, ",\"is_error\":true");
		request(4, 2, 2, "/ov/a", "ovshop", 200, "");
		request(5, 3, 2, "/ov/c", "ovintra", 700, ",\"code_flow\":[1]");
		request(6, 4, 1, "/ov/a", "ovshop", 400, "");
		String day = "request-data-" + Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();
		// Connector samples: ovlb answers in 250 ms with site health 80, ovsolo in 900 ms and
		// ovgone in 90 ms.
		doc(day, "connector", "ov-lb", "\"cluster_id\":\"ovc\",\"instance_id\":\"" + N1
				+ "\",\"site_name\":\"ovlb\",\"site_type\":\"IIS\",\"load_balanced\":true,\"response_time\":250,\"site_health\":80,\"time_stamp\":" + now);
		doc(day, "connector", "ov-solo", "\"instance_id\":\"" + N3
				+ "\",\"site_name\":\"ovsolo\",\"site_type\":\"Apache\",\"load_balanced\":false,\"response_time\":900,\"time_stamp\":" + now);
		doc(day, "connector", "ov-gone", "\"instance_id\":\"127.0.0.1:ov5:8535\",\"site_name\":\"ovgone\",\"site_type\":\"Apache\",\"response_time\":90,\"time_stamp\":" + now);
		// The only non-request sample is for node 3, 90 seconds ago; the execution detail below
		// counts it.
		doc(day, "non-request", "ov-nr", "\"instance_id\":\"" + N3 + "\",\"heap_used\":5,\"time_stamp\":" + (now - 90000));
		assertTrue(TestServer.datastore("POST", "_bulk?refresh=true", BULK.toString())[1].contains("\"errors\":false"));
		InstanceDao.getInstance().getAllCFNodes();
		ApplicationDao.getInstance().getApplicationsList();
	}

	static JsonNode get(String path) throws Exception {
		String[] r = TestServer.admin().call("GET", "/pms" + path, null);
		assertEquals("200", r[0], r[1]);
		return new ObjectMapper().readTree(r[1]);
	}

	static String keys(JsonNode node) {
		return node.findValuesAsText("key").toString();
	}

	@Test
	void homeOverviewCountsNodesSitesAndRequestsOfTheScope() throws Exception {
		JsonNode cluster = get("/overview/all?cluster_id=ovc" + window);
		// Cluster ovc has two nodes, both active and none untracked, with ovlb as its first site.
		assertEquals("ovc 2 2 0 [ovlb]", cluster.path("cluster_id").asText() + " " + cluster.at("/server_data/all_nodes_count") + " "
				+ cluster.at("/server_data/active_nodes_count") + " " + cluster.at("/server_data/untracked_nodes_count") + " "
				+ cluster.at("/sites/aggregations/sites/buckets").findValuesAsText("key").subList(0, 1));
		assertTrue(cluster.at("/server_data/nodes_health").has(N2));
		assertEquals("4 162.5 1", metrics(cluster)); // (100+300+50+200)/4
		JsonNode group = get("/overview/all?group_id=ovg" + window);
		// Group ovg holds nodes 2 and 4 and has no site; their requests of 200 and 400 ms average
		// 300, with no error.
		assertEquals("ovg 2 [] 2 300.0 0", group.path("group_id").asText() + " " + group.at("/server_data/all_nodes_count") + " "
				+ keys(group.at("/sites/aggregations/sites")) + " " + metrics(group));
		JsonNode node = get("/overview/all?instance_id=" + N3 + window);
		// Node 3 alone: one node, site ovsolo and one request of 700 ms.
		assertEquals("1 [ovsolo] 1 700.0 0", node.at("/server_data/all_nodes_count") + " "
				+ node.at("/sites/aggregations/sites/buckets").findValuesAsText("key").subList(0, 1) + " " + metrics(node));
	}

	static String metrics(JsonNode page) {
		JsonNode a = page.at("/server_data/metrics/aggregations");
		return a.at("/baseline/doc_count") + " " + a.at("/baseline/average_response_time/value") + " " + a.at("/baseline/errors/doc_count");
	}

	@Test
	void clusterAndGroupPages() throws Exception {
		JsonNode overview = get("/cluster/overview?cluster_id=ovc&slow_request_count=2" + window);
		// The two slowest cluster requests are 300 and 200; the average is 162.5, and the one
		// error is the /ov/b request.
		assertEquals("2 2 300 200 162.5 1", overview.at("/all_nodes_count") + " " + overview.at("/active_nodes_count") + " "
				+ overview.at("/top_slow_requests/aggregations/top_slow_requests/hits/hits").findValuesAsText("response_time").stream().reduce((x, y) -> x + " " + y).get()
				+ " " + overview.at("/art_throughput_error/aggregations/average_response_time/value") + " "
				+ overview.at("/art_throughput_error/aggregations/errors/doc_count"));
		assertEquals(300.0, get("/cluster/overview?group_id=ovg&slow_request_count=1" + window).at("/art_throughput_error/aggregations/average_response_time/value").asDouble());

		JsonNode nodes = get("/cluster/nodes?cluster_id=ovc" + window);
		assertEquals("[" + N1 + ", " + N2 + "]", nodes.get(0).findValuesAsText("name").toString());
		JsonNode buckets = nodes.at("/1/aggregations/timeseries/buckets");
		// Node 1 made three requests, spread over the time buckets, and no combined all entry is
		// added.
		assertEquals(3, buckets.findValues(N1).stream().mapToInt(b -> b.at("/request/doc_count").asInt()).sum());
		assertTrue(buckets.findValues("all").isEmpty());
		// nodes_list limits the node buckets to node 4 alone.
		JsonNode only = get("/cluster/nodes?group_id=ovg&nodes_list=" + N4 + window).at("/1/aggregations/timeseries/buckets/0/nodes/buckets");
		assertEquals(N4, String.join(",", (Iterable<String>) only::fieldNames));

		JsonNode apps = get("/cluster/applications?cluster_id=ovc" + window);
		// ovshop in the cluster averages (100 + 300 + 200) / 3 = 200, and ovblog has the one
		// error.
		assertEquals("[ovshop, ovblog]", apps.get(0).findValuesAsText("name").toString());
		assertEquals("200.0 1", apps.at("/1/aggregations/applications/buckets/ovshop/average_response_time/value") + " "
				+ apps.at("/1/aggregations/applications/buckets/ovblog/errors/doc_count"));
		// An unknown app in apps_list is dropped: only ovshop comes back, averaging (200 + 400) /
		// 2 = 300 in the group.
		JsonNode groupApps = get("/cluster/applications?group_id=ovg&apps_list=ovshop&apps_list=nope" + window);
		assertEquals("[ovshop] 300.0", groupApps.get(0).findValuesAsText("name") + " " + groupApps.at("/1/aggregations/applications/buckets/ovshop/average_response_time/value"));
		assertTrue(groupApps.get(2).has("ovshop") && !groupApps.at("/1/aggregations/applications/buckets").has("nope"));
	}

	@Test
	void topologyListsAndMap() throws Exception {
		// The lists come back in a fixed order: clusters, instances, groups, sites, applications,
		// and at index 6 an entry carrying time_zone_id. Node 3, in no cluster or group, is among
		// the instances; node 4 is not.
		JsonNode lists = get("/topology/overview?cluster=true&group=true&instance=true&site=true&app=true&cluster_id=ovc");
		assertEquals("ovc 2", lists.at("/0/0/cluster_id").asText() + " " + lists.at("/0/0/instances").findValues("instance_health").size());
		assertTrue(lists.get(1).findValuesAsText("instance_id").contains(N3) && !lists.get(1).findValuesAsText("instance_id").contains(N4));
		assertTrue(lists.get(2).findValuesAsText("group_id").contains("ovg"));
		assertEquals("[ovlb] [ovshop, ovblog]", lists.get(3).findValuesAsText("name") + " " + lists.get(4).findValuesAsText("name"));
		assertTrue(lists.get(6).toString().contains("time_zone_id"));

		JsonNode map = get("/topology/data?min_time=now-1h");
		JsonNode cluster = find(map.get(0), "cluster_id", "ovc");
		// server time less database time: (60+300+50+200)/4; site: 250 - (100+300+50+200)/4
		assertEquals("152.5 87.5 2", cluster.get("server_overhead") + " " + cluster.get("site_overhead") + " " + cluster.findValues("request_data").size());
		JsonNode node = find(map.get(1), "instance_id", N3);
		// Node 3's site overhead is the site's 900 ms less the node's 700 ms, which is 200.
		assertEquals("200.0 [ovsolo]", node.get("site_overhead") + " " + node.get("sites").findValuesAsText("key").subList(0, 1));
		// Site ovlb points to cluster ovc, and ovsolo points to node 3 as a standalone instance;
		// ovlb's site health is 80.
		assertEquals("ovc", find(map.get(2), "site_id", "ovlb").at("/clusters/0/cluster_id").asText());
		assertEquals(N3 + " 80.0", find(map.get(2), "site_id", "ovsolo").at("/standalone_instances/0/instance_id").asText() + " "
				+ find(map.get(2), "site_id", "ovlb").get("site_health"));
		assertEquals("OVG", find(map.get(3), "group_id", "ovg").get("name").asText());
		// a node whose heartbeat is gone still shows under its site
		assertEquals("127.0.0.1:ov5:8535", find(map.get(2), "site_id", "ovgone").at("/standalone_instances/0/instance_id").asText());
	}

	@Test
	void topologyOverviewOfAClusterAndAGroupWithoutInstanceList() throws Exception {
		// Writes a cluster and a group with no instances list, searchable at once through
		// refresh=true. Both are removed in finally so other tests never see them.
		TestServer.datastore("PUT", "misc_data/cluster_config_data/ovbare?refresh=true", "{\"cluster_id\":\"ovbare\",\"name\":\"Bare\"}");
		TestServer.datastore("PUT", "misc_data/group_config_data/ovgbare?refresh=true", "{\"group_id\":\"ovgbare\",\"name\":\"Bare\"}");
		try {
			JsonNode lists = get("/topology/overview?cluster=true&cluster_id=ovbare&group=true&group_id=ovgbare");
			assertEquals("ovbare ovgbare", lists.at("/0/0/cluster_id").asText() + " " + lists.at("/2/0/group_id").asText());
		} finally {
			TestServer.datastore("DELETE", "misc_data/cluster_config_data/ovbare?refresh=true", null);
			TestServer.datastore("DELETE", "misc_data/group_config_data/ovgbare?refresh=true", null);
		}
	}

	/**
	 * Returns the first element whose field text equals value; if none matches, the test fails
	 * with the whole list in the message.
	 */
	static JsonNode find(JsonNode list, String field, String value) {
		for (JsonNode x : list) {
			if (value.equals(x.path(field).asText())) {
				return x;
			}
		}
		throw new AssertionError(value + " not in " + list);
	}

	@Test
	void urlListFiltersSortsAndPagesAndOneExecutionInDetail() throws Exception {
		// Three apps, two URLs per page. Sorted by count, /ov/a comes first with four requests
		// averaging (100 + 300 + 200 + 400) / 4 = 250, and a scroll token is returned for later
		// pages.
		String apps = "/url/list?apps_list=ovshop&apps_list=ovblog&apps_list=ovintra&page_size=2" + window;
		JsonNode byCount = get(apps + "&page_number=0");
		assertEquals("/ov/a 4 250.0", byCount.at("/0/0/key").asText() + " " + byCount.at("/0/0/doc_count") + " " + byCount.at("/0/0/average_response_time/value"));
		assertTrue(byCount.at("/1/scroll_token").isTextual());
		// In ascending response time, page 0 holds /ov/b (50) then /ov/a (250), and page 1 holds
		// /ov/c (700) alone.
		String sorted = apps + "&sort_field=response_time&sort_order=asc&page_number=";
		JsonNode first = get(sorted + 0).get(0), second = get(sorted + 1).get(0);
		assertEquals("/ov/b /ov/a /ov/c 1", first.at("/0/key").asText() + " " + first.at("/1/key").asText() + " " + second.at("/0/key").asText() + " " + second.size());
		// Within cluster ovc, /ov/a has three requests averaging 200, and only two URLs exist.
		JsonNode cluster = get("/url/list?cluster_id=ovc&page_size=5" + window).get(0);
		assertEquals("/ov/a 3 200.0 2", cluster.at("/0/key").asText() + " " + cluster.at("/0/doc_count") + " " + cluster.at("/0/average_response_time/value") + " " + cluster.size());
		assertEquals(2, get("/url/list?cluster_id=ovc" + window).get(0).size()); // no page_size: the whole list

		// Node 3's /ov/c execution is keyed by document type and id, request#ov-r5, under the
		// bucket named after its daily index.
		JsonNode c = get("/url/list?instance_id=" + N3 + "&page_size=5" + window).at("/0/0/indices/buckets/0");
		assertEquals("request#ov-r5", c.at("/executions/buckets/0/key").asText());
		JsonNode detail = get("/url/execution?execution_id=ov-r5&index=" + c.get("key").asText());
		// The detail aggregates the one non-request sample and leaves code_flow out of the source
		// unless code_profiler=true is passed.
		assertEquals("1 /ov/c false", detail.at("/0/aggregations/heap_used/count") + " " + detail.at("/1/_source/url").asText() + " "
				+ detail.at("/1/_source").has("code_flow"));
		assertTrue(get("/url/execution?execution_id=ov-r5&code_profiler=true&index=" + c.get("key").asText()).at("/1/_source").has("code_flow"));
	}

	@Test
	void missingParametersGiveTheMessages() throws Exception {
		// Each call lacks required parameters and must fail with 500 and a message naming them.
		String[][] calls = { { "/overview/all?cluster_id=ovc", "min_time, max_time and time_interval" }, { "/overview/all?time_interval=5m&min_time=1&max_time=2", "cluster_id, group_id or instance_id" },
				{ "/cluster/nodes?time_interval=5m&min_time=1&max_time=2", "cluster_id or group_id" }, { "/topology/data", "min_time" },
				{ "/url/execution?execution_id=x", "execution_id and index" } };
		for (String[] call : calls) {
			String[] r = TestServer.admin().call("GET", "/pms" + call[0], null);
			assertEquals("500", r[0]);
			assertTrue(r[1].contains(call[1]), r[1]);
		}
		// A query_name filter without db=true returns a message instead of a URL list.
		assertTrue(get("/url/list?query_name=q&page_size=5" + window).at("/0/message").asText().contains("db=true"));
	}
}
