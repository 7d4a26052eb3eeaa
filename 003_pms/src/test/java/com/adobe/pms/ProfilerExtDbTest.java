/*
 * Seeds the embedded datastore for one node, then checks the profiler, external-service and
 * database endpoints of the PMS server against numbers worked out from that seed. The seed holds
 * request documents spread over daily indices, three profiling-history records and one database
 * entry. data() builds BULK through doc() and request(), posts it in one refreshed bulk call and
 * reloads the data-source list, so the read-only tests can search the data at once. get() goes
 * through the shared admin session and fails on any status but 200. One test runs a real profiling
 * start-to-stop on a stub node, and the history test deletes the seeded history records.
 */
package com.adobe.pms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.dao.DatabaseDao;
import com.adobe.pms.dao.InstanceDao;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.cfnode.CfNode;

/** Code profiler results and history, external services and database pages over documents written here for one node. */
class ProfilerExtDbTest {

	/**
	 * Instance id carried by every seeded document, so queries filtered by Q see only this test's
	 * data.
	 */
	static final String NODE = "127.0.0.1:prof:8549";
	/**
	 * Set in data(): node filter, a window from three days back to one minute ahead, and one-day
	 * buckets.
	 */
	static String Q;
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Newline-delimited bulk body: each doc() call adds an action line and a source line, each
	 * ended by a newline as the bulk format requires.
	 */
	static final StringBuilder BULK = new StringBuilder();

	/**
	 * Values are joined into JSON without escaping, so ids and sources must not contain quotes.
	 */
	static void doc(String index, String type, String id, String source) {
		BULK.append("{\"index\":{\"_index\":\"" + index + "\",\"_type\":\"" + type + "\",\"_id\":\"" + id + "\"}}\n" + source + "\n");
	}

	/** A request of the node at t: its URL, time, one external service call and one query. */
	static void request(String id, long t, String url, int time, String ext, int extTime, String ds, String query, int queryTime) {
		// The index name takes t's local date, so y1, a day back, goes to another daily index than
		// the recent requests; is_cached is true only when queryTime is under 20, which holds for
		// b1 (10 ms) alone.
		doc("request-data-" + Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate(), "request", id, "{\"instance_id\":\"" + NODE
				+ "\",\"time_stamp\":" + t + ",\"url\":\"" + url + "\",\"application_name\":\"shop\",\"response_time\":" + time
				+ ",\"profiling_id\":\"admin-p1\",\"code_flow\":{\"id\":\"" + id + "\"},\"external_services\":[{\"name\":\"" + ext
				+ "\",\"time_taken\":" + extTime + ",\"url\":\"http://svc/" + ext + "\"}],\"queries\":[{\"data_source_name\":\"" + ds
				+ "\",\"query_name\":\"" + query + "\",\"sql\":\"select 1\",\"time_taken\":" + queryTime + ",\"is_cached\":" + (queryTime < 20) + "}]}");
	}

	static JsonNode get(String path) throws Exception {
		// Calls go through the admin session, so they carry its cookies and X-XSRF-Header.
		String[] answer = TestServer.admin().call("GET", path, null);
		assertEquals("200", answer[0], answer[1]);
		return JSON.readTree(answer[1]);
	}

	@BeforeAll
	static void data() throws Exception {
		TestServer.start();
		long now = System.currentTimeMillis();
		// 3 * 86400000 ms is three days; the extra 60000 ms keeps b1, written at now - 1000,
		// inside the window.
		Q = "?instance_id=" + NODE + "&min_time=" + (now - 3 * 86400000) + "&max_time=" + (now + 60000) + "&time_interval=1d";
		// y1 is the slowest /a.cfm request (900 ms), with cfhttp at 40 ms and getOrder at 30 ms.
		request("y1", now - 86400000, "/a.cfm", 900, "cfhttp", 40, "orders", "getOrder", 30);
		for (int i = 1; i <= 5; i++) {
			// a1..a5 lie 1 to 5 minutes back with response times 100..500 ms, cfhttp at 60 ms and
			// getOrder at 90 ms.
			request("a" + i, now - 60000 * i, "/a.cfm", 100 * i, "cfhttp", 60, "orders", "getOrder", 90);
		}
		request("b1", now - 1000, "/b.cfm", 50, "cfmail", 20, "users", "getUser", 10);
		for (int i = 1; i <= 3; i++) {
			doc("misc_data", "profiling_history", "admin-h" + i, "{\"profiling_id\":\"admin-h" + i + "\",\"username\":\"admin\",\"instance_id\":\""
					+ NODE + "\",\"time_stamp\":" + (now - i * 1000) + "}");
		}
		// The databases entry supplies the vendor that the datasource endpoint reports for orders.
		doc("misc_data", "databases", "orders_" + NODE, "{\"data_source_name\":\"orders\",\"instance_id\":\"" + NODE + "\",\"vendor\":\"MySQL\"}");
		// refresh=true makes the documents searchable before any test runs; "errors":false shows
		// no single item failed.
		assertTrue(TestServer.datastore("POST", "_bulk?refresh=true", BULK.toString())[1].contains("\"errors\":false"));
		// Reloaded after the bulk write so the orders entry just stored is included.
		DatabaseDao.getInstance().refreshDataSourcesList();
	}

	@Test
	void profilingStartsChecksStopsAndRecordsTheProfiledRequests() throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("datastore", "127.0.0.1:" + TestServer.datastore.httpPort());
		// Port 0 and the datastore address start a stub node that is already set up.
		CfNode node = new CfNode(p);
		try {
			// Makes freshly written misc_data documents searchable before the instance list is
			// reloaded.
			TestServer.datastore("POST", "misc_data/_refresh", null);
			InstanceDao.getInstance().getAllCFNodes();
			// The username is left last so each call appends the user it acts as.
			String on = "?global_filter=" + node.id + "&instance_id=" + node.id + "&username=";
			String id = TestServer.admin().call("POST", "/pms/code-profiler/start" + on + "admin",
					"{\"serverList\":[],\"responseTimeThreshold\":0,\"profileList\":{\"app_list\":[\"shop\"]}}")[1];
			// The returned profiling id starts with the username and an underscore.
			assertTrue(id.startsWith("admin_"), id);
			assertEquals(id, get("/pms/code-profiler/check?global_filter=" + node.id).get("profiling_id").asText());
			// metadata goes to the user whose name the profiling id starts with
			assertEquals("[\"shop\"]", get("/pms/code-profiler/metadata?username=admin").get("app_list").toString());
			// bob has no profiling, so his metadata answer is 204 with no body.
			assertEquals("204", TestServer.admin().call("GET", "/pms/code-profiler/metadata?username=bob", null)[0]);
			// The third colon-separated part of node.id is used as the node's HTTP port.
			String page = "http://127.0.0.1:" + node.id.split(":")[2];
			// Only "shop" is in app_list, so the /blog request is not profiled and the results
			// below hold one key.
			TestServer.call("GET", page + "/shop/a.cfm", null, null);
			TestServer.call("GET", page + "/blog/b.cfm", null, null);
			// bob cannot stop a profiling started by admin.
			assertEquals("{\"error\":\"Profiling could not be stopped.\"}", get("/pms/code-profiler/stop" + on + "bob").toString());
			assertEquals("{\"success\":\"Profiling stopped.\"}", get("/pms/code-profiler/stop" + on + "admin").toString());
			assertTrue(get("/pms/code-profiler/check?global_filter=" + node.id).get("profiling_id").isNull());
			// Once stopped, a second stop reports that nothing is running.
			assertEquals("{\"error\":\"No profiling is running on this node.\"}", get("/pms/code-profiler/stop" + on + "admin").toString());
			JsonNode results = get("/pms/code-profiler/results?profiling_id=" + id + "&page_number=0&page_size=10");
			assertEquals(1, results.size());
			assertEquals("/shop/a.cfm", results.at("/0/key").asText());
			assertEquals("completed", get("/pms/code-profiler/history?instance_id=" + node.id + "&page_number=0&page_size=1")
					.at("/hits/hits/0/_source/status").asText());
			// %20 in the username is decoded, so the id begins with "ann lee_".
			String spaced = TestServer.admin().call("POST", "/pms/code-profiler/start" + on + "ann%20lee",
					"{\"serverList\":[],\"responseTimeThreshold\":0,\"profileList\":{\"app_list\":[\"shop\"]}}")[1];
			assertTrue(spaced.startsWith("ann lee_"), spaced);
			assertEquals("{\"success\":\"Profiling stopped.\"}", get("/pms/code-profiler/stop" + on + "ann%20lee").toString());
		} finally {
			node.stop();
		}
	}

	@Test
	void externalServicesOverviewAndDetail() throws Exception {
		JsonNode overview = get("/pms/ext/overview" + Q);
		assertEquals("cfhttp", overview.at("/0/0/key").asText());
		assertEquals(6, overview.at("/0/0/doc_count").asInt());
		// The second entry is cfmail, whose single call (b1) took 20 ms.
		assertEquals(20.0, overview.at("/0/1/average_execution_time/value").asDouble());
		// Summed over every time bucket, the cfhttp count is 6 (y1 plus a1..a5) whatever day
		// bucket y1 falls in.
		assertEquals(6, overview.at("/1/aggregations/timeseries/buckets").findValues("cfhttp").stream().mapToInt(b -> b.get("doc_count").asInt()).sum());
		JsonNode detail = get("/pms/ext/detail" + Q + "&external_service_name=cfhttp").at("/aggregations/external_service/service");
		// (40 + 5 * 60) / 6 = 340 / 6 ≈ 56.67 ms.
		assertEquals(340.0 / 6, detail.at("/execution_time/avg").asDouble(), 0.001);
		assertEquals("http://svc/cfhttp", detail.at("/url/buckets/0/key").asText());
	}

	@Test
	void databaseOverviewDatasourceAndQuery() throws Exception {
		JsonNode overview = get("/pms/db/overview" + Q + "&slow_request_count=1&frequent_queries_count=2");
		// The first element lists the data sources named in the request data, orders and users.
		assertEquals("[{\"name\":\"orders\"},{\"name\":\"users\"}]", overview.get(0).toString());
		assertEquals(6, overview.at("/1/aggregations/summary/db/datasources/buckets/orders/doc_count").asInt());
		// No "all" bucket is added to the per-datasource buckets.
		assertTrue(overview.at("/1/aggregations/summary/db/datasources/buckets/all").isMissingNode());
		assertEquals("getOrder", overview.at("/1/aggregations/slowest_queries/query_names/buckets/0/key").asText());
		JsonNode ds = get("/pms/db/datasource" + Q + "&data_source_name=orders&slowest_queries_count=2&frequent_queries_count=1");
		assertEquals("MySQL", ds.get("vendor").asText());
		// The slowest orders query takes 90 ms, from the a-requests.
		assertEquals(90, ds.at("/aggregations/queries/datasource/slowest_queries/hits/hits/0/_source/time_taken").asInt());
		assertEquals(6, ds.at("/aggregations/nodes/buckets/0/queries/datasource/doc_count").asInt());
		JsonNode query = get("/pms/db/query" + Q + "&query_name=getOrder&slowest_query_time=90").at("/aggregations/query/query_name");
		// (30 + 5 * 90) / 6 = 480 / 6 = 80 ms.
		assertEquals(80.0, query.at("/execution_time/avg").asDouble());
		// The slowest 90 ms execution comes from a request to /a.cfm.
		assertEquals("/a.cfm", query.at("/slowest_execution/request/hit/hits/hits/0/_source/url").asText());
	}

	@Test
	void profilingResultsAndExportOfTheFiveSlowestExecutionsAcrossDailyIndices() throws Exception {
		// page_size=1 returns one of the two URLs, /a.cfm first.
		JsonNode results = get("/pms/code-profiler/results?profiling_id=admin-p1&page_number=0&page_size=1");
		assertEquals(1, results.size());
		assertEquals("/a.cfm", results.at("/0/key").asText());
		assertEquals(2, get("/pms/code-profiler/results?profiling_id=admin-p1").size()); // no page_size: the whole list
		String[] export = TestServer.admin().call("GET", "/pms/code-profiler/export-result?profiling_id=admin-p1", null);
		// Takes the first object whose url field is /a.cfm out of the whole export.
		JsonNode a = JSON.readTree(export[1]).findParents("url").stream().filter(u -> "/a.cfm".equals(u.get("url").asText())).findFirst().get();
		// (900 + 100 + 200 + 300 + 400 + 500) / 6 = 2400 / 6 = 400 ms over all six /a.cfm
		// requests.
		assertEquals(400.0, a.get("average_response_time").asDouble(), 0.001);
		// Ordered slowest first: y1 900, a5 500, a4 400, a3 300, a2 200; a1 at 100 ms is left out.
		assertEquals("[y1, a5, a4, a3, a2]", a.get("executions").findValuesAsText("id").toString());
	}

	@Test
	void historyListsDeletesOneAndClears() throws Exception {
		JsonNode history = get("/pms/code-profiler/history?username=admin&instance_id=" + NODE + "&page_number=0&page_size=2");
		assertEquals(3, history.at("/hits/total").asInt());
		// admin-h1 has the newest time stamp (now - 1000) and comes first.
		assertEquals("admin-h1", history.at("/hits/hits/0/_source/profiling_id").asText());
		assertEquals("{\"message\":\"Profiling record deleted.\"}", get("/pms/code-profiler/delete-record?profiling_id=admin-h1").toString());
		// Deleting the same record again answers 500.
		assertEquals("500", TestServer.admin().call("GET", "/pms/code-profiler/delete-record?profiling_id=admin-h1", null)[0]);
		assertEquals("200", TestServer.admin().call("POST", "/pms/code-profiler/clear", "[\"admin-h2\",\"admin-h3\"]")[0]);
		// Queried without a username filter, no history records are left for the node.
		assertEquals(0, get("/pms/code-profiler/history?instance_id=" + NODE + "&page_number=0&page_size=2").at("/hits/total").asInt());
	}
}
