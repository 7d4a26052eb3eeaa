/*
 * Declares the topology queries: getTopology takes only a start time, while getTopologyOverview
 * also accepts name and id filters for cluster, instance, group, site, application and database.
 */
package com.adobe.pms.service.topology;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Lists for the global filter and the topology map.
 */
public interface TopologyService {

	public List<JsonNode> getTopologyOverview(String minTime, String cluster, String clusterId,
			String instance, String instanceId, String group, String groupId, String site, String app, String db)
			throws PMTGenericException;

	public List<JsonNode> getTopology(String minTime) throws PMTGenericException;
}
