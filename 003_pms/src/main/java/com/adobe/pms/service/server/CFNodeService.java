package com.adobe.pms.service.server;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.ws.rs.core.Response;

/**
 * 
 Ui Endpoint For Node details.
 *
 */
public interface CFNodeService 
{
	/**
	 * Node-level counterpart of the cluster and group endpoints; only some methods declare
	 * PMTGenericException.
	 */
	public JsonNode calculateHealth(String instanceId,String minTime,String maxTime);

	public JsonNode getInstanceCachingData(String clusterId, String groupId, String instanceId, String minTime, String maxTime) throws PMTGenericException;

	/**
	 * Paging arguments are boxed Integers, so a null can reach the implementation.
	 */
	public JsonNode getThreadDumpResults(String instanceId, String threadDumpId, Integer pageSize, Integer pageNumber, String sortCriteria, String sortOrder);

	public JsonNode takeHeapDump(String nodeId, String heapDumpType) throws PMTGenericException;

	public JsonNode invokeGC(String instanceId) throws PMTGenericException;

	/**
	 * pageSize is a String here, while the other history and result queries take Integer.
	 */
	public JsonNode getThreadDumpHistory(String instanceId, String minTime, String maxTime, String pageSize);

	public JsonNode takeThreadDump(String nodeId, String threadDumpType)throws PMTGenericException;

	/**
	 * Takes no min or max time, unlike the other instance queries.
	 */
	public List<JsonNode> getInstanceApplicationsOverview(String clusterId, String groupId, String instanceId, List<String> appsList, String timeInterval) throws PMTGenericException;
	
	public JsonNode getInstanceSystemInfo(String instanceId) throws PMTGenericException;

	public List<JsonNode> getInstanceJVMData(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval) throws PMTGenericException;

	public JsonNode getInstanceCFMetrics(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval) throws PMTGenericException;

	public JsonNode getInstanceSystemData(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval)throws PMTGenericException;

	public JsonNode getInstanceRequestData(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval, String requestCount)throws PMTGenericException;
	
	/**
	 * Returns a raw Response, so status and body are left to the implementation rather than
	 * serialised JSON.
	 */
	public Response exportThreadDump(String uid)throws PMTGenericException ;

	public JsonNode getHeapDumpHistory(String clusterId, String instanceId, String minTime, String maxTime,
			Integer pageSize, Integer pageNumber);

}
