package com.adobe.pms.service.removal;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Removal of monitored entities and their data under /remove. Each answers {"message": text}.
 */
public interface EntityRemovalService {

	@GET
	@Path(ENDPOINT_SITE)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeSite(@QueryParam(SITE_ID) String siteName, @QueryParam(GLOBAL_FILTER) String globalFilter)
			throws PMTGenericException;

	@GET
	@Path(ENDPOINT_CLUSTER)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeCluster(@QueryParam(CLUSTER_ID) String clusterId) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_GROUP)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeGroup(@QueryParam(GROUP_ID) String groupId) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_INSTANCE)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeStandaloneInstance(@QueryParam(INSTANCE_ID) String instanceId) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_CLUSTER_INSTANCE)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeInstanceFromCluster(@QueryParam(CLUSTER_ID) String clusterId,
			@QueryParam(INSTANCE_ID) String instanceId) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_GROUP_INSTANCE)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeInstanceFromGroup(@QueryParam(GROUP_ID) String groupId,
			@QueryParam(INSTANCE_ID) String instanceId) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_APP)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeApplication(@QueryParam(APP_NAME) String appName, @QueryParam(GLOBAL_FILTER) String globalFilter)
			throws PMTGenericException;
}
