/*
 * Declares the queries behind the database monitoring pages. Each is scoped by cluster, group or
 * instance id and a minTime/maxTime window, all passed as strings, and reports failure through
 * PMTGenericException.
 */
package com.adobe.pms.service.db;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * JAX-RS resource for the database monitoring pages: all datasources, one query, one datasource.
 */
public interface DatabaseService {

	/**
	 * Unlike the two detail methods, answers a list, one JsonNode per entry, optionally narrowed
	 * by dataSourcesList.
	 */
	public List<JsonNode> getAllDataSourcesOverview(String clusterId, String groupId, String instanceId,
			String minTime, String maxTime, String timeInterval, String slowRequestCount, String frequentQueriesCount,
			List<String> dataSourcesList) throws PMTGenericException;

	public JsonNode getQueryDetail(String clusterId, String groupId, String instanceId,
			String queryName, String slowestQueryTime, String minTime, String maxTime, String applicationName)
			throws PMTGenericException;

	public JsonNode getDataSourceDetail(String clusterId, String groupId, String instanceId,
			String dataSourceName, String minTime, String maxTime, String timeInterval, String slowestQueriesCount,
			String frequentQueriesCount) throws PMTGenericException;
}
