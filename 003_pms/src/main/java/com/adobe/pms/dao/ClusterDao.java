/*
 * Answers cluster-level questions for the monitoring service by building named Elasticsearch query
 * templates through QueryBuilder and turning the JSON responses into counts, health scores, node
 * lists and time-series nodes. Cluster configuration is read from the cluster_config_data
 * documents in misc_data, liveness from the instance-heartbeat documents, and metrics from the
 * request indices picked for a time range. Per-node work goes to InstanceDao, such as health
 * lookups and the monitoring and heartbeat switches. Removal methods chain several deletes whose
 * order matters, and refreshClusters copies every stored cluster into the shared
 * clusterIdVsCluster map.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.Cluster;
import com.adobe.pms.bean.Instance;
import com.adobe.pms.bean.InstanceHealth;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterDao extends AbstractDao{
	
	/**
	 * Both DAOs come from DaoFactory when this singleton is built, so they must already be
	 * available to the factory by then.
	 */
	AlertsDao alertsDao = (AlertsDao)DaoFactory.getDao("alerts");
	private static ClusterDao instance = null;
	private InstanceDao instanceDao = (InstanceDao)DaoFactory.getDao("instance");
	static final Logger LOG = LogManager.getLogger(ClusterDao.class);
	
	
	private ClusterDao() {
	}

	/**
	 * Synchronized, so concurrent first callers get one shared instance.
	 */
	public static synchronized ClusterDao getInstance() {
		if (instance == null) {
			instance = new ClusterDao();
		}
		return instance;
	}
	
	/**
	 * A node counts as active when its heartbeat is newer than now minus
	 * ACTIVE_INSTANCE_CHECK_DURATION; with a 60000 ms duration at time 1000000, the threshold is
	 * 940000. The raw response string is returned for the callers to parse.
	 */
	private String getActiveNodes(String clusterId) {
		List<String> activeParamNames = Arrays.asList("cluster_id", "threshold_time", "active");
		List<String> activeParamValues = Arrays.asList(clusterId, Long.toString(new Date().getTime() - DaoConstants.ACTIVE_INSTANCE_CHECK_DURATION), "true");
		String activeNodesQuery = QueryBuilder.getQuery("active-inactive-nodes", activeParamNames, activeParamValues);
		return _makeQuery("misc_data", "instance-heartbeat", activeNodesQuery, null);
	}
	
	/**
	 * The count is taken from the "hits" object of the heartbeat search rather than from a parsed
	 * list.
	 */
	public int getActiveNodesCount(String clusterId) {
		List<Object> activeNodesPath = new ArrayList<Object>();
		activeNodesPath.add("hits");
		return JSONConverter.INSTANCE.getNumberOfRecords(getActiveNodes(clusterId), activeNodesPath);
	}
	
	/**
	 * Only instances that have an entry in instanceIdToInstance with tracking disabled are
	 * counted; instances with no heartbeat entry count as tracked. An unknown cluster gives 0.
	 */
	public int getUntrackedNodesCount(String clusterId) { 
		Cluster cluster = getCluster(clusterId);
		if(cluster != null) { 
			List<String> untrackedInstances = cluster.getInstances().stream().map(i -> i.getInstanceId()).filter(new Predicate<String>() {
				
				@Override
				public boolean test(String i) {
					InstanceHeartbeat iHeartbeat = instanceIdToInstance.get(i);
					if(iHeartbeat != null && !iHeartbeat.isTrakingEnabled()) {
						return true;
					}else {
						return false;
					}
					
				}
			}).collect(Collectors.toList()); 
			return untrackedInstances.size();
		}
		return  0;
	}
	
	/**
	 * Counts configured instances whether they are active or not; gives 0 for an unknown cluster
	 * or a null instance list.
	 */
	public int getAllNodesCount(String clusterId) {
		Cluster cluster = getCluster(clusterId);
		if(cluster != null && cluster.getInstances() != null) {
			return cluster.getInstances().size();
		} 
		return 0;
	}
	
	/**
	 * Averages health over all nodes, but a node with null health adds nothing while still
	 * counting in the divisor. With healths 80, 60 and null the result is 140 / 3 ≈ 46.67. A null
	 * or empty map, or a map where every health is null, gives 0.0.
	 */
	public Double getClusterHealth(Map<String,InstanceHealth > nodesHealth) {
		
		if(nodesHealth == null || nodesHealth.size() <= 0)  
			return 0.0;
		double clusterHealth = 0.0;
		int inactiveNodes = 0;
		Iterator<String> it =  nodesHealth.keySet().iterator();
		while (it.hasNext()) {
			String instanceId = it.next();
			Double nodeHealth = nodesHealth.get(instanceId).getHealth();
			if(nodeHealth == null) {
				inactiveNodes++;
			} else { 
				clusterHealth += nodesHealth.get(instanceId).getHealth();
			}
		}
		
		if(nodesHealth.size() == inactiveNodes){
			return 0.0;
		} else {
			return clusterHealth / (nodesHealth.size());
		}
	}
	
	/**
	 * The seconds value is derived from the interval and the user baseline comes from getBaseLine
	 * for the whole cluster. Both fill the template, and the index set is chosen from the time
	 * range.
	 */
	public JsonNode getOverviewTimeSeries(String clusterId, String minTime, String maxTime, 
			String timeInterval) throws PMTGenericException {
		String seconds = getSecondsFromTimeInterval(timeInterval);
		String query = QueryBuilder._getQuery("cluster-overview-timeseries", 
				Arrays.asList("cluster_id", "min_time", "max_time", "time_interval", "seconds", "user_baseline"), 
				Arrays.asList(clusterId, minTime, maxTime, timeInterval, seconds, getBaseLine(clusterId, null, null)));
		// Only the aggregations part of the search response is returned.
		return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
	}
	
	public JsonNode getTopSlowRequests(String clusterId, String minTime, String maxTime,
			String slowRequestCount) {
		String query = QueryBuilder.getQuery("cluster-top-slow-requests", 
				Arrays.asList("cluster_id", "min_time", "max_time", "slow_request_count"), 
				Arrays.asList(clusterId, minTime, maxTime, slowRequestCount));
		return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
	}
	
	/**
	 * Runs the same active-node heartbeat query as getActiveNodes but parses the hits into
	 * Instance beans. It returns only their ids, or an empty list when parsing yields null.
	 */
	public List<String> getActiveInstances(String clusterId) {
		List<String>  activeInstances = new ArrayList<String>();
		String query = QueryBuilder.getQuery("active-inactive-nodes", 
				Arrays.asList("cluster_id", "threshold_time", "active"), 
				Arrays.asList(clusterId, Long.toString(new Date().getTime() - DaoConstants.ACTIVE_INSTANCE_CHECK_DURATION), "true"));
		String activeNodesInCluster = _makeQuery("misc_data", "instance-heartbeat", query, null);
		List<Instance> activeInstancesForCluster = JSONConverter.INSTANCE.toInstancesList(activeNodesInCluster, Arrays.asList("hits", "hits"), "_source");
		LOG.debug(Messages.getString("ClusterDao.0") + activeInstancesForCluster);
		if (activeInstancesForCluster != null) {	
			for (Instance i : activeInstancesForCluster) {
				activeInstances.add(i.getInstanceId());
			}
		}
		return activeInstances;
	}
	
	/**
	 * Reads cluster configurations with a single search capped at 10000 hits; clusters beyond that
	 * are not returned.
	 */
	public List<Cluster> getAllClusters() {
		return JSONConverter.INSTANCE.toClustersList(ElasticSearchClient.INSTANCE.get("misc_data", "cluster_config_data", "_search?size=10000"), Arrays.asList("hits", "hits"), "_source");
	}

	/**
	 * The nodes_list argument is a list of maps, as built by getNodesList, and is placed into the
	 * template as structured data.
	 */
	public JsonNode getNodesOverview(String clusterId, String minTime, String maxTime, String timeInterval, List<Map<String,String>> nodesList) throws PMTGenericException {
		
		String seconds = getSecondsFromTimeInterval(timeInterval);
		String query = QueryBuilder._getQuery("cluster-nodes-overview", 
				Arrays.asList("cluster_id", "min_time", "max_time", "time_interval", "nodes_list", "seconds"),
				Arrays.asList(clusterId, minTime, maxTime, timeInterval, nodesList, seconds));
		LOG.debug(query);
		// The filter string keeps aggregations while its minus-prefixed entry drops the per-node
		// "all" buckets from the time series.
		return makeQuery(getIndex(minTime, maxTime), 
				"request,non-request", query,
				"-aggregations.timeseries.buckets.nodes.buckets.all,aggregations");
	}
	
	public JsonNode getAllRestAppsOverview(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval, String slowRequestCount, List<Map<String,String>> restApplicationsList) {
		String query = QueryBuilder._getQuery("rest-monitoring-overview", 
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "slow_request_count", "applications_list"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, slowRequestCount, restApplicationsList));
		return makeQuery(getIndex(minTime, maxTime), "request", query,
				"-aggregations.timeseries.buckets.rest_applications.buckets.all,aggregations");
	}
	
	public JsonNode getRestAppDetails(String clusterId, String groupId, String instanceId, String applicationName, String minTime, String maxTime,
			String timeInterval, String slowRequestCount) {
		String query = QueryBuilder.getQuery("rest-monitoring-application-details", 
				Arrays.asList("cluster_id", "group_id", "instance_id", "application_name", "min_time", "max_time", "time_interval", "slow_request_count"),
				Arrays.asList(clusterId, groupId, instanceId, applicationName, minTime, maxTime, timeInterval, slowRequestCount));
		return makeQuery(getIndex(minTime, maxTime), "request", query,
				"aggregations");
	}
	
	/**
	 * Shapes each configured instance as a one-entry map under "name", the form the nodes_list and
	 * similar template parameters take.
	 */
	public List<Map<String, String>> getNodesList(String clusterId, String minTime, String maxTime) {
		String responseJson = _getRequest("misc_data", "cluster_config_data", clusterId);
		LOG.debug(responseJson);
		List<Instance> clusterNodes = JSONConverter.INSTANCE.toInstancesList(responseJson, Arrays.asList("_source", "instances"), null);
		List<Map<String, String>> nodes = new ArrayList<Map<String, String>>();
		for (Instance node : clusterNodes) {
			Map<String, String> m = new HashMap<String,String>();
			m.put("name", node.getInstanceId());
			nodes.add(m);
		}
		return nodes;
	}
	
	/**
	 * Reads the cluster document directly and takes the instances array under _source.
	 */
	public List<Instance> getClusterNodes(String clusterId) {
		String responseJson = 
				ElasticSearchClient.INSTANCE.get("misc_data", "cluster_config_data", clusterId);
		LOG.debug(responseJson);
		return JSONConverter.INSTANCE.toInstancesList(responseJson, 
				Arrays.asList("_source", "instances"), null);
	}
	
	public List<String> getClusterNodesId(String clusterId){
		List<Instance> nodes = getClusterNodes(clusterId);
		List<String> instanceList = new ArrayList<>();
		for(Instance inst:nodes) {
			instanceList.add(inst.getInstanceId());
		}
		return instanceList;
	}
	
	/**
	 * Returns null when the cluster document cannot be fetched. Otherwise it maps each configured
	 * instance id to its health for the time range, which is the input getClusterHealth averages.
	 */
	public Map<String, InstanceHealth> getNodesListWithHealth(String clusterId, String minTime, String maxTime) {
		String responseJson = _getRequest("misc_data", "cluster_config_data", clusterId);
		LOG.debug(responseJson);
		if(responseJson == null) return null;
		List<Instance> clusterNodes = JSONConverter.INSTANCE.toInstancesList(responseJson, Arrays.asList("_source", "instances"), null);
		Map<String, InstanceHealth> nodesVsHealth = new HashMap<String, InstanceHealth>();
		for (Instance node : clusterNodes) {
		nodesVsHealth.put(node.getInstanceId(), instanceDao.getInstanceHealth(node.getInstanceId(), minTime, maxTime));
		}
		return nodesVsHealth;
	}
	
	/**
	 * Sends one update_config ping to each configured node, passing the setting type and the
	 * cluster id as global_filter, so nodes can reload that kind of setting.
	 */
	public void updateClusterNodes(String clusterId, String settingType) throws PMTGenericException { 
		List<String> nodeList = getClusterNodesId(clusterId);
		for(String instanceId : nodeList)  {
			pingActiveCFNode(instanceId,"module=ping&event=update_config"
					+ "&setting_type=" + settingType + "&global_filter=" + clusterId);
		}
	}
	
	/**
	 * The cluster is loaded before its document is deleted so its instance list is still known for
	 * disabling monitoring afterwards. The follow-up cleanup runs only when the delete reports
	 * success. Otherwise the method throws, and nothing else is touched.
	 */
	public JsonNode removeCluster(String clusterId) throws PMTGenericException { 
		Cluster cluster = getCluster(clusterId);
		Boolean isClusterRemoved = deleteDocument("misc_data", 
				"cluster_config_data", clusterId);
		if(isClusterRemoved != null && isClusterRemoved) {
			removeConfigurations(clusterId);
			disableMonitoringOnClusterNodes(cluster);
			// Matches all of the cluster's request, non-request and connector data across every
			// request-data-* index.
			String query = QueryBuilder.getHardDeleteQuery(clusterId, null, null, null, null, null);
			deleteByQuery("request-data-*", "request,non-request,connector", query);
			deleteRelatives(clusterId, null, null);
			deleteThreadDumpHeapDumpHistory(clusterId, null, null);
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("ClusterDao.1"));
		}else
			throw new PMTGenericException(Messages.getString("ClusterDao.2"));
	}
	
	/**
	 * Each instance gets monitoring disabled and heartbeat tracking switched off; a null cluster
	 * is skipped.
	 */
	private void disableMonitoringOnClusterNodes(Cluster cluster) throws PMTGenericException {
		if(cluster == null)
			return;
		List<Instance> instances = cluster.getInstances();
		Iterator<Instance> it = instances.iterator();
		while(it.hasNext()) {
			Instance inst = it.next();
			disableNodeMonitoring(inst.getInstanceId());
			disableNodeTrackingInHeartBeat(inst.getInstanceId());
		}
	}
	
	/**
	 * Read-modify-write of the cluster document: the existing _source, or an empty object if
	 * nothing came back, gets health_config replaced and art_baseline set, then the whole source
	 * is indexed back under the same id. Any exception, including malformed healthConfig JSON,
	 * turns into a failure message rather than being thrown.
	 */
	public JsonNode updateCluster(String clusterId, long baseline, String healthConfig) throws PMTGenericException {
		try {
			JsonNode object = JSONConverter.INSTANCE.toJson(ElasticSearchClient.INSTANCE.get("misc_data", 
					"cluster_config_data", clusterId));
			JsonNode source = null;
			if(object != null) {
				source =  object.get("_source");
			} else {
				source =  JSONConverter.INSTANCE.toJson("{}");
			}
			JsonNode healthConfigObject = JSONConverter.INSTANCE.toJson(healthConfig);
			((ObjectNode)source).replace("health_config", healthConfigObject);
			((ObjectNode)source).put("art_baseline", baseline);
			ElasticSearchClient.INSTANCE.index(JSONConverter.INSTANCE.toJsonString(source), "misc_data", "cluster_config_data", clusterId);
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("ClusterDao.80"));
		} catch (Exception ex) {
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("ClusterDao.9"));
		}
	}
	
	/**
	 * Throws when the cluster is unknown. Otherwise it disables the node and hard-deletes that
	 * instance's request data and dump history within the cluster.
	 */
	public JsonNode removeInstanceFromCluster(String clusterId, String instanceId) throws PMTGenericException { 
		Cluster cluster = getCluster(clusterId);
		if(cluster == null) {
			throw new PMTGenericException(Messages.getString("ClusterDao.6"));
		}
		disableNodeMonitoring(instanceId);
		disableNodeTrackingInHeartBeat(instanceId);
		String query = QueryBuilder.getHardDeleteQuery(clusterId, null, instanceId, null, null, null);
		deleteByQuery("request-data-*", "request,connector,non-request", query);
		deleteThreadDumpHeapDumpHistory(clusterId, null, instanceId);
		
		return JSONConverter.INSTANCE.getNode("message", Messages.getString("ClusterDao.5"));
	}
	
	/**
	 * Overwrites cached entries by cluster id; entries for clusters no longer stored are not
	 * removed.
	 */
	public void refreshClusters() {
		List<Cluster> clusters = getAllClusters();
		if(clusters != null)  {
			for(Cluster cluster : clusters) {
				clusterIdVsCluster.put(cluster.getClusterId(), cluster);
			}
		}
	}
}
