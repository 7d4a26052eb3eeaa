/*
 * Serves database monitoring data under /db: an overview across datasources, the detail of one
 * query, and the detail of one datasource. Each endpoint first checks its required time and count
 * parameters, then demands at least one of cluster_id, group_id or instance_id as scope, and
 * passes the rest to a DatabaseDao from DaoFactory. DAO results come back as JsonNode, either
 * directly or after a round trip through a JSON string. The datasource detail is also enriched
 * with connection fields from the DAO's datasource catalogue.
 */
package com.adobe.pms.service.db;

import com.adobe.pms.bean.StaticListItem;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.DatabaseDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/db")
@Api(value = "db", description = "service for database monitoring")
public class DatabaseServiceImpl implements DatabaseService {
    
	/**
	 * Obtained once per instance from DaoFactory under the "database" key and shared by all three
	 * endpoints.
	 */
	DatabaseDao dbDao = (DatabaseDao) DaoFactory.getDao("database");
	
	@Override
	@Path("/overview")
	@GET
	@ApiOperation(value = "overview", notes = "get overview of all datasources connected")
	@Produces({"application/json"})
	public List<JsonNode> getAllDataSourcesOverview(@QueryParam("cluster_id") String clusterId,
			   @QueryParam("group_id") String groupId,
			   @QueryParam("instance_id") String instanceId,
			   @QueryParam("min_time") String minTime, 
			   @QueryParam("max_time") String maxTime,
			   @QueryParam("time_interval") String timeInterval,
			   @QueryParam("slow_request_count") String slowRequestCount,
			   @QueryParam("frequent_queries_count") String frequentQueriesCount,
			   @QueryParam("data_sources_list") List<String> dataSourcesList) throws PMTGenericException {
		// These values stay strings and are never parsed here; only their presence is checked, so
		// data_sources_list and each single scope id are optional at this step.
		if (minTime == null || maxTime == null || timeInterval == null || slowRequestCount == null || frequentQueriesCount == null) {
			throw new PMTGenericException(Messages.getString("DatabaseServiceImpl.error_msg_1"));
		}
		
		// Any one scope id is enough, for example group_id alone.
		if ((clusterId == null) && (instanceId == null) && (groupId == null)){
			throw new PMTGenericException(Messages.getString("DatabaseServiceImpl.error_msg_2"));
		}
		
		// Ends up holding either the discovered datasources, when no names are requested, or
		// name-only maps built from the request.
		List<Map<String,String>> namedDatasourcesList = new ArrayList<Map<String,String>>();
		
		// get list of all datasources
		List<Map<String,String>> allDatasourcesList = dbDao.getDatasourcesList(clusterId, groupId, instanceId, minTime, maxTime);
		
		// if list of datasources not provided, use all datasources
		if (dataSourcesList == null || dataSourcesList.size() == 0) namedDatasourcesList = allDatasourcesList;
		
		// if list of datasources provided, use that as list to show data
		if (dataSourcesList != null) {
			// Each requested name becomes a single-entry map, so ["a","b"] turns into
			// [{name=a},{name=b}]; a non-null empty list adds nothing and keeps the discovered
			// list chosen above.
			for(String dataSource : dataSourcesList){
				Map<String,String> datasourceMap = new HashMap<String,String>();
				datasourceMap.put("name", dataSource);
				namedDatasourcesList.add(datasourceMap);
			}
		}
		
		// if list of datasources not provided, use only the first 5 datasources
		if (dataSourcesList == null || dataSourcesList.size() == 0) namedDatasourcesList = namedDatasourcesList.subList(0, Math.min(5, namedDatasourcesList.size()));
		
		// With no names requested and eight datasources discovered, entries 0 to 4 are passed
		// here; with three discovered, all three are passed.
		JsonNode dbOverviewStats = dbDao.calculateDbOverviewStats(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, slowRequestCount, frequentQueriesCount, namedDatasourcesList);
		
		// The reply is a two-element list: index 0 holds every discovered datasource without
		// trimming, and index 1 holds the computed statistics.
		List<JsonNode> response = new ArrayList<JsonNode>();
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(allDatasourcesList)));
		response.add(dbOverviewStats);
		
		return response;
	}

	@Override
	@Path("/query")
	@GET
	@ApiOperation(value = "query", notes = "get detail of one particular query")
	@Produces({"application/json"})
	public JsonNode getQueryDetail(@QueryParam("cluster_id") String clusterId,
				   @QueryParam("group_id") String groupId,
				   @QueryParam("instance_id") String instanceId,
				   @QueryParam("query_name") String queryName,
				   @QueryParam("slowest_query_time") String slowestQueryTime,
				   @QueryParam("min_time") String minTime, 
				   @QueryParam("max_time") String maxTime,
				   @QueryParam("application_name") String applicationName) throws PMTGenericException {
		// Besides the scope ids, application_name is the only optional value, and it is passed to
		// the DAO even when null.
		if (queryName == null || slowestQueryTime == null || minTime == null || maxTime == null) {
			throw new PMTGenericException(Messages.getString("DatabaseServiceImpl.error_msg_5"));
		}
		
		if ((clusterId == null) && (instanceId == null) && (groupId == null)){
			throw new PMTGenericException(Messages.getString("DatabaseServiceImpl.error_msg_4"));
		}
		
		// The DAO result is serialized to a JSON string and parsed back into a JsonNode.
		return JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(dbDao.getQueryDetail(clusterId, groupId, instanceId, queryName, slowestQueryTime, minTime, maxTime, applicationName)));
	}

	@Override
	@Path("/datasource")
	@GET
	@ApiOperation(value = "datasource", notes = "get detail of one particular datasource")
	@Produces({"application/json"})
	public JsonNode getDataSourceDetail(@QueryParam("cluster_id") String clusterId,
										@QueryParam("group_id") String groupId,
										@QueryParam("instance_id") String instanceId,
										@QueryParam("data_source_name") String dataSourceName, 
										@QueryParam("min_time") String minTime, 
										@QueryParam("max_time") String maxTime,
										@QueryParam("time_interval") String timeInterval,
										@QueryParam("slowest_queries_count") String slowestQueriesCount,
										@QueryParam("frequent_queries_count") String frequentQueriesCount) throws PMTGenericException {
		if (minTime == null || maxTime == null || timeInterval == null || slowestQueriesCount == null || frequentQueriesCount == null) {
			throw new PMTGenericException(Messages.getString("DatabaseServiceImpl.error_msg_3"));
		}
		
		if ((clusterId == null) && (instanceId == null) && (groupId == null)){
			throw new PMTGenericException(Messages.getString("DatabaseServiceImpl.error_msg_4"));
		}
		
		// The ObjectNode casts below require the DAO to return a JSON object rather than an array
		// or value node.
		JsonNode dataSourceDetail = dbDao.calculateDataSourceDetails(clusterId, groupId, instanceId, dataSourceName, minTime, maxTime, timeInterval, slowestQueriesCount, frequentQueriesCount);
		// The catalogue is keyed by datasource name; when the name is not in it, the detail is
		// returned without the vendor, host, port and server fields.
		StaticListItem dataSource = dbDao.getAllDataSources().get(dataSourceName);
		if (dataSource != null){
			((ObjectNode)dataSourceDetail).put("vendor", dataSource.getVendor());
			((ObjectNode)dataSourceDetail).put("host", dataSource.getHost());
			((ObjectNode)dataSourceDetail).put("port", dataSource.getPort());
			((ObjectNode)dataSourceDetail).put("db_server_name", dataSource.getDb_server_name());
			
		}
		
		return dataSourceDetail;
	}

}
