/*
 * Starts the shared test server and two nodes registered in the test datastore: one keeps running,
 * one is stopped at once. After a misc_data refresh and a reload of the server's node list, each
 * test calls /pms endpoints through the admin client. Each check confirms that an action reached
 * the node, or that a down node is reported. The nodes and the dump directory are static and
 * shared by all tests, and the last step removes the dumps and stops the running node.
 */
package com.adobe.pms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.dao.InstanceDao;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.cfnode.CfNode;

/** Live actions, thread dumps and heap dumps on a CF node stand-in set up with the test datastore. */
class NodeLiveActionsTest {

	static final ObjectMapper JSON = new ObjectMapper();
	static CfNode node, stopped;
	static Path dumps;

	/**
	 * Port 0 leaves the choice of port open, so callers read the real port back from the third
	 * colon-separated part of the node id.
	 */
	static CfNode start(String name) throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("name", name);
		p.setProperty("datastore", "127.0.0.1:" + TestServer.datastore.httpPort());
		p.setProperty("dumps", dumps.toString());
		return new CfNode(p);
	}

	@BeforeAll
	static void nodes() throws Exception {
		TestServer.start();
		dumps = Files.createTempDirectory("dumps");
		node = start("live");
		stopped = start("stopped");
		stopped.stop();
		// The nodes' entries are searchable only after this refresh; getAllCFNodes then loads both
		// into the server's node list.
		TestServer.datastore("POST", "misc_data/_refresh", null);
		InstanceDao.getInstance().getAllCFNodes();
	}

	@AfterAll
	static void stop() throws Exception {
		node.stop();
		// Files.delete refuses a directory that still has entries, so the dump files go first.
		try (Stream<Path> files = Files.list(dumps)) {
			files.forEach(f -> f.toFile().delete());
		}
		Files.delete(dumps);
	}

	static JsonNode get(String path) throws Exception {
		String[] r = TestServer.admin().call("GET", "/pms/" + path, null);
		assertEquals("200", r[0], r[1]);
		return JSON.readTree(r[1]);
	}

	@Test
	void liveActionsReachTheNodeAndAStoppedNodeIsDown() throws Exception {
		assertTrue(get("instance/caching?type=server&instance_id=" + node.id).has("all_server_cache"));
		assertTrue(get("instance/gc?instance_id=" + node.id).get("gc").asText().startsWith("Garbage collection done on " + node.id));
		assertTrue(get("active/memory?scope=server&node=" + node.id).at("/heap/max").asLong() > 0);

		// Runs a page that sleeps 60 seconds with a query on datasource orders, off the test
		// thread, so it stays active while the server is asked about it.
		CompletableFuture<String[]> page = CompletableFuture.supplyAsync(() -> {
			try {
				return TestServer.call("GET", "http://127.0.0.1:" + node.id.split(":")[2] + "/shop/a.cfm?sleep=60000&sql=select+1&datasource=orders", null, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		JsonNode active = null;
		// Polls every 100 ms, up to 50 times (about five seconds), until the node reports an
		// active request.
		for (int i = 0; i < 50 && (active == null || active.size() == 0); i++) {
			Thread.sleep(100);
			active = get("active/requests?nodes_list=" + node.id).at("/0/active_requests");
		}
		String thread = active.at("/0/request_thread_name").asText();
		assertEquals("select 1", get("active/sql-queries?nodes_list=" + node.id).at("/0/active_queries/0/sql").asText());
		assertTrue(get("active/stack-trace?node=" + node.id + "&request_thread_name=" + thread).get("stack_trace").asText().contains("sleep"));
		// Killing the request interrupts its thread, so the waiting page ends with status 500.
		assertTrue(get("active/kill-request?node=" + node.id + "&request_thread_name=" + thread).get("interrupted").asBoolean());
		assertEquals("500", page.get()[0]);

		// The node runs in this JVM, so a thread named here shows in its thread list and can be
		// interrupted through the server.
		Thread victim = new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				// killed
			}
		}, "victim-thread");
		victim.start();
		assertTrue(get("active/cf-threads?nodes_list=" + node.id).at("/0/cf_threads").toString().contains("victim-thread"));
		assertTrue(get("active/kill-cf-thread?node=" + node.id + "&cf_thread_name=victim-thread").get("interrupted").asBoolean());
		victim.join(5000);
		assertFalse(victim.isAlive());

		// The stopped node still has its entry, but nothing answers, so the call fails with 500
		// and a down message.
		String[] down = TestServer.admin().call("GET", "/pms/active/requests?nodes_list=" + stopped.id, null);
		assertEquals("500", down[0]);
		assertTrue(down[1].contains("is down or not reachable"), down[1]);
	}

	@Test
	void threadDumpIsTakenListedAndExported() throws Exception {
		JsonNode taken = get("instance/thread-dump?username=admin&instance_id=" + node.id);
		String id = taken.get("thread_dump_id").asText();
		JsonNode results = get("instance/thread-dump-results?overview=true&page_size=400&thread_dump_id=" + id);
		// The results hold as many documents as the dump reported threads.
		assertEquals(taken.get("thread_count").asInt(), results.at("/hits/total").asInt());
		assertTrue(results.at("/aggregations/states/buckets/0/doc_count").asInt() > 0);
		assertTrue(get("instance/thread-dump-history?username=admin&instance_id=" + node.id).at("/aggregations/thread_dumps/buckets")
				.findValuesAsText("key").contains(id));
		String[] text = TestServer.admin().call("GET", "/pms/instance/thread-dump-export?thread_dump_id=" + id, null);
		assertTrue(text[1].contains("name : main\tpriority : 5\tstate : "), text[1]);
	}

	@Test
	void failedActionsLeaveTheNodeReachable() throws Exception {
		CfNode unset = start("unset");
		try {
			TestServer.datastore("POST", "misc_data/_refresh", null);
			InstanceDao.getInstance().getAllCFNodes();
			// The module=disable_monitoring call goes straight to the node, after which every
			// thread dump request is refused. After 21 refusals a garbage collection call still
			// gets through.
			TestServer.call("GET", "http://127.0.0.1:" + unset.id.split(":")[2] + "/pms?module=disable_monitoring", null, null);
			for (int i = 0; i < 21; i++) {
				String[] refused = TestServer.admin().call("GET", "/pms/instance/thread-dump?username=admin&instance_id=" + unset.id, null);
				assertTrue(refused[1].contains("could not be run"), refused[1]);
			}
			assertTrue(get("instance/gc?instance_id=" + unset.id).get("gc").asText().startsWith("Garbage collection done"));
		} finally {
			unset.stop();
		}
	}

	@Test
	void heapDumpIsTakenAndListed() throws Exception {
		String id = get("instance/heap-dump?username=admin&instance_id=" + node.id).get("heap_dump_id").asText();
		// The heap dump id begins with the node id, and the first history page lists it first.
		assertTrue(id.startsWith(node.id), id);
		JsonNode history = get("instance/heap-dump-history?page_number=0&page_size=5&instance_id=" + node.id);
		assertEquals(id, history.at("/hits/hits/0/_source/heap_dump_id").asText());
	}
}
