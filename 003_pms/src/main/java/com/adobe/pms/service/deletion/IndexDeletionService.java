package com.adobe.pms.service.deletion;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.core.Response;

/**
 * Automatic deletion of old request-data indices. The implementation carries the class-level path
 * (a path here would make Jersey's package scan register the interface as a second resource).
 */
public interface IndexDeletionService {

	public Response setIndexDeletionSettings(Boolean enabled, int interval, int daysToRetainData)
			throws PMTGenericException;

	public JsonNode getIndexDeletionSettings() throws PMTGenericException;

	public boolean runAutoDeletiontTask() throws PMTGenericException;
}
