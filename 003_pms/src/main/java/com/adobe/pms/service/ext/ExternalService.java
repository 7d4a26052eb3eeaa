package com.adobe.pms.service.ext;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * JAX-RS resource for the external services pages.
 */
public interface ExternalService {

	@SuppressWarnings("rawtypes")
	@GET
	@Path(ENDPOINT_OVERVIEW)
	@Produces("application/json")
	public List getAllExternalServicesOverview(@QueryParam(CLUSTER_ID) String clusterId, @QueryParam(GROUP_ID) String groupId,
			@QueryParam(INSTANCE_ID) String instanceId, @QueryParam(MIN_TIME) String minTime, @QueryParam(MAX_TIME) String maxTime,
			@QueryParam(TIME_INTERVAL) String timeInterval) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_DETAIL)
	@Produces("application/json")
	public JsonNode getExternalServiceDetail(@QueryParam(CLUSTER_ID) String clusterId, @QueryParam(GROUP_ID) String groupId,
			@QueryParam(INSTANCE_ID) String instanceId, @QueryParam(EXTERNAL_SERVICE_NAME) String externalServiceName,
			@QueryParam(MIN_TIME) String minTime, @QueryParam(MAX_TIME) String maxTime, @QueryParam(TIME_INTERVAL) String timeInterval)
			throws PMTGenericException;
}
