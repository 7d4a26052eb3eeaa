package com.adobe.pms.es.eshealth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.pms.TestServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ESStatCalculatorTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static void thresholds(int percent) throws Exception {
		String body = "{\"esCpuUtilizationPercent\":%1$d,\"esMemoryUtilizationPercent\":%1$d,\"esHeapUtilizationPercent\":%1$d,"
				+ "\"esDiskUtilizationPercent\":%1$d,\"sendMail\":false,\"sendSlack\":false}";
		assertEquals("200", TestServer.admin().call("PUT", "/pms/settings/alerts/eshealth", String.format(body, percent))[0]);
	}

	/** The alerts whose message names the node, as "alert_state related_alert_id" (null when none). */
	static List<String> alerts(String node) throws Exception {
		TestServer.datastore("POST", "alerts/_refresh", null);
		JSONArray hits = new JSONObject(TestServer.datastore("GET", "alerts/notification/_search?size=50&q=message:" + node, null)[1])
				.getJSONObject("hits").getJSONArray("hits");
		return hits.toList().stream().map(h -> {
			Map<?, ?> source = (Map<?, ?>) ((Map<?, ?>) h).get("_source");
			return source.get("alert_state") + " " + source.get("related_alert_id");
		}).sorted().toList();
	}

	@Test
	void datastoreNodeUnhealthyThenRecovered() throws Exception {
		thresholds(0);
		ESStatScheduler scheduler = new ESStatScheduler(1, 1, 1);
		scheduler.collect();
		String node = scheduler.esNodeLists.keySet().iterator().next();
		ESStatCalculator calculator = new ESStatCalculator(scheduler.esNodeLists, 1, 1);
		calculator.run();
		assertEquals(4, alerts(node).stream().filter("Active null"::equals).count());
		thresholds(101);
		scheduler.collect();
		calculator.run();
		List<String> alerts = alerts(node);
		assertEquals(4, alerts.stream().filter("Inactive null"::equals).count(), alerts.toString());
		assertEquals(4, alerts.stream().filter(a -> a.startsWith("Active ") && !a.equals("Active null")).count());
	}

	@Test
	void twentiethPercentileOfTheSamplesMeetsTheThreshold() throws Exception {
		thresholds(50);
		Map<String, LinkedBlockingQueue<ESNodeStat>> samples = new HashMap<>();
		ESStatCalculator calculator = new ESStatCalculator(samples, 5, 5);
		samples.put("pctnode", new LinkedBlockingQueue<>(List.of(stat(60), stat(60), stat(60), stat(60), stat(10))));
		calculator.run();
		assertEquals(List.of(), alerts("pctnode"));
		samples.put("pctnode", new LinkedBlockingQueue<>(List.of(stat(60), stat(60), stat(60), stat(60), stat(55))));
		calculator.run();
		assertEquals(List.of("Active null"), alerts("pctnode"));
		thresholds(101);
	}

	static ESNodeStat stat(double cpu) {
		return new ESNodeStat(cpu, 0, 0, 0);
	}
}
