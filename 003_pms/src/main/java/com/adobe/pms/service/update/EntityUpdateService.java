package com.adobe.pms.service.update;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Baseline and health-config edits under /update. The last String, where there is one, is the
 * request body (the health config JSON).
 */
public interface EntityUpdateService {

	public JsonNode updateCluster(String clusterId, long baseline, String healthConfig)
			throws PMTGenericException;

	public JsonNode updateStandaloneInstance(String instanceId, long baseline, String healthConfig)
			throws PMTGenericException;

	public JsonNode updateApplication(String globalFilter, String appName, long baseline,
			String healthConfig) throws PMTGenericException;

	public JsonNode updateSite(String clusterId, String timeInterval, String siteId, long baseline,
			String healthConfig) throws PMTGenericException;

	public JsonNode updateDatasource(String globalFilter, String dataSourceName, long baseline)
			throws PMTGenericException;

	public JsonNode updateGroup(String groupId, long baseline, String healthConfig)
			throws PMTGenericException;
}
