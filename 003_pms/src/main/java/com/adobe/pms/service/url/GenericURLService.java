package com.adobe.pms.service.url;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * URL explorer: the distinct URLs (or queries) matching the filters, a page at a time, and one
 * execution in detail.
 */
public interface GenericURLService {

	@GET
	@Path(ENDPOINT_LIST)
	@Produces(MediaType.APPLICATION_JSON)
	public List<JsonNode> getURLList(@QueryParam("cluster_id") String clusterId,
			@QueryParam("group_id") String groupId, @QueryParam("instance_id") String instanceId,
			@QueryParam("request_type") String requestType, @QueryParam("site_id") String siteId,
			@QueryParam("application_name") String applicationName,
			@QueryParam("apps_list") List<String> applicationsList, @QueryParam("rest") String rest,
			@QueryParam("soap") String soap, @QueryParam("rpc") String rpc,
			@QueryParam("http_method") String httpMethod, @QueryParam("profiling_id") String profilingId,
			@QueryParam("response_code") String responseCode, @QueryParam("uri") String uri,
			@QueryParam("is_error") String isError, @QueryParam("is_time_out") String isTimeOut,
			@QueryParam("ext") String ext, @QueryParam("external_services_list") List<String> externalServicesList,
			@QueryParam("external_service_name") String externalServiceName, @QueryParam("file") String file,
			@QueryParam("server") String server, @QueryParam("attachment") String attachment,
			@QueryParam("action") String action, @QueryParam("directory") String directory,
			@QueryParam("method") String method, @QueryParam("multipart") String multipart,
			@QueryParam("source") String source, @QueryParam("component") String component,
			@QueryParam("status_code") String statusCode, @QueryParam("ext_url") String url,
			@QueryParam("webservice") String webService, @QueryParam("domain") String domain,
			@QueryParam("ntlm_domain") String ntlmDomain, @QueryParam("auth_type") String authType,
			@QueryParam("workstation") String workstation, @QueryParam("db") String db,
			@QueryParam("sql") String sql, @QueryParam("data_sources_list") List<String> dataSourcesList,
			@QueryParam("query_type") String queryType, @QueryParam("query_name") String queryName,
			@QueryParam("is_cached") String isCached, @QueryParam("data_source_name") String dataSourceName,
			@QueryParam("min_time") String minTime, @QueryParam("max_time") String maxTime,
			@QueryParam("time_interval") String timeInterval,
			@QueryParam("get_cached_result") Boolean getCachedResult, @QueryParam("page_number") int pageNumber,
			@QueryParam("page_size") int pageSize, @QueryParam("scroll_token") UUID token,
			@QueryParam("sort_field") String sortField, @QueryParam("sort_order") String sortOrder,
			@QueryParam("sort_metric") String sortMetric) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_EXECUTION)
	@Produces(MediaType.APPLICATION_JSON)
	public List<JsonNode> getExecutionDetail(@QueryParam("execution_id") String id,
			@QueryParam("index") String index, @QueryParam("instance_id") String instanceId,
			@QueryParam("code_profiler") Boolean codeProfiler) throws PMTGenericException;
}
