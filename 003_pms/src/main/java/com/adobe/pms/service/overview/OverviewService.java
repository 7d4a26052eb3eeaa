package com.adobe.pms.service.overview;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.service.exception.PMTGenericException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Home page of the selected cluster, group or node.
 */
public interface OverviewService {

	@GET
	@Path(ENDPOINT_ALL)
	@Produces("application/json")
	public String getHomePageData(@QueryParam("cluster_id") String clusterId, @QueryParam("group_id") String groupId,
			@QueryParam("instance_id") String instanceId, @QueryParam("min_time") String minTime,
			@QueryParam("max_time") String maxTime, @QueryParam("time_interval") String timeInterval)
			throws PMTGenericException;
}
