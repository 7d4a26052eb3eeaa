/*
 * Serves the cluster view for either a cluster or a group over a time window, in three forms. The
 * overview reports node counts, slow requests, per-node health and a time series; the other two
 * give a per-node and a per-application breakdown. Every endpoint checks the time bounds and
 * interval and requires a cluster or group id. It then uses clusterDao when clusterId is present
 * and groupDao otherwise, while application names and health come from applicationDao. The node
 * and application endpoints return positional lists of JSON nodes, the overview returns a JSON
 * string, and each endpoint logs its elapsed time at debug level.
 */
package com.adobe.pms.service.server;

import com.adobe.pms.bean.ApplicationHealth;
import com.adobe.pms.bean.CFClusterOverviewResponse;
import com.adobe.pms.bean.InstanceHealth;
import com.adobe.pms.dao.AbstractDao;
import com.adobe.pms.dao.ApplicationDao;
import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
	 * Controller for all cluster view
	 * 
	 * 
	 */
	@Path("/cluster")
	@Api(value = "cluster", description = "cluster overview service")
	public class CFClusterServiceImpl implements CFClusterService
	{
	    /**
	     * The three DAOs are fetched from DaoFactory and cast when this class is instantiated, and
	     * all endpoints share them.
	     */
	    ClusterDao clusterDao = (ClusterDao)DaoFactory.getDao("cluster");
	    GroupDao groupDao = (GroupDao)DaoFactory.getDao("group");
	    ApplicationDao applicationDao = (ApplicationDao)DaoFactory.getDao("application");

		static final Logger LOG = LogManager.getLogger(CFClusterServiceImpl.class);
		/**
		 * REST API to get cluster overview
		 * 
		 */
		@Path("/overview")
		@GET
		@Override
		@ApiOperation(value = "overview", notes = "get Cluster Overview")	
		@Produces("application/json")
		public String getClusterOrGroupOverview(@QueryParam("cluster_id")String clusterId, @QueryParam("group_id")String groupId, @QueryParam("min_time")String minTime, @QueryParam("max_time")String maxTime, @QueryParam("time_interval")String timeInterval, @QueryParam("slow_request_count")String slowRequestCount) 
		throws PMTGenericException
		{
			long startTime = System.currentTimeMillis();
			// slowRequestCount is required here, and a cluster or group id; a null clusterId
			// selects the group branch.
			if( minTime == null || maxTime == null || timeInterval== null || slowRequestCount == null || (clusterId == null && groupId == null))
				throw new PMTGenericException(Messages.getString("CFClusterServiceImpl.0"));
			
			CFClusterOverviewResponse response = new CFClusterOverviewResponse();
			
			// A cluster id wins when both ids are given, so groupId is then ignored.
			if (clusterId != null)
			{
				response.setAllNodesCount(clusterDao.getAllNodesCount(clusterId));
				response.setActiveNodesCount(clusterDao.getActiveNodesCount(clusterId));
				response.setTopSlowRequests(clusterDao.getTopSlowRequests(clusterId, minTime, maxTime, slowRequestCount));
				response.setNodesHealth(clusterDao.getNodesListWithHealth(clusterId, minTime, maxTime));
				response.setArtThroughputError(clusterDao.getOverviewTimeSeries(clusterId, minTime, maxTime, timeInterval));
			}
			else
			{
				response.setAllNodesCount(groupDao.getAllNodesCount(groupId));
				response.setActiveNodesCount(groupDao.getActiveNodesCount(groupId));
				response.setTopSlowRequests(groupDao.getTopSlowRequests(groupId, minTime, maxTime, slowRequestCount));
				response.setNodesHealth(groupDao.getNodesListWithHealth(groupId, minTime, maxTime));
				response.setArtThroughputError(groupDao.getOverviewTimeSeries(groupId, minTime, maxTime, timeInterval));			
			
			}
			// Overall health is the mean over all nodes. Nodes with null health count in the
			// divisor but add nothing to the sum, so healths 80, 60 and null give 140 / 3 ≈ 46.67.
			Map<String, InstanceHealth> nodesHealth = response.getNodesHealth();
			// With a null or empty map, setHealth is never called and the health field keeps
			// whatever the bean started with.
			if(nodesHealth != null && nodesHealth.size()>0)
			{
				double sum = 0.0;
				int inactiveNodes = 0;
				for(InstanceHealth iHealth: nodesHealth.values())
				{
					if(iHealth.getHealth() == null)
					{
						inactiveNodes++;
					}
					else
					{
						sum+=iHealth.getHealth();
					}
				}
				// Only when every node's health is null does the overview report null health.
				if(inactiveNodes == nodesHealth.size())
				{
					response.setHealth(null);
				}
				else
				{
					response.setHealth(sum/nodesHealth.size());
				}
						
			}
			LOG.debug("TIME TAKEN : /cluster/overview " );
			LOG.debug(System.currentTimeMillis()-startTime);

			// The response bean is serialized to a JSON string here rather than returned as an
			// object.
			return JSONConverter.INSTANCE.toJsonString (response);

		}

		/**
		 * REST API to get Nodes Information Summary of all nodes
		 * 
		 */
		@Path("/nodes")
		@GET
		@Override
		@Produces("application/json")
		@ApiOperation(value = "nodes", notes = "get nodes overview for cluster")	
		public List<JsonNode> getClusterOrGroupNodesOverview(@QueryParam("cluster_id")String clusterId, @QueryParam("group_id")String groupId, @QueryParam("min_time")String minTime, @QueryParam("max_time")String maxTime, @QueryParam("time_interval")String timeInterval, @QueryParam("nodes_list")List<String> nodesList) 
			  										   throws PMTGenericException
		{
			long startTime = System.currentTimeMillis();
			// Unlike the overview endpoint, this one does not require slow_request_count.
			if(minTime==null || maxTime == null || timeInterval == null ||( clusterId == null && groupId == null))
	        	throw new PMTGenericException(Messages.getString("CFClusterServiceImpl.1"));
			List<Map <String, String>> namedNodesList = new ArrayList<Map <String, String>>();
			List<Map <String, String>> allNodesList = new ArrayList<Map <String, String>>();
			// The full node list is always fetched, because it is returned alongside the overview
			// even when explicit names are requested.
			if (clusterId != null)
				allNodesList = clusterDao.getNodesList(clusterId,minTime,maxTime);
				else
					allNodesList = groupDao.getNodesList(groupId,minTime,maxTime);
			if(nodesList == null || nodesList.size() == 0)
			{
				// Without requested names the overview covers at most the first five nodes: 8
				// nodes give the first 5, and 3 nodes give all 3. subList returns a view backed by
				// allNodesList.
				namedNodesList = allNodesList.subList(0, Math.min(5, allNodesList.size()));
			}
			else
			{
				
				
					// Each requested name is wrapped in a map with key "name" and used as given,
					// without checking that allNodesList contains it.
					for(String instance: nodesList){
						Map<String,String> namedNode = new HashMap<String, String>();
						namedNode.put("name", instance);
						namedNodesList.add(namedNode);
					}
				
				}
			
			
			// The list of maps becomes a JsonNode by serializing it to a string and parsing that
			// string back.
			JsonNode nodesListJson = JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString (allNodesList));
			JsonNode nodesOverviewJson = null;
			if (clusterId != null)
				nodesOverviewJson = clusterDao.getNodesOverview(clusterId, minTime, maxTime, timeInterval, namedNodesList);
			else
				nodesOverviewJson = groupDao.getNodesOverview(groupId, minTime, maxTime, timeInterval, namedNodesList);
			
			LOG.debug("TIME TAKEN : /cluster/nodes " );
			LOG.debug(System.currentTimeMillis()-startTime);
			// Position 0 holds the full node list and position 1 holds the overview of the
			// selected nodes.
			return Arrays.asList(nodesListJson,nodesOverviewJson);
		}

		/**
		 * REST API to get Applications deployed on cluster overview
		 * 
		 */
		@Path("/applications")
		@GET
		@Override
		@Produces("application/json")
		@ApiOperation(value = "apps", notes = "get applications Overview deployed on cluster")	
		public List<JsonNode> getClusterOrGroupAppsOverview(@QueryParam("cluster_id")String clusterId, @QueryParam("group_id")String groupId, @QueryParam("min_time")String minTime, @QueryParam("max_time")String maxTime, @QueryParam("apps_list")List<String> appsList, @QueryParam("time_interval")String timeInterval) 
		throws PMTGenericException
		{
			long startTime = System.currentTimeMillis();
			if( minTime == null || maxTime == null || timeInterval== null || (clusterId == null && groupId == null))				
				throw new PMTGenericException(Messages.getString("CFClusterServiceImpl.2"));
			// AbstractDao is the common type through which getApplicationsOverview is called on
			// either DAO.
			AbstractDao dao = null;
			if (clusterId != null)
			{
				dao = clusterDao;
			}
			else
			{
				dao = groupDao;
			}
			List<JsonNode> response = new ArrayList<JsonNode>();
			List<Map <String, String>> trimmedApplicationsList;
	        List<Map <String, String>> namedApplicationsList = new ArrayList<Map <String, String>>();
	        List<String> appNames = new ArrayList<String>();
	        // The application list comes from applicationDao with both ids, whichever DAO builds
	        // the overview. Its names are collected so that requested apps can be matched against
	        // them.
	        List<Map <String, String>> allApplicationsList = applicationDao.getApplicationsList(clusterId,groupId,null);
	        for(Map<String, String> app: allApplicationsList)
	        {
	        	appNames.add(app.get("name"));
	        }
	        // The full application list is added first, so it sits at position 0 of the result.
	        response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString (allApplicationsList)));
	        if(appsList == null || appsList.size() == 0)
	        {
	            // Without requested apps, the first five known applications are used, or fewer if
	            // fewer exist.
	            trimmedApplicationsList = allApplicationsList.subList(0, Math.min(5, allApplicationsList.size()));

	        }
	        else
	        {
	            for(String app:appsList)
	            {
	                // Requested names not in the known list are dropped, and a name given twice is
	                // added twice. If none match, the selection is empty.
	                if(appNames.contains(app))
	                {
	                    Map<String,String> namedApp = new HashMap<String, String>();
	                    namedApp.put("name", app);
	                    namedApplicationsList.add(namedApp);
	                }
	            }
	            
	            trimmedApplicationsList = namedApplicationsList;
	        }
	        
			JsonNode applicationsOverview = dao.getApplicationsOverview(clusterId, groupId,null, minTime, maxTime, timeInterval,trimmedApplicationsList);
			response.add(applicationsOverview);
			// The map is keyed by name, so a duplicated requested name ends up with a single
			// health entry.
			Map<String,ApplicationHealth> appNamesVsHealth = new HashMap<String, ApplicationHealth>();
			// When the selection is empty, the health map stays empty but is still added as the
			// third element.
			if(trimmedApplicationsList != null && trimmedApplicationsList.size()>0)
			{
				for(Map<String, String > app: trimmedApplicationsList)
				{
					String appName = app.get("name");
					appNamesVsHealth.put(appName,applicationDao.getApplicationHealth(appName));
				}
			}
			response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString (appNamesVsHealth)));
			
			LOG.debug("TIME TAKEN : /cluster/applications " );
			LOG.debug(System.currentTimeMillis()-startTime);

			// Result order: all applications, then the overview of the selected ones, then health
			// per selected name.
			return response;
		}
	}
