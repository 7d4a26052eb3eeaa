/*
 * Declares removal of monitored entities, from a whole site, cluster, group or application down to
 * one instance, standalone or inside a cluster or group.
 */
package com.adobe.pms.service.removal;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Removal of monitored entities and their data under /remove. Each answers {"message": text}.
 */
public interface EntityRemovalService {

	/**
	 * Sites and applications are found by name within a globalFilter, the other entities by id.
	 */
	public JsonNode removeSite(String siteName, String globalFilter) throws PMTGenericException;

	public JsonNode removeCluster(String clusterId) throws PMTGenericException;

	public JsonNode removeGroup(String groupId) throws PMTGenericException;

	public JsonNode removeStandaloneInstance(String instanceId) throws PMTGenericException;

	public JsonNode removeInstanceFromCluster(String clusterId, String instanceId)
			throws PMTGenericException;

	public JsonNode removeInstanceFromGroup(String groupId, String instanceId)
			throws PMTGenericException;

	public JsonNode removeApplication(String appName, String globalFilter) throws PMTGenericException;
}
