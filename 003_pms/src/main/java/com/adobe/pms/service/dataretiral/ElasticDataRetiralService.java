/*
 * Declares the operations for managing snapshot repositories, for taking, listing, restoring and
 * deleting snapshots, for reading and writing archive settings, and for listing or deleting
 * indices. Each method returns either a JAX-RS Response handed up from lower layers or a Jackson
 * JsonNode body, and reports failure by throwing PMTGenericException.
 */
package com.adobe.pms.service.dataretiral;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.core.Response;

public interface ElasticDataRetiralService {
	
	public Response createRepo(String pathToRepository, String repoName) throws PMTGenericException;
	
	public JsonNode takeSnapShot(String snapshotName, String repoName, String minTime, String maxTime) throws PMTGenericException;
	
	public JsonNode getAllSnapshots() throws PMTGenericException;
	
	public Response restoreSnapshot(String snapshotName, String repoName) throws PMTGenericException;
	
	public JsonNode deleteRepo(String repoName) throws PMTGenericException;
	
	public JsonNode deleteSnapshot(String snapshotName, String repoName) throws PMTGenericException;
	
	public JsonNode getAllRepos() throws PMTGenericException;
	
	/**
	 * In the implementation in this package, a zero interval or retention count is rejected as
	 * missing, as are a null flag and a null repository name.
	 */
	public Response setArchiveSettings(Boolean enabled, int interval, int daysToRetainData, String repoName) throws PMTGenericException;
	
	public JsonNode getArchiveSettings() throws PMTGenericException;

	public JsonNode getAllIndices(Integer pageNumber, Integer pageSize, String sortField) throws PMTGenericException;

	public JsonNode deleteIndex(String indexName) throws PMTGenericException;

}
