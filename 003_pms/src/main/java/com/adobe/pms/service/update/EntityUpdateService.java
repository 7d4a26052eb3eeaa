package com.adobe.pms.service.update;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Baseline and health-config edits under /update. The un-annotated String is the request body
 * (the health config JSON).
 */
public interface EntityUpdateService {

	@POST
	@Path(ENDPOINT_CLUSTER)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateCluster(@QueryParam(CLUSTER_ID) String clusterId, @QueryParam("art_baseline") long baseline,
			String healthScore) throws PMTGenericException;

	@POST
	@Path(ENDPOINT_INSTANCE)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateStandaloneInstance(@QueryParam(INSTANCE_ID) String instanceId,
			@QueryParam("art_baseline") long baseline, String healthScore) throws PMTGenericException;

	@POST
	@Path(ENDPOINT_APP)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateApplication(@QueryParam(GLOBAL_FILTER) String globalFilter, @QueryParam(APP_NAME) String appName,
			@QueryParam("art_baseline") long baseline, String healthConfig) throws PMTGenericException;

	@POST
	@Path(ENDPOINT_SITE)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateSite(@QueryParam(CLUSTER_ID) String clusterId, @QueryParam(TIME_INTERVAL) String timeInterval,
			@QueryParam(SITE_ID) String siteId, @QueryParam("art_baseline") long baseline, String healthConfig)
			throws PMTGenericException;

	@POST
	@Path(ENDPOINT_DATASOURCE)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateDatasource(@QueryParam(GLOBAL_FILTER) String globalFilter,
			@QueryParam(DATA_SOURCE_NAME) String dataSourceName, @QueryParam("art_baseline") long baseline)
			throws PMTGenericException;

	@POST
	@Path(ENDPOINT_GROUP)
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateGroup(@QueryParam(GROUP_ID) String groupId, @QueryParam("art_baseline") long baseline,
			String healthConfig) throws PMTGenericException;
}
