/*
 * Keeps an in-memory map of datasource documents from misc_data/databases and builds the database
 * page queries over request data. Each query method fills a named stored template with the scope
 * ids, time range and page options. It then runs the query on the indices that getIndex picks for
 * that range and returns the part selected by a filter path.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.StaticListItem;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Database (datasource) monitoring: the datasource documents of misc_data/databases, cached in
 * memory, and the stored search templates of the database pages on request data.
 */
public class DatabaseDao extends AbstractDao {

	/**
	 * Built on the first getInstance call and reused afterwards, so the cache below lives as long
	 * as the class.
	 */
	private static DatabaseDao instance = null;

	// data source name -> data source, filled by refreshDataSourcesList
	private Map<String, StaticListItem> dataSourceNameToDataSource = new ConcurrentHashMap<>();

	private DatabaseDao() {
	}

	public static DatabaseDao getInstance() {
		if (instance == null) {
			instance = new DatabaseDao();
		}
		return instance;
	}

	/**
	 * Reads every datasource document (at most 10000) into the cache. Entries are only added or
	 * overwritten, keyed by data source name.
	 */
	public void refreshDataSourcesList() {
		// The search response holds the stored documents under hits.hits, each with its content in
		// _source.
		JsonNode response = getRequest("misc_data", "databases", DaoConstants.ES_API_SEARCH);
		// The _source of each hit is mapped to a StaticListItem.
		List<StaticListItem> allDataSourcesList = JSONConverter.INSTANCE.getAllNodes(
				JSONConverter.INSTANCE.getJsonNodeFromJsonNode(response, Arrays.asList("hits", "hits")), "_source", StaticListItem.class);
		for (StaticListItem dataSource : allDataSourcesList) {
			// Items without a data_source_name are skipped. When two documents share a name, the
			// one later in the hits replaces the earlier one.
			if (dataSource.getData_source_name() != null) {
				dataSourceNameToDataSource.put(dataSource.getData_source_name(), dataSource);
			}
		}
	}

	public Map<String, StaticListItem> getAllDataSources() {
		// Returns the live cache, not a copy, so callers see later refreshes, and any change a
		// caller makes affects every other user.
		return dataSourceNameToDataSource;
	}

	/**
	 * Names of the datasources queried in the time range, as [{"name":..}]. Null times search all
	 * request data.
	 */
	public List<Map<String, String>> getDatasourcesList(String clusterId, String groupId, String instanceId, String minTime, String maxTime) {
		// Names and values are paired by position, so the two lists must stay in the same order.
		// min_time and max_time also pick the indices below.
		String query = QueryBuilder.getQuery("all-datasources",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime));
		// The string response is reduced to the buckets at
		// aggregations.queries.datasources.buckets.
		String response = _makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
		return extractListFromBuckets(JSONConverter.INSTANCE.toBucketsList(response, Arrays.asList("aggregations", "queries", "datasources", "buckets")));
	}

	public JsonNode calculateDbOverviewStats(String clusterId, String groupId, String instanceId, String minTime, String maxTime,
			String timeInterval, String slowRequestCount, String frequentQueriesCount, List<Map<String, String>> dataSourcesList) {
		// The value list mixes strings with the datasource list, which goes in as a list of name
		// maps such as the result of getDatasourcesList.
		String query = QueryBuilder._getQuery("db-overview-page",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "slow_request_count",
						"frequent_queries_count", "datasources_list"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, slowRequestCount, frequentQueriesCount,
						dataSourcesList));
		// Only the fields named by the overview filter path come back.
		return makeQuery(getIndex(minTime, maxTime), "request", query, DaoConstants.DB_OVERVIEW_FILTER_PATH);
	}

	public JsonNode getQueryDetail(String clusterId, String groupId, String instanceId, String queryName, String slowestQueryTime,
			String minTime, String maxTime, String applicationName) {
		String query = QueryBuilder.getQuery("query-detail-page",
				Arrays.asList("cluster_id", "group_id", "instance_id", "query_name", "slowest_query_time", "min_time", "max_time",
						"application_name"),
				Arrays.asList(clusterId, groupId, instanceId, queryName, slowestQueryTime, minTime, maxTime, applicationName));
		// Only the aggregations part of the response is returned.
		return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
	}

	/**
	 * The datasource's own baseline (from its misc_data/databases document, or null) goes to the
	 * template as user_baseline.
	 */
	public JsonNode calculateDataSourceDetails(String clusterId, String groupId, String instanceId, String dataSourceName, String minTime,
			String maxTime, String timeInterval, String slowestQueriesCount, String frequentQueriesCount) {
		// There are ten names for ten values; the last value is computed by getDBBaseLine from the
		// same scope and datasource name.
		String query = QueryBuilder._getQuery("db-datasource-detail-page",
				Arrays.asList("cluster_id", "group_id", "instance_id", "data_source_name", "min_time", "max_time", "time_interval",
						"slowest_queries_count", "frequent_queries_count", "user_baseline"),
				Arrays.asList(clusterId, groupId, instanceId, dataSourceName, minTime, maxTime, timeInterval, slowestQueriesCount,
						frequentQueriesCount, getDBBaseLine(clusterId, groupId, instanceId, dataSourceName)));
		return makeQuery(getIndex(minTime, maxTime), "request", query, DaoConstants.DATA_SOURCE_DETAIL_PATH);
	}
}
