/*
 * Builds named query templates through QueryBuilder, runs them against indexes chosen from the
 * time bounds, and turns the replies into template analytics, URL bucket lists and per-execution
 * request and non-request detail. Each query method fills a template by pairing a list of
 * parameter names with a list of values of the same length and order. It then picks the index with
 * getIndex and sends the query with document type "request" or "non-request". The class is used
 * through the single object that getInstance creates on first use and then reuses.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.GenericURLBucket;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TemplateDao extends AbstractDao {
	private static TemplateDao instance = null;

	/**
	 * Private, so objects come only from getInstance.
	 */
	private TemplateDao() {

	}

	public static TemplateDao getInstance() {
		if (instance == null) {
			instance = new TemplateDao();
		}
		return instance;
	}

	/**
	 * Runs two queries over the same index and returns them in a fixed order: position 0 holds the
	 * template-analytics aggregate and position 1 the template-execution-detail result, so callers
	 * must read them by position. Only the detail query receives timeStamp.
	 */
	public List<JsonNode> getTemplateAnalytics(String templateId, String minTime, String maxTime, String timeStamp) {

		String templateName = "template-execution-detail";
		String query = QueryBuilder.getQuery(templateName, Arrays.asList("template_id", "min_time", "max_time", "time_stamp"),
				Arrays.asList(templateId, minTime, maxTime, timeStamp));

		JsonNode slowestExecutionDetail = this.makeQuery(getIndex(minTime, maxTime), "request", query,
				null);

		templateName = "template-analytics";
		query = QueryBuilder.getQuery(templateName, Arrays.asList("template_id", "min_time", "max_time"),
				Arrays.asList(templateId, minTime, maxTime));

		JsonNode aggregateAnalytics = this.makeQuery(this.getIndex(minTime, maxTime), "request", query, null);

		return Arrays.asList(aggregateAnalytics, slowestExecutionDetail);

	}
	
	/**
	 * Names and values are paired by position, so the two lists given to _getQuery must stay the
	 * same length and order. Adding a filter means inserting its name and its value at the same
	 * index in both lists. Only the aggregations part of the reply is requested, and its buckets
	 * are mapped to GenericURLBucket objects.
	 */
	public List<GenericURLBucket> getURLsList(String clusterId, String groupId, String instanceId, String requestType, String siteId,
			String applicationName, List<Map<String, String>> applicationsList, 
			String rest, String soap, String rpc, String httpMethod, String responseCode, String uri, String isError, String isTimeOut,
			String ext,
			List<Map<String, String>> externalServicesList, String externalServiceName,
			String file, 
			String server, String attachment, String action, String directory,
			String method, String multipart, String source,
			String component, String statusCode,String url, String webService, String domain, String ntlmDomain, String authType, String workstation,
			String db, String sql,
			List<Map<String, String>> dataSourcesList, String queryType,String queryName, String isCached, String dataSourceName,
			String minTime, String maxTime, String profilingId, String urlList, String urlCount, String sortField, String sortOrder,
			String sortMetric) {
		
		String templateName = "generic-url-query";

		JsonNode jsonNode = null;

		String query = QueryBuilder._getQuery(templateName,
				Arrays.asList("cluster_id", "group_id", "instance_id",  "request_type", "site_id", "application_name", "applications_list", "rest", "soap", "rpc", "http_method",
						"response_code", "uri", "url", "is_error", "is_time_out", "ext", "external_services_list", "external_service_name", "file",
						"server", "attachment", "action", "directory", "method", "multipart", "source",
						"component", "status_code","ext_url","webservice", "domain", "ntlm_domain", "auth_type", "workstation",
						"db", "sql",
						"datasources_list", "query_type","query_name", "is_cached", "data_source_name",
						"min_time", "max_time", "profiling_id", "url_list", "url_count", "sort_field", "sort_order", "sort_metric"),
				Arrays.asList(clusterId, groupId, instanceId, requestType, siteId, applicationName, applicationsList,
						rest, soap, rpc, httpMethod, responseCode, uri, url, isError, isTimeOut,
						ext, externalServicesList, externalServiceName, file,
						server, attachment, action, directory, method, multipart, source, 
						component, statusCode, url, webService, domain, ntlmDomain, authType, workstation, 
						db, sql, 
						dataSourcesList, queryType, queryName, 
						isCached, dataSourceName, minTime, maxTime, profilingId, urlList, urlCount, sortField, sortOrder, sortMetric));
		
		String response = _makeQuery(this.getIndex(minTime, maxTime), "request", query, "aggregations");
		
		// The bucket path depends on db. When db is exactly "true" the buckets come from
		// aggregations.db.queries.query_names. Any other value, null included, reads
		// aggregations.url_list.
		if("true".equals(db)) {
			jsonNode = JSONConverter.INSTANCE.getJsonNode(response,
					Arrays.asList("aggregations", "db", "queries","query_names", "buckets"));
		} else {
			jsonNode = JSONConverter.INSTANCE.getJsonNode(response,
					Arrays.asList("aggregations", "url_list", "buckets"));
		}
		
		// Finding no buckets at the chosen path gives an empty list rather than null.
		if (jsonNode == null) {
			return new ArrayList<>();
		}

		return JSONConverter.INSTANCE.getAllNodes(jsonNode, null, GenericURLBucket.class);
	}

	/**
	 * The extra parameters are sent only when both lists are non-null. If either list is null, the
	 * plain lookup by index and id is used and any values given are dropped.
	 */
	public String getRequestDataForExecution(String index, String id, List<String> paramNames,
			List<String> paramValues) {

		if (paramNames != null && paramValues != null) {
			return _getRequest(index, "request", id, paramNames, paramValues);
		} else {
			return _getRequest(index, "request", id);
		}
	}

	public JsonNode getNonRequestDataForExecution(String id, long requestStartTime, long requestEndTime,
			Boolean codeProfiler) {
		String templateName = "url-detail-page";

		// One minute (60000 ms) is added on each side of the request. For start 1000000 and end
		// 1005000 the query covers 940000 to 1065000.
		long nonRequestInterval = 1 * 60 * 1000; // in mili secs

		String query = QueryBuilder._getQuery(templateName,
				Arrays.asList("instance_id", "min_time", "max_time", "code_profiler"),
				Arrays.asList(id, requestStartTime - nonRequestInterval, requestEndTime + nonRequestInterval, codeProfiler));

		// The index is still chosen from the unwidened start and end, passed as decimal strings.
		return this.makeQuery(
				getIndex(Long.toString(requestStartTime), Long.toString(requestEndTime)), "non-request", query, "aggregations");

	}

}
