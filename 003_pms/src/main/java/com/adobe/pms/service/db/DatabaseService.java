package com.adobe.pms.service.db;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * JAX-RS resource for the database monitoring pages: all datasources, one query, one datasource.
 */
public interface DatabaseService {

	@GET
	@Path(ENDPOINT_OVERVIEW)
	@Produces("application/json")
	public List<JsonNode> getAllDataSourcesOverview(@QueryParam(CLUSTER_ID) String clusterId, @QueryParam(GROUP_ID) String groupId,
			@QueryParam(INSTANCE_ID) String instanceId, @QueryParam(MIN_TIME) String minTime, @QueryParam(MAX_TIME) String maxTime,
			@QueryParam(TIME_INTERVAL) String timeInterval, @QueryParam("slow_request_count") String slowRequestCount,
			@QueryParam("frequent_queries_count") String frequentQueriesCount,
			@QueryParam(DATA_SOURCES_LIST) List<String> dataSourcesList) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_QUERY)
	@Produces("application/json")
	public JsonNode getQueryDetail(@QueryParam(CLUSTER_ID) String clusterId, @QueryParam(GROUP_ID) String groupId,
			@QueryParam(INSTANCE_ID) String instanceId, @QueryParam("query_name") String queryName,
			@QueryParam("slowest_query_time") String slowestQueryTime, @QueryParam(MIN_TIME) String minTime,
			@QueryParam(MAX_TIME) String maxTime, @QueryParam(APPLICATION_NAME) String applicationName) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_DATASOURCE)
	@Produces("application/json")
	public JsonNode getDataSourceDetail(@QueryParam(CLUSTER_ID) String clusterId, @QueryParam(GROUP_ID) String groupId,
			@QueryParam(INSTANCE_ID) String instanceId, @QueryParam(DATA_SOURCE_NAME) String dataSourceName,
			@QueryParam(MIN_TIME) String minTime, @QueryParam(MAX_TIME) String maxTime, @QueryParam(TIME_INTERVAL) String timeInterval,
			@QueryParam("slowest_queries_count") String slowestQueriesCount,
			@QueryParam("frequent_queries_count") String frequentQueriesCount) throws PMTGenericException;
}
