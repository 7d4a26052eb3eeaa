/*
 * Declares the node-detail operations. These are health and metric queries for one instance over a
 * time window, caching data and system info, heap and thread dump triggers with their history, GC
 * invocation and thread dump export. Most methods return a Jackson JsonNode; the application and
 * JVM queries return lists of them, and exportThreadDump returns a JAX-RS Response.
 * calculateHealth, getThreadDumpResults and the two history queries declare no
 * PMTGenericException.
 */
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
	public JsonNode calculateHealth(String instanceId,String minTime,String maxTime);

	public JsonNode getInstanceCachingData(String clusterId, String groupId, String instanceId, String type, String appName) throws PMTGenericException;

	/**
	 * Paging values are boxed Integers, so implementations may receive null for either of them.
	 */
	public JsonNode getThreadDumpResults(String threadDumpId, String overview, Integer pageNumber, Integer pageSize, String threadState, String threadGroupName);

	public JsonNode takeHeapDump(String instanceId, String userName) throws PMTGenericException;

	public JsonNode invokeGC(String instanceId) throws PMTGenericException;

	/**
	 * Takes no paging arguments, unlike getHeapDumpHistory.
	 */
	public JsonNode getThreadDumpHistory(String userName, String instanceId, String minTime, String maxTime);

	public JsonNode takeThreadDump(String instanceId, String userName)throws PMTGenericException;

	/**
	 * Takes no cluster or group id, unlike the other instance metric queries.
	 */
	public List<JsonNode> getInstanceApplicationsOverview(String instanceId, String minTime, String maxTime, List<String> appsList, String timeInterval) throws PMTGenericException;
	
	public JsonNode getInstanceSystemInfo(String instanceId) throws PMTGenericException;

	public List<JsonNode> getInstanceJVMData(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval) throws PMTGenericException;

	public JsonNode getInstanceCFMetrics(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval) throws PMTGenericException;

	public JsonNode getInstanceSystemData(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval)throws PMTGenericException;

	/**
	 * This is the only instance query that takes slowRequestCount, and it arrives as a String like
	 * the other query values.
	 */
	public JsonNode getInstanceRequestData(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval, String slowRequestCount)throws PMTGenericException;
	
	/**
	 * Returns a JAX-RS Response rather than a JsonNode, so the implementation controls the status,
	 * headers and media type of the export.
	 */
	public Response exportThreadDump(String threadDumpId)throws PMTGenericException ;

	public JsonNode getHeapDumpHistory(String userName, String instanceId, String minTime, String maxTime,
			Integer pageNumber, Integer pageSize);

}
