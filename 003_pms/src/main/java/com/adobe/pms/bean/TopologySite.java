/*
 * Describes one site for the topology site view: its id, type and health, the clusters, groups and
 * standalone nodes behind it, overheads, and database and external-service statistics. The three
 * member lists have both getters and setters, so a caller can read them back after setting them.
 */
package com.adobe.pms.bean;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A site (web server connector) in the topology site view, with the clusters, groups or
 * standalone nodes behind it.
 */
public class TopologySite {

	private String siteId;
	private String siteType;
	private double siteHealth;
	/**
	 * All three lists are null until set, so callers reading them must handle null.
	 */
	private List<TopologyCluster> clusters;
	private List<TopologyGroup> groups;
	private List<TopologyInstance> standaloneInstances;
	/**
	 * siteOverhead is a primitive that defaults to 0.0, while serverOverhead is boxed and may be
	 * null.
	 */
	private double siteOverhead;
	private Double serverOverhead;
	private JsonNode dbStats;
	/**
	 * External-service statistics are named extStats here, not externalServicesStats as in the
	 * cluster, group and node beans.
	 */
	private JsonNode extStats;

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setSiteType(String siteType) {
		this.siteType = siteType;
	}

	public void setSiteHealth(double siteHealth) {
		this.siteHealth = siteHealth;
	}

	public List<TopologyCluster> getClusters() {
		return clusters;
	}

	public void setClusters(List<TopologyCluster> clusters) {
		this.clusters = clusters;
	}

	public List<TopologyGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<TopologyGroup> groups) {
		this.groups = groups;
	}

	public List<TopologyInstance> getStandaloneInstances() {
		return standaloneInstances;
	}

	public void setStandaloneInstances(List<TopologyInstance> standaloneInstances) {
		this.standaloneInstances = standaloneInstances;
	}

	public void setSiteOverhead(double siteOverhead) {
		this.siteOverhead = siteOverhead;
	}

	public void setServerOverhead(Double serverOverhead) {
		this.serverOverhead = serverOverhead;
	}

	public void setDbStats(JsonNode dbStats) {
		this.dbStats = dbStats;
	}

	public void setExtStats(JsonNode extStats) {
		this.extStats = extStats;
	}
}
