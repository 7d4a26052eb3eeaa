/*
 * Builds one bulk body of documents, sends it with refresh and reloads the server's node and
 * application lists, so the /pms/instance pages answer from known data. Four data minutes start at
 * t0, twenty whole minutes before now; each minute holds one shop request, one blog request and
 * one non-request sample. A separate set of health documents sits one minute before now. Tests
 * check sums, averages and bucket values traced from these documents, as well as daily index
 * naming and health scores.
 */
package com.adobe.pms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.bean.HealthConfig;
import com.adobe.pms.bean.InstanceHealth;
import com.adobe.pms.dao.ApplicationDao;
import com.adobe.pms.dao.InstanceDao;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Node pages over documents written here for one node: two applications over five minutes. */
class NodePagesTest {

	static final String NODE = "127.0.0.1:pages:8519", IBM = "127.0.0.1:ibm:8518";
	static final ObjectMapper JSON = new ObjectMapper();
	static final StringBuilder BULK = new StringBuilder();
	static long t0, now;

	/**
	 * Names the daily request index for the local calendar day of ms: request-data- followed by
	 * the ISO date.
	 */
	static String day(long ms) {
		return "request-data-" + Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * Appends one bulk action line and one source line; a null id leaves the choice of id to the
	 * datastore.
	 */
	static void doc(String index, String type, String id, String source) {
		BULK.append("{\"index\":{\"_index\":\"" + index + "\",\"_type\":\"" + type + "\"" + (id == null ? "" : ",\"_id\":\"" + id + "\"")
				+ "}}\n" + source + "\n");
	}

	static void heartbeat(String id, String jdk) {
		doc("misc_data", "instance-heartbeat", id, "{\"instance_id\":\"" + id + "\",\"host\":\"127.0.0.1\",\"port\":8519,\"jdk\":\"" + jdk
				+ "\",\"traking_enabled\":true,\"time_stamp\":" + System.currentTimeMillis() + "}");
	}

	@BeforeAll
	static void data() throws Exception {
		TestServer.start();
		now = System.currentTimeMillis();
		// Rounds now down to a whole minute and goes back 20 minutes: with now = 2,000,000 ms,
		// 2,000,000 / 60,000 * 60,000 = 1,980,000, so t0 = 780,000. Each data point sits at t0 + i
		// minutes + 1 second, inside minute bucket i.
		t0 = now / 60000 * 60000 - 20 * 60000;
		heartbeat(NODE, "oracle");
		heartbeat(IBM, "ibm");
		// In minute i, shop takes 100 × (i + 1) ms, blog takes 1000 ms and errs only at i = 0, CPU
		// load is 20 + i and the web pool has i active threads.
		for (int i = 0; i < 4; i++) {
			long t = t0 + i * 60000 + 1000;
			String n = "{\"instance_id\":\"" + NODE + "\",\"time_stamp\":" + t + ",";
			doc(day(t), "request", null, n + "\"application_name\":\"shop\",\"response_time\":" + 100 * (i + 1)
					+ ",\"queries\":[{\"data_source_name\":\"orders\"}]}");
			doc(day(t), "request", null, n + "\"application_name\":\"blog\",\"response_time\":1000,\"is_error\":" + (i == 0) + "}");
			doc(day(t), "non-request", null, n + "\"heap_used\":500,\"system_data\":{\"system_cpu_load\":" + (20 + i)
					+ "},\"thread_pools\":[{\"name\":\"web\",\"active_threads\":" + i + "}],\"db_pool_stats\":[{\"data_source_name\":\"orders\",\"active_connections\":3}]}");
		}
		// health: the last five minutes, in the index that a window ending 30 minutes ago names
		String health = day(now - 30 * 60000);
		// Four requests of 7000 ms with one error give 25 % errors; the samples hold heap 600 and
		// CPU 70.
		for (int i = 0; i < 4; i++) {
			String n = "{\"instance_id\":\"" + NODE + "\",\"time_stamp\":" + (now - 60000) + ",";
			doc(health, "request", null, n + "\"response_time\":7000,\"is_error\":" + (i == 0) + "}");
			doc(health, "non-request", null, n + "\"heap_used\":600,\"system_data\":{\"system_cpu_load\":70}}");
		}
		// The first heap_max predates the window, so minutes 0 and 1 report 1000; the second lands
		// at t0 + 2 minutes + 1 second, so minutes 2 to 4 report 2000.
		doc("misc_data", "node_memory", null, "{\"instance_id\":\"" + NODE + "\",\"time_stamp\":" + (t0 - 3600000) + ",\"heap_max\":1000}");
		doc("misc_data", "node_memory", null, "{\"instance_id\":\"" + NODE + "\",\"time_stamp\":" + (t0 + 121000) + ",\"heap_max\":2000}");
		doc("misc_data", "node_system", NODE + "-system", "{\"instance_id\":\"" + NODE + "\",\"total_system_memory\":\"16\"}");
		for (String app : new String[] { "shop", "blog" }) {
			doc("misc_data", "applications", app + "_" + NODE, "{\"app_name\":\"" + app + "\",\"instance_id\":\"" + NODE + "\"}");
		}
		for (int i = 1; i <= 2; i++) {
			doc("thread_dumps", "all_dumps", null, "{\"thread_dump_id\":\"td-t\",\"instance_id\":\"" + NODE + "\",\"time_stamp\":" + now
					+ ",\"thread_name\":\"t" + i + "\",\"thread_id\":" + i + ",\"state\":\"WAITING\"}");
		}
		// refresh=true makes the documents searchable before the first test; the errors:false
		// check catches any rejected document.
		assertTrue(TestServer.datastore("POST", "_bulk?refresh=true", BULK.toString())[1].contains("\"errors\":false"));
		InstanceDao.getInstance().getAllCFNodes();
		ApplicationDao.getInstance().getApplicationsList();
	}

	static JsonNode get(String path) throws Exception {
		String[] r = TestServer.admin().call("GET", "/pms/instance/" + path, null);
		assertEquals("200", r[0], r[1]);
		return JSON.readTree(r[1]);
	}

	/**
	 * Ends one millisecond before the next whole minute: 5 minutes covers t0 to t0 + 299,999, the
	 * four data minutes and one empty one.
	 */
	String window(int minutes, String interval) {
		return "instance_id=" + NODE + "&min_time=" + t0 + "&max_time=" + (t0 + minutes * 60000 - 1) + "&time_interval=" + interval;
	}

	@Test
	void metricPagesComputeFromTheStoredDocuments() throws Exception {
		JsonNode request = get("request?slow_request_count=2&" + window(5, "5m")).get("aggregations");
		assertEquals(8, request.at("/summary/count").asInt());
		assertEquals(625.0, request.at("/summary/avg").asDouble()); // (100+200+300+400+4*1000)/8
		assertEquals(1000.0, request.at("/summary/max").asDouble());
		assertEquals(1000, request.at("/top_slow_requests/hits/hits/0/_source/response_time").asInt());

		JsonNode jvm = get("jvm?" + window(5, "1m"));
		assertEquals("[1000, 1000, 2000, 2000, 2000]", jvm.get(0).findValues("heap_max").toString());
		// Bucket 3 is minute 3, where the web pool reported 3 active threads.
		assertEquals(3.0, jvm.at("/1/aggregations/timeseries/buckets/3/thread_pool_list/names/buckets/web/active_threads/value").asDouble());
		assertEquals("oracle", jvm.at("/2/jdk").asText());

		assertEquals(3.0, get("cf?" + window(5, "5m")).at("/aggregations/timeseries/buckets/0/db_pool_stats/datasources/buckets/orders/active_connections/value").asDouble());
		// Bucket 1 of the two-minute window holds the sample with CPU 20 + 1 = 21.
		JsonNode system = get("system?" + window(2, "1m"));
		assertEquals("16", system.get("total_system_memory").asText());
		assertEquals(21.0, system.at("/aggregations/timeseries/buckets/1/system_cpu_load/value").asDouble());
		assertEquals("Active", get("system-info?instance_id=" + NODE).get("status").asText());

		// apps_list limits the aggregations to blog, while the node's application list still names
		// both; blog errs once, at minute 0.
		JsonNode apps = get("applications?apps_list=blog&" + window(5, "5m"));
		assertEquals("[blog, shop]", apps.get(0).findValuesAsText("name").stream().sorted().toList().toString());
		assertEquals(1, apps.at("/1/aggregations/applications/buckets/blog/errors/doc_count").asInt());
		assertTrue(apps.at("/1/aggregations/applications/buckets/shop").isMissingNode());
		assertTrue(apps.get(2).has("blog"));

		String[] unknown = TestServer.admin().call("GET", "/pms/instance/system-info?instance_id=no:such:1", null);
		assertTrue(unknown[1].contains("No system information found"), unknown[1]);
	}

	@Test
	void timeWindowNamesTheDailyIndices() {
		InstanceDao dao = InstanceDao.getInstance();
		// The window starts at the start of a local day and spans two more days, so three daily
		// indices are named across a year boundary. A 30-day span, or now-1M, falls back to the
		// wildcard.
		long from = LocalDate.of(2025, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals("request-data-2025-12-31,request-data-2026-01-01,request-data-2026-01-02",
				dao.getIndex(String.valueOf(from), String.valueOf(from + 2 * 86400000L)));
		assertEquals("request-data-*", dao.getIndex(String.valueOf(from), String.valueOf(from + 30 * 86400000L)));
		assertEquals("request-data-*", dao.getIndex("now-1M", "now"));
		assertEquals(day(now - 30 * 60000), dao.getIndex("now-1m", "now"));
	}

	@Test
	void healthScoresTheLastFiveMinutesAgainstTheThresholds() throws Exception {
		// ART 7000 over 5000 (two bands: 66), errors 25 % over 10 % (66), CPU 70 % over 60 % (66), heap 600/2000 = 30 % (100)
		InstanceHealth health = InstanceDao.getInstance().getInstanceHealth(NODE, "now-5m", "now", new HealthConfig(5000, 1, 10, 1, 60, 1, 60, 1));
		assertEquals("66.0 66.0 66.0 100.0 75.0", health.getArtScore() + " " + health.getErrorScore() + " " + health.getCpuScore() + " "
				+ health.getMemoryScore() + " " + health.getHealth());
		// With the first threshold at 8000, 7000 ms no longer exceeds it, so ART scores 100 and
		// health is (100 + 66 + 66 + 100) / 4 = 83.
		assertEquals(83.0, InstanceDao.getInstance().getInstanceHealth(NODE, "now-5m", "now", new HealthConfig(8000, 1, 10, 1, 60, 1, 60, 1)).getHealth());
		// Lowering the error threshold from 10 to 4 brings health down to 0.
		assertEquals(0.0, InstanceDao.getInstance().getInstanceHealth(NODE, "now-5m", "now", new HealthConfig(8000, 1, 4, 1, 60, 1, 60, 1)).getHealth());
	}

	@Test
	void threadDumpResultsArePaged() throws Exception {
		// page_size 1 with page_number 1 picks the second of the two documents, t2. Hits total and
		// the state aggregation still count both.
		JsonNode page = get("thread-dump-results?thread_dump_id=td-t&overview=true&page_size=1&page_number=1");
		assertEquals(2, page.at("/hits/total").asInt());
		assertEquals("t2", page.at("/hits/hits/0/_source/thread_name").asText());
		assertEquals(2, page.at("/aggregations/states/buckets/0/doc_count").asInt());
	}

	@Test
	void heapDumpIsRefusedOnAnIbmJdk() throws Exception {
		// This node's heartbeat carries a different jdk value from NODE's, and the server refuses
		// the heap dump with 500.
		String[] ibm = TestServer.admin().call("GET", "/pms/instance/heap-dump?username=admin&instance_id=" + IBM, null);
		assertEquals("500", ibm[0]);
		assertTrue(ibm[1].contains("IBM JDK"), ibm[1]);
	}
}
