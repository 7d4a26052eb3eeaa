package com.adobe.pms.service.codeprofiler;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.ws.rs.core.Response;

public interface CodeProfilerService {
	
	/**
	 * Get Profiling results for specific profiling id.
	 * 
	 * @param profilingId
	 * @return
	 * @throws PMTGenericException 
	 */
	public JsonNode getProfilingResults(String profilingId, int pageNumber, int pageSize) throws PMTGenericException;
	
	

	/**
	 * view profiling history
	 * @param userName
	 * @param instanceId
	 * @param minTime
	 * @param maxTime
	 * @return
	 * @throws PMTGenericException
	 */
	public JsonNode viewProfilingHistory(String userName, String instanceId, String minTime, String maxTime, 
			Integer pageNumber, Integer pageSize) throws PMTGenericException;
	
	/**
	 * start profiling
	 * @param instanceId
	 * @param globalFilter
	 * @param userName
	 * @param memoryProfilingOn
	 * @param requestBody
	 * @return
	 * @throws PMTGenericException 
	 */
	public String startProfiling( String instanceId,
			String globalFilter, String userName, boolean memoryProfilingOn, String requestBody) throws PMTGenericException;

	/**
	 * check if profiling is on for a global filter
	 * @param globalFilter
	 * @return
	 * @throws PMTGenericException 
	 */
	public JsonNode checkProfilingOn(String globalFilter) throws PMTGenericException;
	
	public JsonNode getProfilingMetadata(String username) throws PMTGenericException;
	
	/**
	 * stop profiling
	 * @param globalFilter
	 * @param instanceId
	 * @param userName
	 * @return
	 * @throws PMTGenericException 
	 */
	public JsonNode stopProfiling(String globalFilter, String instanceId, String userName) throws PMTGenericException;

	/**
	 * 
	 * @param profilingId
	 * @return
	 * @throws PMTGenericException
	 */
	public Response exportProfilingResult(String profilingId) throws PMTGenericException;


	/**
	 * 
	 * @param profileIdList 
	 * @return
	 * @throws PMTGenericException
	 */
	public Response clearProfilingHistory(List<String> profileIdList) throws PMTGenericException;

	/**
	 * 
	 * @param profilingId
	 * @throws PMTGenericException
	 */
	public JsonNode deleteRecord(String profilingId) throws PMTGenericException;

}
