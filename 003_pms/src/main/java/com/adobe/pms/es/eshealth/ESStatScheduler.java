package com.adobe.pms.es.eshealth;

import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches the health of the datastore nodes. The collector reads _nodes/stats once every interval
 * minutes and queues one ESNodeStat per node. The calculator first runs when bucketSize samples
 * are there, then every slideWindowSize intervals, so each run evaluates the latest bucketSize
 * samples and drops the oldest slideWindowSize of them.
 */
public class ESStatScheduler {

	static final Logger LOG = LogManager.getLogger(ESStatScheduler.class);

	private final int bucketSize;
	private final int slideWindowSize;
	private final int interval;

	// node name -> samples, oldest first
	final Map<String, LinkedBlockingQueue<ESNodeStat>> esNodeLists = new ConcurrentHashMap<>();

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "datastore health task");
		thread.setDaemon(true);
		return thread;
	});

	public ESStatScheduler(int bucketSize, int slideWindowSize, int interval) {
		this.bucketSize = bucketSize;
		this.slideWindowSize = slideWindowSize;
		this.interval = interval;
	}

	public void intializeESStatCollector() {
		scheduler.scheduleAtFixedRate(this::collect, 0, interval, TimeUnit.MINUTES);
	}

	public void intializeESStatCalculator() {
		ESStatCalculator calculator = new ESStatCalculator(esNodeLists, bucketSize, slideWindowSize);
		scheduler.scheduleAtFixedRate(() -> {
			try {
				calculator.run();
			} catch (Throwable ex) {
				LOG.error("Error evaluating datastore node health", ex);
			}
		}, (long) bucketSize * interval, (long) slideWindowSize * interval, TimeUnit.MINUTES);
	}

	/**
	 * Disk usage is the share of the node's data paths not available to it. A queue never holds
	 * more than twice bucketSize samples; the oldest are dropped first.
	 */
	void collect() {
		try {
			JsonNode nodes = JSONConverter.INSTANCE.getJsonNode(ElasticSearchClient.INSTANCE.get("_nodes", "stats/os,jvm,fs", null),
					Arrays.asList("nodes"));
			if (nodes == null) {
				return;
			}
			for (Iterator<JsonNode> it = nodes.elements(); it.hasNext();) {
				JsonNode node = it.next();
				double diskTotal = node.path("fs").path("total").path("total_in_bytes").asDouble();
				double diskAvailable = node.path("fs").path("total").path("available_in_bytes").asDouble();
				ESNodeStat stat = new ESNodeStat(node.path("os").path("cpu").path("percent").asDouble(),
						node.path("os").path("mem").path("used_percent").asDouble(),
						node.path("jvm").path("mem").path("heap_used_percent").asDouble(),
						diskTotal > 0 ? (diskTotal - diskAvailable) * 100 / diskTotal : 0);
				LinkedBlockingQueue<ESNodeStat> queue = esNodeLists.computeIfAbsent(node.path("name").asText(),
						name -> new LinkedBlockingQueue<>(2 * bucketSize));
				while (!queue.offer(stat)) {
					queue.poll();
				}
			}
		} catch (Throwable ex) {
			LOG.error("Error collecting datastore node stats", ex);
		}
	}
}
