/*
 * Starts three CfNode instances that report to the test datastore, then adds and updates a group
 * through /pms/groups as the admin, checking both what each node is told and what the group list
 * and detail show. Every group made here has the id gt, so the tests share it. Each node keeps the
 * calls it receives, and assertTold looks among them for the ping event the server sends.
 */
package com.adobe.pms.service.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.TestServer;
import com.adobe.pms.dao.InstanceDao;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.cfnode.CfNode;

/** Groups made and changed through /pms/groups, on three CF node stand-ins set up with the test datastore. */
class GroupServiceTest {

	static final ObjectMapper JSON = new ObjectMapper();
	static CfNode a, b, c;

	static CfNode start(String name) throws Exception {
		Properties p = new Properties();
		// Port 0 lets each node take any free port.
		p.setProperty("port", "0");
		p.setProperty("name", name);
		p.setProperty("datastore", "127.0.0.1:" + TestServer.datastore.httpPort());
		return new CfNode(p);
	}

	@BeforeAll
	static void nodes() throws Exception {
		TestServer.start();
		a = start("ga");
		b = start("gb");
		c = start("gc");
		// Refreshes misc_data so the three nodes' records are searchable before the server reads
		// the node list.
		TestServer.datastore("POST", "misc_data/_refresh", null);
		InstanceDao.getInstance().getAllCFNodes();
	}

	@AfterAll
	static void stop() {
		a.stop();
		b.stop();
		c.stop();
	}

	static String group(String name, CfNode... nodes) {
		StringBuilder members = new StringBuilder();
		for (CfNode n : nodes) {
			// Separates members with commas, none before the first; with no nodes the instances
			// array is empty.
			members.append(members.length() == 0 ? "" : ",").append("{\"instance_id\":\"" + n.id + "\",\"host\":\"127.0.0.1\"}");
		}
		return "{\"group_id\":\"gt\",\"name\":\"" + name + "\",\"instances\":[" + members + "]}";
	}

	static String[] call(String method, String path, String body) throws Exception {
		return TestServer.admin().call(method, "/pms/groups/" + path, body);
	}

	static void assertTold(CfNode node, String event) {
		// A node's recorded call ends with the module and event; the failure message shows all of
		// its calls.
		assertTrue(node.calls.stream().anyMatch(l -> l.endsWith("module=ping event=" + event)), node.calls.toString());
	}

	/** The group as the list and the detail show it: name and members. */
	static void assertShown(String expected) throws Exception {
		TestServer.datastore("POST", "misc_data/_refresh", null);
		// The detail answers the stored document under _source; expected is the name followed by
		// the list of instance ids.
		JsonNode detail = JSON.readTree(call("GET", "get?group_id=gt", null)[1]).get("_source");
		assertEquals(expected, detail.get("name").asText() + " " + detail.findValuesAsText("instance_id"));
		for (JsonNode g : JSON.readTree(call("GET", "grouplist", null)[1])) {
			if ("gt".equals(g.get("group_id").asText())) {
				assertEquals(expected, g.get("name").asText() + " " + g.findValuesAsText("instance_id"));
				return;
			}
		}
		// Reached only when no entry of the list has group_id gt.
		throw new AssertionError("gt not listed");
	}

	@Test
	void addThenUpdateTellsTheNodes() throws Exception {
		assertEquals("{\"message\":\"Group added.\"}", call("POST", "add", group("Web", a, b))[1]);
		assertTold(a, "add_to_group group_id=gt:Web");
		assertTold(b, "add_to_group group_id=gt:Web");
		assertShown("Web [" + a.id + ", " + b.id + "]");
		// Adding a member also writes the group id into that node's heartbeat record.
		assertTrue(TestServer.datastore("GET", "misc_data/instance-heartbeat/" + b.id + "/_source", null)[1].contains("\"group_id\":\"gt\""));

		// Moving from a and b to a and c: b is removed, c is added with the new name, and a, kept,
		// is only renamed.
		assertEquals("{\"message\":\"Group updated.\"}", call("POST", "update?group_id=gt", group("Shop", a, c))[1]);
		assertTold(b, "remove_from_group group_id=gt");
		assertTold(c, "add_to_group group_id=gt:Shop");
		assertTold(a, "update_group_name group_id=gt:Shop");
		assertShown("Shop [" + a.id + ", " + c.id + "]");
		// The removed member's heartbeat record then holds a null group id.
		assertTrue(TestServer.datastore("GET", "misc_data/instance-heartbeat/" + b.id + "/_source", null)[1].contains("\"group_id\":null"));

		// The name reaches the nodes as given, ampersand included.
		assertEquals("{\"message\":\"Group updated.\"}", call("POST", "update?group_id=gt", group("R&D Shop", a, c))[1]);
		assertTold(a, "update_group_name group_id=gt:R&D Shop");
		assertTold(c, "update_group_name group_id=gt:R&D Shop");
	}

	@Test
	void mistakesAndRoles() throws Exception {
		// An unknown group answers 204, and an add without a body answers 500.
		assertEquals("204", call("GET", "get?group_id=none", null)[0]);
		assertEquals("500", call("POST", "add", null)[0]);
		TestServer.admin().call("POST", "/pms/user/add", "{\"username\":\"groupviewer\",\"password\":\"pw\",\"rolesAllowed\":[\"USER\"],\"enabled\":true}");
		TestServer.Session viewer = TestServer.login("groupviewer", "pw");
		// A USER may list groups but not add or change them.
		assertEquals("200", viewer.call("GET", "/pms/groups/grouplist", null)[0]);
		assertEquals("403", viewer.call("POST", "/pms/groups/add", group("V"))[0]);
		assertEquals("403", viewer.call("POST", "/pms/groups/update?group_id=gt", group("V"))[0]);
	}
}
