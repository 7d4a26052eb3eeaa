/*
 * Describes one group for the topology views, shaped like a cluster: id, name, health, nodes
 * grouped by host, overheads and JSON statistics subtrees. groupId is the only field with a
 * getter; the rest are set through setters.
 */
package com.adobe.pms.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A group in the topology views. When it comes from a site aggregation, the request figures of
 * the bucket are kept as they came.
 */
public class TopologyGroup {

	private String type;
	private String groupId;
	private String name;
	private double groupHealth;
	/**
	 * Maps a host name to the group's nodes on that host.
	 */
	private Map<String, List<TopologyInstance>> instancesListPerHost;
	private JsonNode cfOverhead;
	/**
	 * serverOverhead is boxed and may be null, while groupHealth and siteOverhead are primitives
	 * that default to 0.0.
	 */
	private Double serverOverhead;
	private double siteOverhead;
	private JsonNode dbStats;
	private JsonNode externalServicesStats;
	private JsonNode sites;

	/**
	 * Catches every incoming JSON property that has no matching field, and writes each entry back
	 * at the top level on output, so bucket figures stay as they arrived.
	 */
	@JsonAnySetter
	@JsonAnyGetter
	private Map<String, JsonNode> requestData = new HashMap<>();

	public void setType(String type) {
		this.type = type;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGroupHealth(double groupHealth) {
		this.groupHealth = groupHealth;
	}

	public void setInstancesListPerHost(Map<String, List<TopologyInstance>> instancesListPerHost) {
		this.instancesListPerHost = instancesListPerHost;
	}

	public void setCfOverhead(JsonNode cfOverhead) {
		this.cfOverhead = cfOverhead;
	}

	public void setServerOverhead(Double serverOverhead) {
		this.serverOverhead = serverOverhead;
	}

	public void setSiteOverhead(double siteOverhead) {
		this.siteOverhead = siteOverhead;
	}

	public void setDbStats(JsonNode dbStats) {
		this.dbStats = dbStats;
	}

	public void setExternalServicesStats(JsonNode externalServicesStats) {
		this.externalServicesStats = externalServicesStats;
	}

	public void setSites(JsonNode sites) {
		this.sites = sites;
	}
}
