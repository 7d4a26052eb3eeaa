package com.adobe.pms.service.active;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public interface ActiveMonitoringService {
	
	/**
	 * Returns the long running requests for provided nodes
	 * @param nodesList
	 * @return
	 * @throws PMTGenericException 
	 */
	public List<JsonNode> getActiveRequests(List<String> nodesList) throws PMTGenericException;

	/**
	 * Kills the request thread specified
	 * @param node
	 * @param requestThreadName
	 * @return
	 * @throws PMTGenericException
	 */
	public JsonNode killRequest(String node, String requestThreadName)
			throws PMTGenericException;
	
	/**
	 * Takes stack trace of the request thread specified.
	 * @param node
	 * @param requestThreadName
	 * @return
	 * @throws PMTGenericException
	 */
	public JsonNode triggerStackTrace(String node, String requestThreadName)
			throws PMTGenericException;
	
	/**
	 * Returns the long running CF threads (Scheduled jobs) for provided nodes
	 * @param nodes
	 * @return
	 * @throws PMTGenericException
	 */
	public List<JsonNode> getActiveCFThreads(List<String> nodes)
			throws PMTGenericException;
	
	/**
	 * Returns the debug data for all active queries
	 * @param nodes
	 * @return
	 * @throws PMTGenericException
	 */
	public List<JsonNode> getActiveSqlQueries(List<String> nodes)
			throws PMTGenericException;

	/**
	 * Kills the cf thread specified
	 * @param node
	 * @param cfThreadName
	 * @return
	 * @throws PMTGenericException
	 */
	public JsonNode killCFThread(String node, String cfThreadName)
			throws PMTGenericException;
	
	/**
	 * Returns memory utilization of an instance
	 * @param node
	 * @param scope
	 * @return
	 * @throws PMTGenericException
	 */
	public JsonNode getMemoryFootPrint(String node, String scope)
			throws PMTGenericException;
	
}
