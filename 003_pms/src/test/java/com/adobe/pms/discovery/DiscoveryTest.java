/*
 * Exercises node discovery and monitoring on the shared server: multicast heartbeat messages
 * parsed directly, onboarding of stub CF nodes, heartbeat-driven availability alerts and pushing
 * saved settings to nodes. Tests write heartbeat and alert documents straight into the datastore
 * and either run the alert task themselves or poll with await() until the server's background work
 * has acted. node() starts a stub node, alerts() counts notification documents of one criterion
 * and instance, and admin() sends settings calls in the admin session.
 */
package com.adobe.pms.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.TestServer;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.scheduler.CFHeartBeatAlertTask;

import java.net.DatagramPacket;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.cfnode.CfNode;

class DiscoveryTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Paths are relative to /pms/settings/.
	 */
	static String[] admin(String method, String path, String body) throws Exception {
		return TestServer.admin().call(method, "/pms/settings/" + path, body);
	}

	/**
	 * Without the datastore address the stub node is not set up, which onboarding then does.
	 */
	static CfNode node(boolean setUp) throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		if (setUp) {
			p.setProperty("datastore", "127.0.0.1:" + TestServer.datastore.httpPort());
		}
		return new CfNode(p);
	}

	/**
	 * The socket is closed on return, so nothing listens on the port and connections to it are
	 * refused.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Alerts of this criterion for the instance, as [count, state of the first]. */
	static String[] alerts(String criterion, String id) throws Exception {
		// Refreshes first so alerts written just before are searchable.
		TestServer.datastore("POST", "alerts/_refresh", null);
		JSONObject hits = new JSONObject(TestServer.datastore("POST", "alerts/notification/_search", "{\"query\":{\"bool\":{\"filter\":["
				+ "{\"term\":{\"criterion\":\"" + criterion + "\"}},{\"term\":{\"instance_id\":\"" + id + "\"}}]}}}")[1]).getJSONObject("hits");
		// The state is "" when there is no hit.
		return new String[] { "" + hits.getInt("total"),
				hits.getInt("total") == 0 ? "" : hits.getJSONArray("hits").getJSONObject(0).getJSONObject("_source").getString("alert_state") };
	}

	interface Check {
		boolean get() throws Exception;
	}

	/** Waits up to 30 s for the check to hold. */
	static void await(Check done) throws Exception {
		// 60 polls of 500 ms give the 30 s limit; the final assert checks once more.
		for (int i = 0; i < 60 && !done.get(); i++) {
			Thread.sleep(500);
		}
		assertTrue(done.get());
	}

	static DatagramPacket datagram(int first, String json) {
		// A space reserves the first byte, which is then overwritten with the message type; the
		// JSON follows it.
		byte[] b = (" " + json).getBytes();
		b[0] = (byte) first;
		return new DatagramPacket(b, b.length);
	}

	@Test
	void announcedNodeIsStoredListedAndAlertedOnce() throws Exception {
		// Discovery reads false, yet the messages parsed below are still handled.
		assertEquals("{\"value\":false}", admin("GET", "discovery", null)[1]);
		String id = "127.0.0.1:announced:8565", hb = "{\"instance_id\":\"" + id + "\",\"host\":\"127.0.0.1\",\"port\":8565,"
				+ "\"es_host\":\"\",\"es_port\":\"0\",\"time_stamp\":" + System.currentTimeMillis() + "}";
		MultiCastMessageReceiver receiver = new MultiCastMessageReceiver(null);
		// A message with first byte 0x11 stores no heartbeat, as the 404 below shows.
		receiver.parseMessage(datagram(0x11, hb));
		assertEquals("404", TestServer.datastore("GET", "misc_data/instance-heartbeat/" + id, null)[0]);
		// The same announcement twice stores the heartbeat but raises only one discovered alert.
		receiver.parseMessage(datagram(0, hb));
		receiver.parseMessage(datagram(0, hb));
		assertEquals("200", TestServer.datastore("GET", "misc_data/instance-heartbeat/" + id, null)[0]);
		assertEquals("1", alerts("Instance discovered", id)[0]);
		TestServer.datastore("POST", "misc_data/_refresh", null);
		assertTrue(admin("GET", "discovery/nodes", null)[1].contains("\"instance_id\":\"" + id + "\""));
	}

	@Test
	void onboardingHandsNodesTheDatastoreDetails() throws Exception {
		CfNode node = node(false);
		// port is the stub node's HTTP port; down is a port with nothing listening.
		int port = Integer.parseInt(node.id.split(":")[2]), down = freePort();
		try {
			String nodes = "[{\"host_name\":\"127.0.0.1\",\"port\":%d,\"manual\":true},{\"host_name\":\"127.0.0.1\",\"port\":%d,\"manual\":true}]";
			assertEquals("200", admin("POST", "discovery/multimonitor", String.format(nodes, port, down))[0]);
			// One-element array so the lambda can keep the last status for the asserts below.
			JSONObject[] status = new JSONObject[1];
			// Polls until no node's status is still inprogress.
			await(() -> !(status[0] = new JSONObject(admin("GET", "discovery/multimonitor/status", null)[1])).toString().contains("inprogress"));
			assertEquals("completed", status[0].getJSONObject("127.0.0.1:" + port).get("status"));
			JSONObject error = status[0].getJSONObject("127.0.0.1:" + down);
			assertEquals("error", error.get("status"));
			assertTrue(error.getString("message").contains("refused"), error.toString());
			// The first call the node records is setup_monitoring carrying the datastore port
			// under the key as sent.
			assertTrue(node.calls.get(0).contains("POST module=setup_monitoring"), node.calls.toString());
			assertTrue(node.calls.get(0).contains("\"elsatic_search_port\":" + TestServer.datastore.httpPort()));

			String monitor = "discovery/monitor?host=127.0.0.1&port=" + port;
			assertEquals("200", admin("POST", monitor, null)[0]);
			// Monitoring an already monitored node answers 409, yet the count below is 2: one from
			// multimonitor and one from the first monitor call.
			assertEquals("409", admin("POST", monitor, null)[0]);
			assertEquals(2, node.calls.stream().filter(c -> c.contains("setup_monitoring")).count());
			String[] refused = admin("POST", "discovery/monitor?host=127.0.0.1&port=" + down, null);
			assertTrue(refused[0].equals("500") && new JSONObject(refused[1]).getString("message").contains("refused"));
		} finally {
			node.stop();
		}
	}

	@Test
	void silentNodeRaisesOneUnavailableAlertUntilItBeatsAgain() throws Exception {
		String id = "127.0.0.1:silent:8566", doc = "misc_data/instance-heartbeat/" + id + "?refresh=true";
		String hb = "{\"instance_id\":\"" + id + "\",\"host\":\"127.0.0.1\",\"port\":8566,\"es_host\":\"127.0.0.1\",\"es_port\":\""
				+ TestServer.datastore.httpPort() + "\",\"traking_enabled\":true,\"time_stamp\":%d}";
		// A heartbeat 130000 ms (130 s) old must lead to an unavailable alert without any call
		// from the test.
		TestServer.datastore("PUT", doc, String.format(hb, System.currentTimeMillis() - 130000));
		await(() -> alerts("Instance unavailable", id)[0].equals("1"));
		// Running the task again must not add a second unavailable alert.
		new CFHeartBeatAlertTask().run();
		assertEquals("1", alerts("Instance unavailable", id)[0]);
		// A fresh heartbeat raises an available alert and sets the unavailable one to Inactive.
		TestServer.datastore("PUT", doc, String.format(hb, System.currentTimeMillis()));
		await(() -> alerts("Instance available", id)[0].equals("1"));
		assertEquals("Inactive", alerts("Instance unavailable", id)[1]);
	}

	@Test
	void siteWithoutConnectorDataRaisesAnUnavailableAlert() throws Exception {
		// A site with no connector data must get a Site unavailable alert.
		TestServer.datastore("PUT", "misc_data/sites/quietsite?refresh=true",
				"{\"site_name\":\"quietsite\",\"site_type\":\"Apache\",\"instance_id\":\"127.0.0.1:quiet:8568\"}");
		await(() -> TestServer.datastore("POST", "alerts/notification/_search", "{\"query\":{\"bool\":{\"filter\":[{\"term\":"
				+ "{\"criterion\":\"Site unavailable\"}},{\"term\":{\"site_name\":\"quietsite\"}}]}}}")[1].contains("\"hits\":{\"total\":1,"));
	}

	@Test
	void reloadGoesOnPastAnOpenAlertOfASiteNoLongerListed() throws Exception {
		// Template for an active, unread alert: id, type, key field name, its value and time
		// stamp.
		String id = "127.0.0.1:back:8567", open = "{\"alert_id\":\"%s\",\"type\":\"%s\",\"%s\":\"%s\",\"alert_state\":\"Active\","
				+ "\"read\":false,\"time_stamp\":%d}";
		long now = System.currentTimeMillis();
		TestServer.datastore("PUT", "misc_data/instance-heartbeat/" + id + "?refresh=true", "{\"instance_id\":\"" + id
				+ "\",\"host\":\"127.0.0.1\",\"port\":8567,\"time_stamp\":" + now + "}");
		String down = UUID.randomUUID().toString(), busy = UUID.randomUUID().toString();
		// Active unavailable alert for a node whose heartbeat is current.
		TestServer.datastore("PUT", "alerts/notification/" + down, String.format(open, down, "Instance unavailable", "instance_id", id, now - 1000));
		// Active alert for a site with no stored site document; refresh=true on this last write
		// makes both alerts searchable.
		TestServer.datastore("PUT", "alerts/notification/" + busy + "?refresh=true",
				String.format(open, busy, "Site Busy Connections", "site_name", "gonesite", now));
		((InstanceDao) DaoFactory.getDao("instance")).getAllCFNodes();
		// The task must get past the site's alert and still mark the node available.
		new CFHeartBeatAlertTask().run();
		assertEquals("1", alerts("Instance available", id)[0]);
	}

	@Test
	void savedSettingsArePingedToTheNodesOfTheScope() throws Exception {
		CfNode node = node(true);
		try {
			// Scope is a single node named by its id; saving must notify that node.
			assertEquals("200", admin("POST", "monitor_settings?global_filter=node&name=" + node.id, "{\"response_time_threshold\":5}")[0]);
			assertEquals("200", admin("POST", "alerts?global_filter=node&alert_id=a9&name=" + node.id, "{\"name\":\"a9\"}")[0]);
			String calls = node.calls.toString();
			assertTrue(calls.contains("event=update_config setting_type=monitor_settings global_filter=" + node.id), calls);
			assertTrue(calls.contains("event=update_config setting_type=alert:a9 global_filter=" + node.id), calls);
			// An id whose port has no listener makes the save answer 500 with a message naming the
			// node.
			String gone = "127.0.0.1:gone:" + freePort();
			String[] refused = admin("POST", "monitor_settings?global_filter=node&name=" + gone, "{}");
			assertEquals("500", refused[0]);
			assertTrue(new JSONObject(refused[1]).getString("message").contains(gone));
		} finally {
			node.stop();
		}
	}
}
