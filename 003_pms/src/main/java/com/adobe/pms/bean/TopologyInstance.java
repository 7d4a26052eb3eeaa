/*
 * Describes one node for the topology views: identity, host, names, active flag, health, request
 * data, overheads and statistics subtrees. It is built either empty, to be filled by the mapper or
 * by setters, or from a cluster or group member, taking that member's id, host and health.
 */
package com.adobe.pms.bean;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A node in the topology views. When it comes from a site aggregation, the request figures of the
 * bucket are kept as they came.
 */
public class TopologyInstance {

	private String type;
	private String instanceId;
	private String host;
	private String name;
	private String displayName;
	/**
	 * Defaults to false until setActive runs.
	 */
	private boolean active;
	private InstanceHealth instanceHealth;
	/**
	 * This property has its own setter, so a requestData key in incoming JSON lands here and not
	 * in bucketData.
	 */
	private JsonNode requestData;
	private JsonNode cfOverhead;
	private Double serverOverhead;
	private double siteOverhead;
	private JsonNode dbStats;
	private JsonNode externalServicesStats;
	private JsonNode sites;

	/**
	 * Unmatched JSON properties are kept here by key, and each entry is written back at the top
	 * level on output.
	 */
	@JsonAnySetter
	@JsonAnyGetter
	private Map<String, JsonNode> bucketData = new HashMap<>();

	/**
	 * Used by the mapper and by callers that fill the node through setters.
	 */
	public TopologyInstance() {
	}

	/**
	 * Takes id, host and health of a cluster or group member; null gives an empty node.
	 */
	public TopologyInstance(Instance instance) {
		// Either way, name, type and the other fields keep their defaults; only these three come
		// from the member.
		if (instance != null) {
			instanceId = instance.getInstanceId();
			host = instance.getHost();
			instanceHealth = instance.getInstanceHealth();
		}
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setInstanceHealth(InstanceHealth instanceHealth) {
		this.instanceHealth = instanceHealth;
	}

	public void setRequestData(JsonNode requestData) {
		this.requestData = requestData;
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
