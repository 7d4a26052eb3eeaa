package com.adobe.pms.service.deletion;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Automatic deletion of old request-data indices. The implementation carries the class-level path
 * (a path here would make Jersey's package scan register the interface as a second resource).
 */
public interface IndexDeletionService {

	@GET
	@Path(ENDPOINT_AUTO_DELETE)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setIndexDeletionSettings(@QueryParam("enabled") Boolean enabled, @QueryParam("interval") int interval,
			@QueryParam("daysToRetainData") int daysToRetainData) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_GET_INDEX_DELETE_SETTINGS)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode getIndexDeletionSettings() throws PMTGenericException;

	@GET
	@Path(RUN_INDEX_DELETION_TASK)
	@Produces(MediaType.APPLICATION_JSON)
	public boolean runAutoDeletiontTask() throws PMTGenericException;
}
