package com.adobe.pms.service.topology;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Lists for the global filter and the topology map.
 */
public interface TopologyService {

	@GET
	@Path(ENDPOINT_OVERVIEW)
	@Produces({ MediaType.APPLICATION_JSON })
	public List<JsonNode> getTopologyOverview(@QueryParam("min_time") String minTime,
			@QueryParam("cluster") String cluster, @QueryParam("cluster_id") String clusterId,
			@QueryParam("instance") String instance, @QueryParam("instance_id") String instanceId,
			@QueryParam("group") String group, @QueryParam("group_id") String groupId,
			@QueryParam("site") String site, @QueryParam("app") String app, @QueryParam("db") String db)
			throws PMTGenericException;

	@GET
	@Path(ENDPOINT_DATA)
	@Produces({ MediaType.APPLICATION_JSON })
	public List<JsonNode> getTopology(@QueryParam("min_time") String minTime) throws PMTGenericException;
}
