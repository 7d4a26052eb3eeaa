/*
 * Holds what the home page shows for one selected scope: the total, active and untracked node
 * counts, an overall health, health per node and a metrics tree. The constructor fills the counts
 * and the health. The per-node map and the metrics stay null until their setters run.
 */
package com.adobe.pms.bean;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Node counts, health and time series of the selected cluster, group or node on the home page.
 */
public class ServerData {

	private int activeNodesCount;
	private int untrackedNodesCount;
	private int allNodesCount;
	/**
	 * Boxed, so setHealth can clear it to null, while the constructor always stores a number.
	 */
	private Double health;
	private Map<String, InstanceHealth> nodesHealth;
	private JsonNode metrics;

	public ServerData(int activeNodesCount, int untrackedNodesCount, int allNodesCount, double health) {
		this.activeNodesCount = activeNodesCount;
		this.untrackedNodesCount = untrackedNodesCount;
		this.allNodesCount = allNodesCount;
		this.health = health;
	}

	public void setActiveNodesCount(int activeNodesCount) {
		this.activeNodesCount = activeNodesCount;
	}

	public void setHealth(Double health) {
		this.health = health;
	}

	public Map<String, InstanceHealth> getNodesHealth() {
		return nodesHealth;
	}

	public void setNodesHealth(Map<String, InstanceHealth> nodesHealth) {
		this.nodesHealth = nodesHealth;
	}

	public void setMetrics(JsonNode metrics) {
		this.metrics = metrics;
	}
}
