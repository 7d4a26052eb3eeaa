/*
 * Serves the /code-profiler endpoints that start and stop profiling on an instance through
 * CodeProfilerDao.notifyCFNode, and keeps the active session for each global filter in a static
 * map. startProfiling parses the JSON body, checks the parameters and the monitoring setting,
 * notifies the node and then records metadata under the global filter. checkProfilingOn and
 * getProfilingMetadata read that map, and stopProfiling sets the filter's entry to null once the
 * stop succeeds or fails in a way that ends the session. Results are paged from the DAO's URL
 * buckets, and export turns each bucket into an average time per URL plus up to five of its
 * slowest request document ids.
 */
package com.adobe.pms.service.codeprofiler;

import com.adobe.pms.bean.CodeProfilingMetadata;
import com.adobe.pms.bean.ExecutionDocument;
import com.adobe.pms.bean.GenericURLBucket;
import com.adobe.pms.dao.CodeProfilerDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GlobalConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/code-profiler")
@Api("code profiler service")
public class CodeProfilerServiceImpl implements CodeProfilerService {
	
	/**
	 * Static and synchronized, so every resource instance and request thread shares one view of
	 * the active sessions. Ended sessions are stored as null values, not removed, so every reader
	 * must check for null.
	 */
	private static Map<String, CodeProfilingMetadata> profilingMetaData = Collections.synchronizedMap(new HashMap<String, CodeProfilingMetadata>());
	CodeProfilerDao codeProfilerDao = (CodeProfilerDao) DaoFactory.getDao("code_profiler");
	static final Logger LOG = LogManager.getLogger(CodeProfilerServiceImpl.class);
	
	/*
	 * start profiling 
	 */
	@POST
	@Path("/start")
	@ApiOperation("start profiling for applications/url list on a specific instance")
	@Produces({MediaType.APPLICATION_JSON})
	public String startProfiling(@QueryParam("instance_id") String instanceId,
			@QueryParam("global_filter") String globalFilter,
			@QueryParam("username") String userName,
			@QueryParam("profile_memory") boolean memoryProfilingOn,
			String requestBody) throws PMTGenericException{
		// Used only for the timing written to the debug log at the end.
		long startTime = System.currentTimeMillis();
		String profilingId = null;
		List<String> appList = null;
		List<String> urlList = null;
		List<String> serverList = null;
		long responseTimeThreshold = 0;
		
		CodeProfilingMetadata metaData = new CodeProfilingMetadata();
		// The body is parsed before the query parameters are checked, so a malformed body fails
		// before the missing-parameter check. It is read as serverList, responseTimeThreshold and
		// a profileList holding app_list or url_list.
		JsonNode node = JSONConverter.INSTANCE.toJson(requestBody);
		serverList = JSONConverter.INSTANCE.getAllNodes(node.get("serverList"), null, String.class);
		
		responseTimeThreshold = JSONConverter.INSTANCE.getOneNode(node.get("responseTimeThreshold"), Long.class);
		node = node.get("profileList");	
		// When both lists are present, app_list wins and url_list is ignored.
		if(node.has("app_list")) {
			urlList = null;
			appList = JSONConverter.INSTANCE.getAllNodes(node.get("app_list"), null, String.class);
		} else if(node.has("url_list")) {
			appList = null;
			urlList = JSONConverter.INSTANCE.getAllNodes(node.get("url_list"), null, String.class);
		}
		
		// All three query parameters are required, and the check runs only after parsing has
		// already succeeded.
		if(userName == null  || instanceId == null  || globalFilter == null){
			throw new PMTGenericException(Messages.getString("CodeProfilerServiceImpl.14")); //$NON-NLS-1$
		}
		
		// Profiling is refused when the monitor settings for this filter, or the default ones,
		// have monitoring turned off.
		if(!isMonitoringEnabledForInstance(globalFilter)){
			throw new PMTGenericException(Messages.getString("CodeProfilerServiceImpl.15"));
		}
		
		// A non-empty app list sets the level to "application". Otherwise the node is notified at
		// "url" level with urlList, which may be null or empty. Example: a body with "app_list":
		// [] reaches the else branch with urlList null, so the metadata level becomes "server".
		if(appList != null && appList.size() > 0){
			profilingId = codeProfilerDao.notifyCFNode(instanceId, "application", null, appList, "START", memoryProfilingOn, userName, responseTimeThreshold); //$NON-NLS-1$
			metaData.setProfilingLevel("application");
			metaData.setAppList(appList);
		}else {
			profilingId = codeProfilerDao.notifyCFNode(instanceId, "url", null, urlList, "START", memoryProfilingOn, userName, responseTimeThreshold); //$NON-NLS-1$
			if(urlList != null && urlList.size() > 0) {
				metaData.setProfilingLevel("url");
				metaData.setUrlList(urlList);
			} else {
				metaData.setProfilingLevel("server");
			}
		}
	
		metaData.setGlobalFilter(globalFilter);
		metaData.setProfilingId(profilingId);
		metaData.setServerList(serverList);
		metaData.setInstanceId(instanceId);
		// Putting under the global filter replaces any earlier session for the same filter.
		CodeProfilerServiceImpl.profilingMetaData.put(globalFilter, metaData);	
		LOG.debug("TIME TAKEN : /code-profiler/start "); 
		LOG.debug(System.currentTimeMillis() - startTime);
		return profilingId;				
}
	
	/**
	 * Looks up the filter's own settings first and falls back to the "default" entry, allowing
	 * profiling when neither exists. Reassigning globalFilter only changes the local copy.
	 */
	private boolean isMonitoringEnabledForInstance(String globalFilter){
		if(GlobalConfig.INSTANCE.getMonitorSettings().get(globalFilter) == null){
			globalFilter = "default";
			if(GlobalConfig.INSTANCE.getMonitorSettings().get(globalFilter) == null){
				return true;
			}		
		}
		
		return GlobalConfig.INSTANCE.getMonitorSettings().get(globalFilter).isMonitoringEnabled();
		
	}



	/*
	 * check profiling 
	 */
	@GET
	@Path("/check")
	@ApiOperation("check for a global filter if profiling is running or not")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode checkProfilingOn(@QueryParam("global_filter") String globalFilter) throws PMTGenericException{
		String profilingId = null;
		// The profiling id stays null when the filter has no entry or stopProfiling has nulled it,
		// so the response holds a null profiling_id.
		if(CodeProfilerServiceImpl.profilingMetaData.get(globalFilter) != null){
			profilingId = CodeProfilerServiceImpl.profilingMetaData.get(globalFilter).getProfilingId();
		}
		return JSONConverter.INSTANCE.getNode("profiling_id", profilingId); //$NON-NLS-1$
	}
	
	/*
	 * get profiling metadata 
	 */
	@GET
	@Path("/metadata")
	@ApiOperation("get profiling metadata for global filter")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode getProfilingMetadata(@QueryParam("username") String username) throws PMTGenericException{
		// Iterating a synchronizedMap's entry set must be done while holding the map's lock, or a
		// concurrent put could break the iteration.
		synchronized (profilingMetaData) {
			for(Map.Entry<String, CodeProfilingMetadata> entry : profilingMetaData.entrySet()) {
				// Matches the first session whose profiling id starts with the username. HashMap
				// order is unspecified, so when several sessions match, which one is returned is
				// not defined.
				if(entry.getValue() != null && entry.getValue().getProfilingId().indexOf(username) == 0) {
					return JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(entry.getValue())); 
				}
			}
		}
		return JSONConverter.INSTANCE.toJson("");
	}
	
	/*
	 * stop profiling 
	 */
	@GET
	@Path("/stop")
	@ApiOperation("stop profiling for applications/url list on a specific instance")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode stopProfiling(@QueryParam("global_filter") String globalFilter, @QueryParam("instance_id") String instanceId, 
			@QueryParam("username") String userName) throws PMTGenericException{
		if(instanceId == null || userName == null  || globalFilter == null){
			throw new PMTGenericException(Messages.getString("CodeProfilerServiceImpl.18")); //$NON-NLS-1$
		}else{
			Integer stopped;
			try{
				// The STOP reply is parsed as an integer status: 0 clears the session with a
				// success message, 2 clears it with an error, and any other value leaves it
				// active.
				stopped = Integer.valueOf(codeProfilerDao.notifyCFNode(instanceId, "application", null, null, "STOP", false, userName, 0L)); //$NON-NLS-1$
				if(stopped == 0){
					profilingMetaData.put(globalFilter, null);
					return JSONConverter.INSTANCE.getNode("success", Messages.getString("CodeProfilerServiceImpl.16")); //$NON-NLS-1$ //$NON-NLS-2$
				}else if(stopped == 2){
					profilingMetaData.put(globalFilter, null);
					return JSONConverter.INSTANCE.getNode("error", Messages.getString("CodeProfilerServiceImpl.21")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else{
					// The entry is kept here, so checkProfilingOn still reports the session as
					// running.
					return JSONConverter.INSTANCE.getNode("error", Messages.getString("CodeProfilerServiceImpl.22")); //$NON-NLS-1$ //$NON-NLS-2$
				}
	  		}catch (Exception e) {
	  			// Any failure, including a non-numeric reply rejected by Integer.valueOf, clears
	  			// the session and names the instance in the error.
	  			profilingMetaData.put(globalFilter, null);
				return JSONConverter.INSTANCE.getNode("error", Messages.getString("CodeProfilerServiceImpl.23")+instanceId+Messages.getString("CodeProfilerServiceImpl.24")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/*
	 * Results based on profiling id
	 */
	@GET
	@Path("/results")
	@ApiOperation("view results based on profiling id")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode getProfilingResults(@QueryParam("profiling_id") String profilingId,
			@QueryParam("page_number") int pageNumber,
			@QueryParam("page_size") int pageSize) throws PMTGenericException{
		long startTime = System.currentTimeMillis();
		if(profilingId == null){
			throw new PMTGenericException(Messages.getString("CodeProfilerServiceImpl.25")); //$NON-NLS-1$
		} 
		List<GenericURLBucket> subList = null;
		List<GenericURLBucket> distinctUrlList = codeProfilerDao.getProfilingResults(profilingId);
		//---------pagination-----------------------
		// Without page_size the whole list is returned; a page past the end is empty.
		if(pageSize > 0 && distinctUrlList.size() > pageSize) {
			// Pages are zero-based. Example: with 25 buckets and page_size 10, page 2 gives
			// fromIndex 20 and items 20 to 24. Paging applies only when the list is longer than
			// one page, so 8 buckets with page_size 10 return all 8 for any page number.
			int fromIndex = Math.min(pageNumber*pageSize, distinctUrlList.size());
			subList = distinctUrlList.subList(fromIndex, Math.min(fromIndex+pageSize, distinctUrlList.size()));
		} else {
			subList = distinctUrlList;
		}
		
		LOG.debug("TIME TAKEN : /code-profiler/results "); 
		LOG.debug(System.currentTimeMillis() - startTime);
		// The sublist is serialized to a string and parsed back, so the endpoint returns a
		// JsonNode.
		return JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(subList));

	}
	
	
	/*
	 * history of all profiling
	 */
	@GET
	@Path("/history")
	@ApiOperation("view profiling history")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode viewProfilingHistory(@QueryParam("username") String userName,
			@QueryParam("instance_id") String instanceId,
			@QueryParam("min_time") String minTime,
			@QueryParam("max_time") String maxTime,
			@QueryParam("page_number") Integer pageNumber,
			@QueryParam("page_size") Integer pageSize)throws PMTGenericException{
			// Parameters go to the DAO unchecked, and paging and filtering are left to it.
			return codeProfilerDao.getProfilingHistory(userName, instanceId, minTime, maxTime, pageNumber, pageSize);

	}
	
	/*
	 * delete a record
	 */
	@GET
	@Path("/delete-record")
	@ApiOperation("delete a record from profiling history")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode deleteRecord(@QueryParam("profiling_id") String profilingId)throws PMTGenericException{
			// No null check here, so the DAO receives profilingId as given.
			return codeProfilerDao.deleteRecord(profilingId);
	}
	
	/**
	 * Reads the same buckets as /results, builds an average-time map and a list of top document
	 * ids across all URLs, then has the DAO build the download Response from them.
	 */
	@GET
	@Path("/export-result")
	@ApiOperation("download a record from profiling history")
	@Produces({MediaType.APPLICATION_JSON})
	public Response exportProfilingResult(@QueryParam("profiling_id") String profilingId)throws PMTGenericException {
			List<GenericURLBucket> distinctUrlList = codeProfilerDao.getProfilingResults(profilingId);
			if(distinctUrlList != null){
				Map<String,Double> urlART = new HashMap<String, Double>();
				List<String> documentIds =  new ArrayList<String>();
				for (GenericURLBucket url : distinctUrlList){
					getDocumentIdsForURL(urlART, documentIds, url);
				}
			return codeProfilerDao.getProfilingResults(urlART, documentIds, profilingId);
			}else{
				// Only a null bucket list from the DAO raises this, while an empty list still
				// reaches the export call.
				throw new PMTGenericException(Messages.getString("CodeProfilerServiceImpl.export_result_exception")); //$NON-NLS-1$
			}
	}
	
	/**
	 * Each index bucket's key names an index. Its nested buckets hold document ids under "key" and
	 * times under "time.value", paired by position. Only ids beginning with "request" are kept,
	 * and the URL's "value" is stored in urlART.
	 */
	private void getDocumentIdsForURL(Map<String,Double> urlART, List<String> documentIds, GenericURLBucket url){
		List<ExecutionDocument> executionDocs = new ArrayList<ExecutionDocument>();
		Map<String, String> documentIndexMapping = new HashMap<String, String>();
		for (Iterator<JsonNode> it = url.getIndices().findValue("buckets").elements(); it.hasNext();){ //$NON-NLS-1$
			JsonNode index = it.next();
			try{
				String indexValue = index.findValue("key").asText(); //$NON-NLS-1$
				// Both findValues lists come from the same buckets node, and the loop pairs them
				// by index, assuming they line up one to one.
				List<JsonNode> indexDocIds = index.findValue("buckets").findValues("key"); //$NON-NLS-1$ //$NON-NLS-2$
				List<JsonNode> indexTime = index.findValue("buckets").findValues("time"); //$NON-NLS-1$ //$NON-NLS-2$
				for (int i=0; i<indexDocIds.size(); i++){
					
					String docId = indexDocIds.get(i).asText();
					double time = indexTime.get(i).findValue("value").asDouble(); //$NON-NLS-1$
					if(docId.startsWith("request")){ //$NON-NLS-1$
						executionDocs.add(new ExecutionDocument(docId,time));
						documentIndexMapping.put(docId, indexValue);
					}
				}
			}catch (Throwable e) {
				
			}
		}
		sortExecutions(executionDocs);
		// Keeps the five slowest executions after the descending sort. Example: 8 request
		// documents leave the 5 with the highest times, and 3 leave all 3.
		executionDocs = executionDocs.subList(0, Math.min(executionDocs.size(), 5));
		if(executionDocs != null){
			for(ExecutionDocument ex : executionDocs){
				String docId = ex.getDocId();
				// Ids are written as "index#docId". If the same docId appeared under two indices,
				// the mapping holds the last index seen.
				documentIds.add(documentIndexMapping.get(docId) + "#" + docId); //$NON-NLS-1$
			}
		}
		// asDouble(0) records 0 when the value is not numeric.
		urlART.put(url.getKey(),url.getSorted().findValue("value").asDouble(0));		 //$NON-NLS-1$
	}

	private void sortExecutions(List<ExecutionDocument> executions){
		// Orders by time in descending order, with equal times comparing as 0. Any error thrown
		// while reading a time makes the pair compare as equal instead of aborting the sort.
		executions.sort((ExecutionDocument ex1, ExecutionDocument ex2)->{
			try{
				double t1 = ex1.getTime();
				double t2 = ex2.getTime();
				if(t1 > t2){
					return -1;
				}else if(t1 == t2){
					return 0;
				}else{
					return 1;
				}
			}catch(Throwable ex){
				return 0;
			}
		});
	}

	@POST
	@Path("/clear")
	@ApiOperation("clear all profiling history")
	@Produces({MediaType.APPLICATION_JSON})
	public Response clearProfilingHistory(List<String> profileIdList) throws PMTGenericException {
	// The id list goes straight to the DAO, which builds the Response.
	return codeProfilerDao.clearProfilingHistory(profileIdList);
	}

}
