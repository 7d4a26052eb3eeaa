package com.adobe.pms.bean;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The home page of a cluster, group or node: its sites and its server data.
 */
public class HomePageResponse {

	private String clusterId;
	private String groupId;
	private JsonNode sites;
	private ServerData serverData;

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setSites(JsonNode sites) {
		this.sites = sites;
	}

	public void setServerData(ServerData serverData) {
		this.serverData = serverData;
	}
}
