package com.adobe.pms.service.server;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Overview, nodes and applications pages of a cluster or, when no cluster id is given, a group.
 */
public interface CFClusterService {

	public String getClusterOrGroupOverview(String clusterId, String groupId, String minTime,
			String maxTime, String timeInterval, String slowRequestCount) throws PMTGenericException;

	public List<JsonNode> getClusterOrGroupNodesOverview(String clusterId, String groupId,
			String minTime, String maxTime, String timeInterval, List<String> nodesList) throws PMTGenericException;

	public List<JsonNode> getClusterOrGroupAppsOverview(String clusterId, String groupId,
			String minTime, String maxTime, List<String> appsList, String timeInterval) throws PMTGenericException;
}
