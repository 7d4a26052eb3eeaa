/*
 * Declares the external-service queries: an overview of all services and the detail of one by
 * name. Both are scoped by cluster, group or instance id and a time window.
 */
package com.adobe.pms.service.ext;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * JAX-RS resource for the external services pages.
 */
public interface ExternalService {

	@SuppressWarnings("rawtypes")
	public List getAllExternalServicesOverview(String clusterId, String groupId, String instanceId,
			String minTime, String maxTime, String timeInterval) throws PMTGenericException;

	public JsonNode getExternalServiceDetail(String clusterId, String groupId, String instanceId,
			String externalServiceName, String minTime, String maxTime, String timeInterval) throws PMTGenericException;
}
