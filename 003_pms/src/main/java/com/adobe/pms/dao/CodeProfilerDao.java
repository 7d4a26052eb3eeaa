/*
 * Drives code profiling on monitored nodes and manages its stored results. A START event is posted
 * straight to the node with the app or URL list as a JSON body, and other events are delegated to
 * InstanceDao. Results come from two paths: the URL list through TemplateDao, or a downloadable
 * JSON file built from per-execution documents fetched by id. History lives in
 * misc_data/profiling_history, where it is paged and deleted by profiling id.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.GenericURLBucket;
import com.adobe.pms.bean.ProfiledUrl;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class CodeProfilerDao extends AbstractDao{
	
	
	private static CodeProfilerDao instance = null;
	private InstanceDao instanceDao = (InstanceDao)DaoFactory.getDao("instance");
	private TemplateDao templateDao = (TemplateDao)DaoFactory.getDao("template");

	private CodeProfilerDao() {
	}

	public static CodeProfilerDao getInstance() {
		if (instance == null) {
			instance = new CodeProfilerDao();
		}
		return instance;
	}
	
	/**
	 * For START, the user name and profile type are URL-encoded as UTF-8 because they go into the
	 * query string. The node address, protocol and uuid are looked up per instance. Other events
	 * go through InstanceDao without the response-time threshold.
	 */
	public String notifyCFNode(String instanceId, String profileType, String profilingId, List<String> appOrUrlList, String event, boolean profileMemory, String userName, long responseTimeThreshold) throws PMTGenericException {
		if ("START".equals(event)) {
			String url = "/pms?module=code_profiler&event=" + event + 
				"&profile_memory=" + String.valueOf(profileMemory) + "&username=" + URLEncoder.encode(userName, StandardCharsets.UTF_8)
				+ "&profile_type=" + URLEncoder.encode(profileType, StandardCharsets.UTF_8) + 
				"&threshold=" + responseTimeThreshold;
			String hostId = instanceDao.getInstanceFromInstanceId(instanceId);
			String uuid = getInstanceUuid(instanceId);
			String protocol = instanceDao.getProtocol(instanceId);
			return instanceDao.PostRequestCFNode(protocol, hostId,url,
					JSONConverter.INSTANCE.toJsonString(appOrUrlList), uuid);
		} else {
			return instanceDao.notifyCFNode(instanceId, profileType, profilingId, appOrUrlList, event, profileMemory, userName);
		}
	
	}
	
	/**
	 * Every URL filter is left null except the profiling id and the fixed trailing arguments, so
	 * the list covers just that profiling run.
	 */
	public List<GenericURLBucket> getProfilingResults(String profilingId) {
		return templateDao.getURLsList(null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, profilingId, "true",
				"500", "response_time", "desc", "avg");
	}
	
	/**
	 * The offset is pageSize * pageNumber, so pages are zero-based: page 2 with size 20 starts at
	 * hit 40.
	 */
	public JsonNode getProfilingHistory(String userName, String instanceId, String minTime, String maxTime, int pageNumber, int pageSize) {
		String query = QueryBuilder._getQuery("code-profiling-history", Arrays.asList("username", "instance_id", 
				"min_time", "max_time", "from", "size"), Arrays.asList(userName, instanceId, minTime, maxTime, 
						pageSize * pageNumber, pageSize));
		return makeQuery("misc_data", "profiling_history", query, null);
	}
	/**
	 * Groups the fetched execution documents by URL into ProfiledUrl entries, seeding each with
	 * its average from urlART, which is null if absent. With no ids the download is an empty JSON
	 * array.
	 */
	public Response getProfilingResults(Map<String, Double> urlART, List<String> urlExecutionIds, String profilingId) {
		Map<String, ProfiledUrl> result = new HashMap<String, ProfiledUrl>();
		if (urlExecutionIds != null && urlExecutionIds.size() > 0) {
			String query = QueryBuilder.getMGETQuery(urlExecutionIds);
			String docsResponse = ElasticSearchClient.INSTANCE._callMethod(Arrays.asList("_mget"), null, query, "POST");
			if(docsResponse != null) {
				List<JsonNode> executions = JSONConverter.INSTANCE.getAllNodes(JSONConverter.INSTANCE.getJsonNode(docsResponse, Arrays.asList("docs")), "_source", JsonNode.class);
				for (JsonNode exec : executions) {
					// findValue searches the whole document, so the first "url" field found
					// anywhere is used.
					String url = exec.findValue("url").asText();
					if (result.get(url) == null) {
						result.put(url, new ProfiledUrl(url, urlART.get(url)));
					}
					((ObjectNode)exec).remove("url");
					result.get(url).getExecutions().add(exec);
				}
			}
		}
		
		Response.ResponseBuilder responseBuilder = Response.ok(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(result.values())), "application/json");
		// Served as an attachment named after the profiling id, for example abc.json.
		return responseBuilder.header("Content-Disposition", "attachment;filename=" + profilingId + ".json").build();
	}
	
	/**
	 * Uses the synchronous delete so the success message reflects the finished deletion; a false
	 * result throws.
	 */
	public JsonNode deleteRecord(String profilingId) throws PMTGenericException {
		String query = QueryBuilder.getHardDeleteQuery(null, null, null, null, null, profilingId);
		if(deleteByQuerySynch("misc_data", "profiling_history", query)){
			return JSONConverter.INSTANCE.getNode("message",Messages.getString("CodeProfilingDao.delete_record_success"));
		} else {
			throw new PMTGenericException(Messages.getString("CodeProfilingDao.delete_record_failure"));
		}
	}
	
	/**
	 * Per-id delete results are ignored and 200 is always returned; a null list would throw before
	 * any delete.
	 */
	public Response clearProfilingHistory(List<String> profileIdList) throws PMTGenericException {
		for(String profileId : profileIdList) {
			String query = QueryBuilder.getHardDeleteQuery(null, null, null, null, null, profileId);
			deleteByQuerySynch("misc_data", "profiling_history", query);
		}
		return Response.status(200).build();
	}
}
