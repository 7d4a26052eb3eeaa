package com.adobe.pms.service.server;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Overview, nodes and applications pages of a cluster or, when no cluster id is given, a group.
 */
public interface CFClusterService {

	@GET
	@Path(ENDPOINT_OVERVIEW)
	@Produces("application/json")
	public String getClusterOrGroupOverview(@QueryParam("cluster_id") String clusterId,
			@QueryParam("group_id") String groupId, @QueryParam("min_time") String minTime,
			@QueryParam("max_time") String maxTime, @QueryParam("time_interval") String timeInterval,
			@QueryParam("slow_request_count") String slowRequestCount) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_NODES)
	@Produces("application/json")
	public List<JsonNode> getClusterOrGroupNodesOverview(@QueryParam("cluster_id") String clusterId,
			@QueryParam("group_id") String groupId, @QueryParam("min_time") String minTime,
			@QueryParam("max_time") String maxTime, @QueryParam("time_interval") String timeInterval,
			@QueryParam("nodes_list") List<String> nodesList) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_APPLICATIONS)
	@Produces("application/json")
	public List<JsonNode> getClusterOrGroupAppsOverview(@QueryParam("cluster_id") String clusterId,
			@QueryParam("group_id") String groupId, @QueryParam("min_time") String minTime,
			@QueryParam("max_time") String maxTime, @QueryParam("apps_list") List<String> appsList,
			@QueryParam("time_interval") String timeInterval) throws PMTGenericException;
}
