/*
 * Builds the landing-page payload for a cluster, group or single instance over a time window and
 * returns it as a JSON string. After validating the query parameters, getHomePageData picks one
 * scope and fills a ServerData from the matching DAO. The ServerData holds node counts, per-node
 * health and overall health. The method then sets the site list on a HomePageResponse and attaches
 * time-series metrics fetched through the cluster DAO, whichever scope was chosen. The three DAOs
 * are fetched from DaoFactory when the class is instantiated.
 */
package com.adobe.pms.service.overview;

import com.adobe.pms.bean.HomePageResponse;
import com.adobe.pms.bean.InstanceHealth;
import com.adobe.pms.bean.ServerData;
import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Controller for overview page related operations
 * 
 */
@Path("/overview")
@Api(value = "overview", description = "landing page service")
public class OverviewServiceImpl implements OverviewService
{

	static final Logger LOG = LogManager.getLogger(OverviewServiceImpl.class);
	ClusterDao clusterDao = (ClusterDao)DaoFactory.getDao("cluster");
	InstanceDao instanceDao = (InstanceDao)DaoFactory.getDao("instance");
	GroupDao groupDao = (GroupDao)DaoFactory.getDao("group");

	/**
	 * Method to get Sites Data Either for the cluster selected or in overall look up.
	 * 
	 * The results are displayed in Home Page
	 * 
	 */
	@Path("/all")
	@GET
	@Override
	@ApiOperation(value = "all", notes = "get Home Page Results based on selected global filter")	
	@Produces("application/json")
	public String getHomePageData (@QueryParam("cluster_id")String clusterId, 
			@QueryParam("group_id")String groupId, 
			@QueryParam("instance_id")String instanceId, 
			@QueryParam("min_time")String minTime, 
			@QueryParam("max_time")String maxTime, 
			@QueryParam("time_interval")String timeInterval)
					throws PMTGenericException
	{
		long startTime = System.currentTimeMillis();

		if( minTime == null || maxTime == null || timeInterval== null )				
			throw new PMTGenericException(Messages.getString("OverviewServiceImpl.0"));

		if(clusterId==null && instanceId == null && groupId== null)									
			throw new PMTGenericException(Messages.getString("OverviewServiceImpl.1"));
		
		HomePageResponse response = new HomePageResponse();
		
		ServerData serverData = null;
		
		
		// A group id wins over a cluster id when both are given, and the instance id becomes the
		// scope only when neither is present.
		if(clusterId != null || groupId != null)
		{		
			if(groupId == null)
			{
				// The constructor receives the active, untracked and total node counts in that
				// order, plus a 0.0 health that setHealth replaces once per-node health is known.
				serverData = new ServerData(clusterDao.getActiveNodesCount(clusterId),clusterDao.getUntrackedNodesCount(clusterId),
						clusterDao.getAllNodesCount(clusterId),0.0);
				
				serverData.setNodesHealth(clusterDao.getNodesListWithHealth(clusterId, minTime, maxTime));
				
				serverData.setHealth(clusterDao.getClusterHealth(serverData.getNodesHealth()));
				
				response.setSites(clusterDao.getSites(clusterId, groupId, instanceId,"true"));
				
				response.setClusterId(clusterId);
			}
			else
			{
				// Groups report no untracked nodes: the second count is fixed at 0.
				serverData = new ServerData(groupDao.getActiveNodesCount(groupId),0,groupDao.getAllNodesCount(groupId),0.0);
				
				serverData.setNodesHealth(groupDao.getNodesListWithHealth (groupId, minTime, maxTime));
				
				serverData.setHealth(groupDao.getGroupHealth(serverData.getNodesHealth()));
				
				// getSites gets "false" here but "true" in the cluster branch.
				response.setSites(groupDao.getSites(clusterId, groupId, instanceId,"false"));
				
				response.setGroupId(groupId);
			}
		}
		else
		{
			// A single instance is counted as one active, zero untracked and one total node,
			// following the argument order used in the cluster branch.
			serverData = new ServerData(1,0,1,0.0);
			
			Map<String,InstanceHealth> nodeVsHealth = new HashMap<String, InstanceHealth>();
			
			nodeVsHealth.put(instanceId,instanceDao.getInstanceHealth(instanceId, minTime, maxTime));
			
			serverData.setNodesHealth(nodeVsHealth);
			
			double health = nodeVsHealth.get(instanceId).getHealth();
	
			// A health of exactly 0.0 marks the lone instance inactive, so the counts become 0
			// active out of 1 total.
			if(health==0.0)
				serverData.setActiveNodesCount(0);
						
			serverData.setHealth(health);
			
			response.setSites(clusterDao.getSites(clusterId, groupId, instanceId,"false"));
			
			// With an instance-only scope the response carries no cluster id, and no group id is
			// set either.
			response.setClusterId(null);
		}
		
		response.setServerData(serverData);
		
		// Metrics come from clusterDao for all three scopes. Setting them after setServerData
		// still reaches the response because the response holds the same ServerData object.
		JsonNode timeSeriesData = clusterDao.getHomePageTimeSeries (clusterId, groupId, instanceId,
				minTime, maxTime, timeInterval);
				
		serverData.setMetrics(timeSeriesData);
		
		// The elapsed milliseconds are logged as a second, separate debug entry.
		LOG.debug("TIME TAKEN : /overview/all " );
		LOG.debug(System.currentTimeMillis()-startTime);
		return JSONConverter.INSTANCE.toJsonString(response);
	}
}
