/*
 * Declares the URL explorer queries. getURLList takes the scope ids, a minTime/maxTime window and
 * many optional per-request-type filters, plus paging, sorting, a token and getCachedResult.
 * getExecutionDetail fetches one stored execution by id and index.
 */
package com.adobe.pms.service.url;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.UUID;

/**
 * URL explorer: the distinct URLs (or queries) matching the filters, a page at a time, and one
 * execution in detail.
 */
public interface GenericURLService {

	/**
	 * The paging values are primitive ints and cannot be null, unlike the Boolean getCachedResult
	 * and the filter strings.
	 */
	public List<JsonNode> getURLList(String clusterId, String groupId, String instanceId,
			String requestType, String siteId, String applicationName, List<String> applicationsList, String rest,
			String soap, String rpc, String httpMethod, String profilingId, String responseCode, String uri,
			String isError, String isTimeOut, String ext, List<String> externalServicesList, String externalServiceName,
			String file, String server, String attachment, String action, String directory, String method,
			String multipart, String source, String component, String statusCode, String url, String webService,
			String domain, String ntlmDomain, String authType, String workstation, String db, String sql,
			List<String> dataSourcesList, String queryType, String queryName, String isCached, String dataSourceName,
			String minTime, String maxTime, String timeInterval, Boolean getCachedResult, int pageNumber, int pageSize,
			UUID token, String sortField, String sortOrder, String sortMetric) throws PMTGenericException;

	public List<JsonNode> getExecutionDetail(String id, String index, String instanceId,
			Boolean codeProfiler) throws PMTGenericException;
}
