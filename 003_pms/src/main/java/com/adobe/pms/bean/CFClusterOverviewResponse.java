package com.adobe.pms.bean;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Overview of a cluster or group: node counts, slowest requests, health per node and on average,
 * and the response time, throughput and error time series.
 */
public class CFClusterOverviewResponse {

	private int allNodesCount;
	private int activeNodesCount;
	private JsonNode topSlowRequests;
	private Map<String, InstanceHealth> nodesHealth;
	private JsonNode artThroughputError;
	private Double health;

	public void setAllNodesCount(int allNodesCount) {
		this.allNodesCount = allNodesCount;
	}

	public void setActiveNodesCount(int activeNodesCount) {
		this.activeNodesCount = activeNodesCount;
	}

	public void setTopSlowRequests(JsonNode topSlowRequests) {
		this.topSlowRequests = topSlowRequests;
	}

	public Map<String, InstanceHealth> getNodesHealth() {
		return nodesHealth;
	}

	public void setNodesHealth(Map<String, InstanceHealth> nodesHealth) {
		this.nodesHealth = nodesHealth;
	}

	public void setArtThroughputError(JsonNode artThroughputError) {
		this.artThroughputError = artThroughputError;
	}

	public void setHealth(Double health) {
		this.health = health;
	}
}
