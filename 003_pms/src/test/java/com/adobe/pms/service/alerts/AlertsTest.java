/*
 * Raises alerts straight through the alerts DAO, then reads, filters, pages, marks and deletes
 * them through the /pms/alerts endpoints as the admin. Every request goes through call, which
 * refreshes the alerts index first so alerts raised a moment ago are already searchable. ids turns
 * a list answer into the alert ids in the order the server returned them, so each assertion checks
 * both the filter and the sort.
 */
package com.adobe.pms.service.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.pms.TestServer;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.dao.AlertsDao;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The alerts list, detail, read / unread and deletion over alerts raised as the alert tasks raise them. */
class AlertsTest {

	static String[] call(String method, String path) throws Exception {
		TestServer.datastore("POST", "alerts/_refresh", null);
		return TestServer.admin().call(method, "/pms/alerts" + path, null);
	}

	/** The alert ids a list answers, in its order. */
	static List<String> ids(String query) throws Exception {
		// The list answer is the datastore's search result; the ids are the "_id" of each entry of
		// hits.hits.
		JSONArray hits = new JSONObject(call("GET", "/list?" + query)[1]).getJSONObject("hits").getJSONArray("hits");
		return StreamSupport.stream(hits.spliterator(), false).map(h -> ((JSONObject) h).getString("_id")).collect(Collectors.toList());
	}

	/**
	 * Builds an active notification with a random id, names its instance after its cluster as
	 * "cluster:node", and answers that id.
	 */
	static String raise(String criterion, String type, String cluster, long time) {
		Notification n = new Notification();
		n.setAlertId(UUID.randomUUID());
		n.setCriterion(criterion);
		n.setType(type);
		n.setClusterId(cluster);
		n.setInstanceId(cluster + ":node");
		n.setAlertState("Active");
		n.setTimeStamp(time);
		AlertsDao.getInstance().raiseAlert(n);
		return n.getAlertId().toString();
	}

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void listDetailReadAndDelete() throws Exception {
		String down = raise("Instance unavailable", "Instance unavailable", "a1", 1000);
		String up = raise("Instance available", "recovery", "a1", 2000);
		String later = raise("Instance unavailable", "Instance unavailable", "a1", 3000);
		String other = raise("Instance unavailable", "Instance unavailable", "a2", 2500);

		// Without a sort field the list is newest first: later at 3000 comes before down at 1000.
		assertEquals(List.of(later, down), ids("alert_type=Instance%20unavailable&cluster_name=a1"));
		// severity filters on the type and node on the instance id.
		assertEquals(List.of(up), ids("severity=recovery&node=a1:node"));
		assertEquals(List.of(down, up), ids("cluster_name=a1&startTime=500&endTime=2500&sortField=time_stamp&sortOrder=asc"));
		// Pages count from zero: over the four alerts, newest first (later, other, up, down), page
		// 1 of size 2 holds up and down.
		assertEquals(List.of(up, down), ids("startTime=500&endTime=3000&pageNumber=1&pageSize=2"));
		// Sorted by cluster_id descending, a2 comes first, so a page of one holds only other.
		assertEquals(List.of(other), ids("startTime=500&endTime=3000&pageSize=1&sortField=cluster_id&sortOrder=desc"));
		// The cluster endpoint answers the newest alert of the named cluster, here the single one
		// of a2.
		JSONArray lastOfA2 = new JSONArray(call("GET", "/cluster?cluster_name=a2")[1]);
		assertEquals(1, lastOfA2.length());
		assertEquals(other, lastOfA2.getJSONObject(0).getString("alert_id"));

		assertEquals("a1", new JSONObject(call("GET", "/detail?alertId=" + up)[1]).getString("cluster_id"));
		assertEquals("200", call("POST", "/update?read=true&alertId=" + up)[0]);
		assertEquals(List.of(up), ids("readStatus=true&startTime=500&endTime=3000"));
		assertEquals(List.of(later, other, down), ids("readStatus=false&startTime=500&endTime=3000"));
		// Marking an alert read leaves its alert_state as it was.
		assertEquals("Active", new JSONObject(call("GET", "/detail?alertId=" + up)[1]).getString("alert_state"));
		call("POST", "/update?read=false&alertId=" + up);
		assertEquals(List.of(), ids("readStatus=true&startTime=500&endTime=3000"));

		assertEquals("200", call("DELETE", "/delete?alert_ids=" + down + "&alert_ids=" + later)[0]);
		// After down and later are gone, up at 2000 follows other at 2500.
		assertEquals(List.of(other, up), ids("startTime=500&endTime=3000"));
		assertEquals("200", call("DELETE", "/all")[0]);
		assertEquals(List.of(), ids(""));
	}

	@Test
	void mistakesAnswerTheirMessage() throws Exception {
		String kept = raise("Instance unavailable", "Instance unavailable", "a3", 4000);
		assertEquals(Messages.getString("AlertsServiceImpl.alert_not_found"), message(call("GET", "/detail?alertId=nope")));
		assertEquals("The alerts could not be deleted.", message(call("DELETE", "/delete?alert_ids=nope")));
		// no id at all would otherwise be a query without clause, matching every alert
		assertEquals("The alerts could not be deleted.", message(call("DELETE", "/delete")));
		// Sorting on message makes the query fail, which answers the query_failed text.
		assertEquals(Messages.getString("AlertsServiceImpl.query_failed"), message(call("GET", "/list?sortField=message")));
		// None of the failed requests above removed an alert, the delete without ids included.
		assertEquals(List.of(kept), ids("cluster_name=a3"));
	}

	/**
	 * Each mistake answers 500 with a JSON body holding the message.
	 */
	static String message(String[] answer) {
		assertEquals("500", answer[0]);
		return new JSONObject(answer[1]).getString("message");
	}
}
