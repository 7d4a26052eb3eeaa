/*
 * Serves the /topology REST endpoints, which turn DAO data on clusters, groups, standalone
 * instances and sites into lists of JSON nodes in a fixed order. getTopologyOverview loads each
 * section only when its query flag is "true". getTopology builds fuller views through getClusters,
 * getStandaloneInstances, getSiteView and getGroups, which share the per-host grouping, health and
 * overhead helpers. Three instance fields carry results between methods within one call:
 * clusterHealth and groupHealth hold the health average of the cluster or group just grouped by
 * host, and siteData holds the raw site JSON most recently fetched. So each caller must read them
 * right after the call that sets them.
 */
package com.adobe.pms.service.topology;

import com.adobe.pms.bean.Cluster;
import com.adobe.pms.bean.Group;
import com.adobe.pms.bean.Instance;
import com.adobe.pms.bean.InstanceHealth;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.StaticListItem;
import com.adobe.pms.bean.TopologyCluster;
import com.adobe.pms.bean.TopologyGroup;
import com.adobe.pms.bean.TopologyInstance;
import com.adobe.pms.bean.TopologySite;
import com.adobe.pms.dao.ApplicationDao;
import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.ConnectorDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.DatabaseDao;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.ServiceConstants;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/topology")
@Api(value = "topology", description = "service for topology")
public class TopologyServiceImpl implements TopologyService {

	/**
	 * Each DAO is fetched by name when the service object is built and cast to its interface; a
	 * name mapped to another type fails with ClassCastException at construction.
	 */
	InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");
	ClusterDao clusterDao = (ClusterDao) DaoFactory.getDao("cluster");
	ConnectorDao connectorDao = (ConnectorDao) DaoFactory.getDao("connector");
	ApplicationDao applicationDao = (ApplicationDao) DaoFactory.getDao("application");
	DatabaseDao dbDao = (DatabaseDao) DaoFactory.getDao("database");
	GroupDao groupDao = (GroupDao) DaoFactory.getDao("group");
	/**
	 * Average health of the cluster most recently passed to getClusterInstancesListPerHost; it is
	 * reset and recomputed there, so callers read it immediately afterwards.
	 */
	double clusterHealth = 0;
	/**
	 * Same as clusterHealth, but written by getGroupInstancesListPerHost for the last group
	 * processed.
	 */
	double groupHealth = 0;
	/**
	 * Raw site aggregation JSON from the last _getSites call in getSitesData or
	 * getStandaloneInstances; deserializeAndSetOverhead reads the connector response time from it,
	 * so it must be set for the same entity first.
	 */
	String siteData = null;
	final static Logger LOG = LogManager.getLogger(TopologyServiceImpl.class);

	/**
	 * Provides all the clusters and standalone instances
	 * 
	 * @param cluster
	 *            parameter to show cluster
	 * @param instance
	 *            parameter to show instance
	 */
	@Override
	@GET
	@Path("/overview")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "getTopology", notes = "get list of clusters and standalone nodes")
	public List<JsonNode> getTopologyOverview(@QueryParam(value = "min_time") String minTime,
			@QueryParam(value = "cluster") String cluster, @QueryParam(value = "cluster_id") String clusterId,
			@QueryParam(value = "instance") String instance, @QueryParam(value = "instance_id") String instanceId,
			@QueryParam(value = "group") String group, @QueryParam(value = "group_id") String groupId,
			@QueryParam(value = "site") String site, @QueryParam(value = "app") String app,
			@QueryParam(value = "db") String db) throws PMTGenericException {
		// Used only for the elapsed-time debug log at the end.
		long startTime = System.currentTimeMillis();
		// get all clusters list
		List<Cluster> allClustersList = new ArrayList<Cluster>();

		// get all groups list
		List<Group> allGroupsList = new ArrayList<Group>();

		// Every section starts as an empty list, so a section whose flag is off still takes its
		// fixed slot in the response as an empty JSON array.
		List<InstanceHeartbeat> standaloneNodesList = new ArrayList<InstanceHeartbeat>();
		List<Map<String, String>> allSitesList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> allAppsList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> allDatasourcesList = new ArrayList<Map<String, String>>();
		// Flags match only the exact, case-sensitive string "true"; null, "TRUE" or "1" leave the
		// section empty.
		if ("true".equals(cluster)) {
			// With no id every cluster is loaded; with an id the result is a one-element
			// fixed-size list, or stays empty when the id is unknown.
			if (clusterId == null)
				allClustersList = clusterDao.getAllClusters();
			else {
				Cluster oneCluster = clusterDao.getCluster(clusterId);
				if (oneCluster != null)
					allClustersList = Arrays.asList(oneCluster);
			}
			// Each cluster gets its monitoring and tag-metric flags, and each member instance gets
			// its health over a fixed last-five-minutes window; min_time plays no part here.
			for (Cluster c : allClustersList) {
				c.setMonitoringEnabled(clusterDao.isMonitoringEnabled(c.getClusterId()));
				c.setTagMetricsEnabled(clusterDao.isTagMetricsEnabled(c.getClusterId()));
				// A cluster without an instance list has no health to fill in.
				if (c.getInstances() == null)
					continue;
				for (Instance i : c.getInstances()) {
					i.setInstanceHealth(instanceDao.getInstanceHealth(i.getInstanceId(), "now-5m", "now"));
				}
			}
		}
		// Same load-by-id-or-all pattern as clusters, applied to groups through groupDao.
		if ("true".equals(group)) {
			if (groupId == null)
				allGroupsList = groupDao.getAllGroups();
			else {
				Group oneGroup = groupDao.getGroup(groupId);
				if (oneGroup != null)
					allGroupsList = Arrays.asList(oneGroup);
			}
			for (Group g : allGroupsList) {
				g.setMonitoringEnabled(groupDao.isMonitoringEnabled(g.getGroupId()));
				g.setTagMetricsEnabled(groupDao.isTagMetricsEnabled(g.getGroupId()));
				if (g.getInstances() == null)
					continue;
				for (Instance i : g.getInstances()) {
					i.setInstanceHealth(instanceDao.getInstanceHealth(i.getInstanceId(), "now-5m", "now"));
				}
			}
		}

		// get all standalone instances list
		if ("true".equals(instance)) {
			// With an id, the instance is looked up directly, so it comes back even if it is not
			// standalone.
			if (instanceId == null)
				standaloneNodesList = instanceDao.getAllStandaloneInstances();
			else {
				InstanceHeartbeat oneInstance = instanceDao.getInstance(instanceId);
				if (oneInstance != null)
					standaloneNodesList = Arrays.asList(oneInstance);
			}
			// Standalone instances get only the two flags here, with no health lookup.
			for (InstanceHeartbeat i : standaloneNodesList) {
				i.setMonitoringEnabled(instanceDao.isMonitoringEnabled(i.getInstanceId()));
				i.setTagMetricsEnabled(instanceDao.isTagMetricsEnabled(i.getInstanceId()));
			}
		}
		// Site, app and datasource lists are filtered by whichever of the three ids were given,
		// whether or not the matching cluster, group or instance flag is set.
		if ("true".equals(site)) {
			allSitesList = connectorDao.getSitesList(clusterId, groupId, instanceId);
		}
		if ("true".equals(app)) {
			allAppsList = applicationDao.getApplicationsList(clusterId, groupId, instanceId);
		}
		if ("true".equals(db)) {
			allDatasourcesList = dbDao.getDatasourcesList(clusterId, groupId, instanceId, null, null);
		}
		// Slots are, in order: clusters, standalone instances, groups, sites, apps, datasources,
		// time zone, PMS config. Clients depend on these positions, and groups follow standalone
		// instances here. Each object is serialized to a string and parsed back into a JsonNode.
		List<JsonNode> response = new ArrayList<JsonNode>();
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(allClustersList)));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(standaloneNodesList)));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(allGroupsList)));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(allSitesList)));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(allAppsList)));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(allDatasourcesList)));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(getPMTTimeZone())));
		response.add(JSONConverter.INSTANCE
				.toJson(JSONConverter.INSTANCE.toJsonString(ServiceFactory.getConfigService().getPMSConfig())));
		LOG.debug("TIME TAKEN : /topology/overview ");
		LOG.debug(System.currentTimeMillis() - startTime);
		return response;
	}

	/**
	 * Describes the JVM default time zone as three one-field nodes. getRawOffset is in
	 * milliseconds and ignores daylight saving, so a UTC+05:30 zone gives 19800000.
	 */
	public List<JsonNode> getPMTTimeZone() {
		List<JsonNode> pmtTimeZone = new ArrayList<JsonNode>();
		pmtTimeZone.add(JSONConverter.INSTANCE.getNode("time_zone_display_name", TimeZone.getDefault().getDisplayName()));
		pmtTimeZone.add(JSONConverter.INSTANCE.getNode("time_zone_id", TimeZone.getDefault().getID()));
		pmtTimeZone.add(JSONConverter.INSTANCE.getNode("time_zone_offset", TimeZone.getDefault().getRawOffset()));
		return pmtTimeZone;
	}

	/**
	 * Provides the entire topology details
	 */
	@Override
	@GET
	@Path("/data")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "getTopology", notes = "get entire topology")
	public List<JsonNode> getTopology(@QueryParam(value = "min_time") String minTime) throws PMTGenericException {
		long startTime = System.currentTimeMillis();
		// min_time is required; a null value throws before any DAO query runs.
		if (minTime == null)
			throw new PMTGenericException(Messages.getString("TopologyServiceImpl.1"));
		// The order here is clusters, standalone instances, site view, groups, which differs from
		// the order of /overview.
		List<JsonNode> response = new ArrayList<JsonNode>();
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(getClusters(minTime))));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(getStandaloneInstances(minTime))));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(getSiteView(minTime))));
		response.add(JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(getGroups(minTime))));
		LOG.debug("TIME TAKEN : /topology/data ");
		LOG.debug(System.currentTimeMillis() - startTime);
		return response;
	}

	/**
	 * Give list of instances in a cluster
	 */
	private List<TopologyCluster> getClusters(String minTime) {
		long startTime = System.currentTimeMillis();
		List<TopologyCluster> topologyClustersList = new ArrayList<TopologyCluster>();
		List<Cluster> allClustersList = clusterDao.getAllClusters();
		TopologyCluster topologyCluster;
		// An empty cluster list yields an empty result.
		if (allClustersList.size() > 0) {
			for (Cluster cluster : allClustersList) {
				LOG.debug(Messages.getString("TopologyServiceImpl.2") + cluster.getClusterId());
				topologyCluster = new TopologyCluster();
				topologyCluster.setName(cluster.getName());
				topologyCluster.setClusterId(cluster.getClusterId());
				// The order matters: this call sets clusterHealth, which the next line reads, and
				// getSitesData sets the siteData field that deserializeAndSetOverhead reads below.
				topologyCluster.setInstancesListPerHost(getClusterInstancesListPerHost(cluster, minTime));
				topologyCluster.setClusterHealth(clusterHealth);
				topologyCluster = (TopologyCluster) getSitesData(cluster.getClusterId(), null, null, topologyCluster,
						minTime);
				// One request-stats JSON per cluster feeds the overhead values, DB stats and
				// external-service stats.
				String json = clusterDao.getRequestStats(cluster.getClusterId(), null, null, minTime);
				deserializeAndSetOverhead(topologyCluster, null, null, json);
				topologyCluster.setDbStats(
						JSONConverter.INSTANCE.getJsonNode(json, Arrays.asList("aggregations", "db_stats")));
				topologyCluster.setExternalServicesStats(JSONConverter.INSTANCE.getJsonNode(json,
						Arrays.asList("aggregations", "external_services_stats")));
				topologyClustersList.add(topologyCluster);
				// Logged inside the loop, so each entry shows the time elapsed since the method
				// started, not the time spent on that cluster.
				LOG.debug("TIME TAKEN : getClusters() ");
				LOG.debug(System.currentTimeMillis() - startTime);
			}
		}
		return topologyClustersList;
	}

	/**
	 * Reads the site response time from the siteData field and the server figures from the
	 * request-stats json, then passes them to setOverHead together with the DB and
	 * external-service overheads. Exactly one of cluster, group or instance is expected to be
	 * non-null.
	 */
	private void deserializeAndSetOverhead(TopologyCluster cluster, TopologyGroup group, TopologyInstance instance,
			String json) {
		Double siteTime = null;
		Double serverTime = null;
		Double serverOverhead = null;
		Double dbOverhead = null;
		Double extOverhead = null;
		siteTime = JSONConverter.INSTANCE
				.getOneNode(JSONConverter.INSTANCE.getJsonNode(siteData,
						Arrays.asList("aggregations", "connector", "connector_average_response_time", "value")),
						Double.class);
		serverTime = JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE
				.getJsonNode(json, Arrays.asList("aggregations", "average_response_time", "value")), Double.class);
		serverOverhead = JSONConverter.INSTANCE.getOneNode(
				JSONConverter.INSTANCE.getJsonNode(json, Arrays.asList("aggregations", "server_overhead", "value")),
				Double.class);
		dbOverhead = JSONConverter.INSTANCE.getOneNode(
				JSONConverter.INSTANCE.getJsonNode(json, Arrays.asList("aggregations", "db_overhead", "value")),
				Double.class);
		extOverhead = JSONConverter.INSTANCE
				.getOneNode(JSONConverter.INSTANCE.getJsonNode(json,
						Arrays.asList("aggregations", "external_service_overhead", "value")), Double.class);
		setOverHead(cluster, group, instance, siteTime, serverTime, serverOverhead, dbOverhead, extOverhead);
	}

	/**
	 * A missing server overhead becomes 0. Site overhead is the site time minus the server time,
	 * never below 0; with no server time it is the whole site time, and with no site time it is 0.
	 * For example, site 120 and server 90 give 30, while site 80 and server 90 give 0.
	 */
	private void setOverHead(TopologyCluster cluster, TopologyGroup group, TopologyInstance instance, Double siteTime,
			Double serverTime, Double serverOverhead, Double dbOverhead, Double extOverhead) {
		double siteOverhead = 0;
		if (serverOverhead == null)
			serverOverhead = 0D;
		if (siteTime != null) {
			siteOverhead = siteTime;
			if (serverTime != null)
				siteOverhead = Math.max(0, siteOverhead - serverTime);
		}
		// Only the first non-null target, in the order cluster, group, instance, receives the
		// values.
		if (cluster != null) {
			cluster.setServerOverhead(serverOverhead);
			cluster.setSiteOverhead(siteOverhead);
		} else if (group != null) {
			group.setServerOverhead(serverOverhead);
			group.setSiteOverhead(siteOverhead);
		} else if (instance != null) {
			instance.setServerOverhead(serverOverhead);
			instance.setSiteOverhead(siteOverhead);
		}
	}

	/**
	 * Provide list of instances in groups
	 */
	private List<TopologyGroup> getGroups(String minTime) {
		long startTime = System.currentTimeMillis();
		List<TopologyGroup> topologyGroups = new ArrayList<TopologyGroup>();
		List<Group> allGroupsList = groupDao.getAllGroups();
		TopologyGroup topologyGroup;
		if (allGroupsList.size() > 0) {
			for (Group group : allGroupsList) {
				LOG.debug(Messages.getString("TopologyServiceImpl.2") + group.getGroupId());
				topologyGroup = new TopologyGroup();
				topologyGroup.setName(group.getName());
				topologyGroup.setGroupId(group.getGroupId());
				// As in getClusters, this call sets groupHealth, which is read on the next line,
				// and getSitesData must run before deserializeAndSetOverhead.
				topologyGroup.setInstancesListPerHost(getGroupInstancesListPerHost(group, minTime));
				topologyGroup.setGroupHealth(groupHealth);
				// A non-null group id sends getSitesData down its groupDao branch and returns this
				// same TopologyGroup.
				topologyGroup = (TopologyGroup) getSitesData(null, group.getGroupId(), null, topologyGroup, minTime);
				String json = groupDao.getRequestStats(null, group.getGroupId(), null, minTime);
				deserializeAndSetOverhead(null, topologyGroup, null, json);
				topologyGroup.setDbStats(
						JSONConverter.INSTANCE.getJsonNode(json, Arrays.asList("aggregations", "db_stats")));
				topologyGroup.setExternalServicesStats(JSONConverter.INSTANCE.getJsonNode(json,
						Arrays.asList("aggregations", "external_services_stats")));
				topologyGroups.add(topologyGroup);
				LOG.debug("TIME TAKEN : getGroups() ");
				LOG.debug(System.currentTimeMillis() - startTime);
			}
		}
		return topologyGroups;
	}

	/**
	 * Give list of standalone instances
	 */
	private List<TopologyInstance> getStandaloneInstances(String minTime) {
		long startTime = System.currentTimeMillis();
		List<TopologyInstance> topologyInstancesList = new ArrayList<TopologyInstance>();
		// get all standalone instances list
		TopologyInstance instance;
		List<InstanceHeartbeat> standaloneNodesList = instanceDao.getAllStandaloneInstances();
		// One reference time for the whole loop, so every instance is judged against the same
		// moment.
		long currentTime = System.currentTimeMillis();
		if (standaloneNodesList.size() > 0) {
			for (InstanceHeartbeat instanceHeartbeat : standaloneNodesList) {
				LOG.debug(Messages.getString("TopologyServiceImpl.3") + instanceHeartbeat.getInstanceId());
				instance = new TopologyInstance(null);
				instance.setInstanceId(instanceHeartbeat.getInstanceId());
				// An instance is inactive when its last heartbeat is more than
				// ACTIVE_INSTANCE_CHECK_DURATION older than the reference time, in the units of
				// System.currentTimeMillis. A heartbeat exactly that old still counts as active
				// because the comparison is strict.
				if (currentTime - ServiceConstants.ACTIVE_INSTANCE_CHECK_DURATION > instanceHeartbeat.getTimeStamp()) {
					instance.setActive(false);
				} else {
					instance.setActive(true);
				}
				// Writes the shared field rather than a local, because deserializeAndSetOverhead
				// below reads this instance's site time from it.
				siteData = instanceDao
						._getSites(null, null, instanceHeartbeat.getInstanceId(), null, "false");
				JsonNode sites = JSONConverter.INSTANCE
						.getOneNode(JSONConverter.INSTANCE.getJsonNode(siteData, Arrays.asList("aggregations", "sites",
								"buckets")), JsonNode.class);
				String json = instanceDao.getRequestStats(null, null, instanceHeartbeat.getInstanceId(), minTime);
				deserializeAndSetOverhead(null, null, instance, json);
				instance.setDbStats(JSONConverter.INSTANCE.getJsonNode(json, Arrays.asList("aggregations", "db_stats")));
				instance.setExternalServicesStats(JSONConverter.INSTANCE.getJsonNode(json,
						Arrays.asList("aggregations", "external_services_stats")));
				instance.setSites(sites);
				instance.setName(instanceHeartbeat.getName());
				instance.setType("node");
				// Health covers the requested min_time up to now, unlike the fixed five-minute
				// window in /overview.
				instance.setInstanceHealth(
						instanceDao.getInstanceHealth(instanceHeartbeat.getInstanceId(), minTime, "now"));
				topologyInstancesList.add(instance);
			}
			LOG.debug("TIME TAKEN : getStandaloneInstances() ");
			LOG.debug(System.currentTimeMillis() - startTime);
		}
		return topologyInstancesList;
	}

	/**
	 * Returns the site wise overview of all the monitored components
	 */
	private List<TopologySite> getSiteView(String minTime) {
		long startTime = System.currentTimeMillis();
		TopologySite tSite = null;
		List<TopologySite> allSites = new ArrayList<TopologySite>();
		LOG.debug(Messages.getString("TopologyServiceImpl.5"));
		// readAllSites runs before getSitesList on the same DAO, and each listed site is then
		// expanded into its own view.
		connectorDao.readAllSites();
		List<StaticListItem> sites = connectorDao.getSitesList();
		if (sites != null && sites.size() > 0) {
			for (StaticListItem site : sites) {
				LOG.debug(Messages.getString("TopologyServiceImpl.6") + site.getSite_name());
				// The view is fetched by site name plus the owning cluster, group and instance ids
				// from the static list item.
				tSite = connectorDao.getSiteView(site.getSite_name(), site.getCluster_id(), site.getGroup_id(),
						site.getInstance_id());
				tSite.setSiteType(site.getSite_type());
				// Groups are filled before clusters. Each step overwrites the shared health field
				// it uses, and the value is copied onto the object before the next entity is
				// processed.
				prepareInstancesForGroups(minTime, tSite);
				prepareInstancesForClusters(minTime, tSite);
				prepareStandaloneInstances(minTime, tSite);
				allSites.add(tSite);
			}
		}
		LOG.debug("TIME TAKEN : getSiteView() ");
		LOG.debug(System.currentTimeMillis() - startTime);
		return allSites;
	}

	/**
	 * Prepares the instances data for groups
	 */
	private void prepareInstancesForGroups(String minTime, TopologySite tSite) {
		// A site group whose id no longer resolves keeps whatever the site view gave it, with no
		// name, hosts or health added.
		List<TopologyGroup> siteGroups = tSite.getGroups();
		if (siteGroups != null) {

			for (TopologyGroup group : siteGroups) {
				Group g = groupDao.getGroup(group.getGroupId());
				if (g != null) {
					group.setName(g.getName());
					group.setInstancesListPerHost(getGroupInstancesListPerHost(g, minTime));
					group.setGroupHealth(groupHealth);
				}
			}
		}
	}

	/**
	 * Prepares the instances data for clusters
	 */
	private void prepareInstancesForClusters(String minTime, TopologySite tSite) {
		List<TopologyCluster> siteClusters = tSite.getClusters();
		if (siteClusters != null) {

			for (TopologyCluster cluster : siteClusters) {
				// As with groups, an unknown cluster id leaves that site cluster as the site view
				// returned it.
				Cluster c = clusterDao.getCluster(cluster.getClusterId());
				if (c != null) {
					cluster.setName(c.getName());
					cluster.setInstancesListPerHost(getClusterInstancesListPerHost(c, minTime));
					cluster.setClusterHealth(clusterHealth);
				}
			}
		}
	}

	/**
	 * Prepares the instances data for instances
	 */
	private void prepareStandaloneInstances(String minTime, TopologySite tSite) {
		// Standalone instances of a site only get health refreshed over the min_time window.
		List<TopologyInstance> instances = tSite.getStandaloneInstances();
		if (instances != null) {

			for (TopologyInstance instance : instances) {
				instance.setInstanceHealth(instanceDao.getInstanceHealth(instance.getInstanceId(), minTime, "now"));
			}
		}
	}

	/**
	 * Groups a cluster's instances by host and sets clusterHealth to their average health.
	 * Instances without a health value still count in the divisor: healths 80, 60 and none give
	 * 140 / 3 ≈ 46.67. If every instance lacks health, or the list is empty, the result is 0,
	 * which also avoids dividing by zero. With a null instance list the map is empty and
	 * clusterHealth stays 0.
	 */
	private Map<String, List<TopologyInstance>> getClusterInstancesListPerHost(Cluster cluster, String timeRange) {
		clusterHealth = 0;
		Map<String, List<TopologyInstance>> instancesListPerHost = new HashMap<String, List<TopologyInstance>>();
		List<Instance> allInstancesForCluster = cluster.getInstances();
		LOG.debug(Messages.getString("TopologyServiceImpl.4") + allInstancesForCluster);
		List<TopologyInstance> topologyInstances;
		// Active ids are fetched once per cluster and shared by every getInstanceData call below.
		List<String> activeInstances = clusterDao.getActiveInstances(cluster.getClusterId());
		int inactiveInstances = 0;
		InstanceHealth health;
		if (allInstancesForCluster != null) {
			for (Instance instance : allInstancesForCluster) {
				// Instances on the same host collect into one list; the put after add re-stores
				// that same list under the host key.
				topologyInstances = instancesListPerHost.get(instance.getHost());
				if (topologyInstances == null) {
					topologyInstances = new ArrayList<TopologyInstance>();
				}
				// The health is also stored on the Instance bean itself, so the cluster's instance
				// objects carry it afterwards.
				health = instanceDao.getInstanceHealth(instance.getInstanceId(), timeRange, "now");
				instance.setInstanceHealth(health);
				if (health.getHealth() == null) {
					inactiveInstances++;
				} else {
					clusterHealth += instance.getInstanceHealth().getHealth();
				}
				topologyInstances.add(getInstanceData(cluster, instance, timeRange, activeInstances));
				instancesListPerHost.put(instance.getHost(), topologyInstances);
			}
			if (inactiveInstances == allInstancesForCluster.size())
				clusterHealth = 0;
			else
				clusterHealth /= allInstancesForCluster.size();
		}
		return instancesListPerHost;
	}

	/**
	 * Same grouping and averaging as getClusterInstancesListPerHost, but it writes groupHealth and
	 * asks groupDao for the active ids.
	 */
	private Map<String, List<TopologyInstance>> getGroupInstancesListPerHost(Group group, String minTime) {
		groupHealth = 0;
		Map<String, List<TopologyInstance>> instancesListPerHost = new HashMap<String, List<TopologyInstance>>();
		List<Instance> instances = group.getInstances();
		LOG.debug(Messages.getString("TopologyServiceImpl.4") + instances);
		List<TopologyInstance> topologyInstances;
		List<String> activeInstances = groupDao.getActiveInstances(group.getGroupId());
		int inactiveInstances = 0;
		InstanceHealth health;
		if (instances != null) {
			for (Instance instance : instances) {
				topologyInstances = instancesListPerHost.get(instance.getHost());
				if (topologyInstances == null) {
					topologyInstances = new ArrayList<TopologyInstance>();
				}
				health = instanceDao.getInstanceHealth(instance.getInstanceId(), minTime, "now");
				instance.setInstanceHealth(health);
				if (health.getHealth() == null) {
					inactiveInstances++;
				} else {
					groupHealth += instance.getInstanceHealth().getHealth();
				}
				topologyInstances.add(getInstanceData(group, instance, minTime, activeInstances));
				instancesListPerHost.put(instance.getHost(), topologyInstances);
			}
			if (inactiveInstances == instances.size())
				groupHealth = 0;
			else
				groupHealth /= instances.size();
		}
		return instancesListPerHost;
	}

	/**
	 * A Cluster supplies the cluster id; any other object is cast to Group and supplies the group
	 * id. So exactly one id is set when the request data is looked up.
	 */
	private TopologyInstance getInstanceData(Object clusterOrGroup, Instance instance, String timeRange,
			List<String> activeInstances) {
		String clusterId = null;
		String groupId = null;
		if (clusterOrGroup instanceof Cluster) {
			clusterId = ((Cluster) clusterOrGroup).getClusterId();
		} else {
			groupId = ((Group) clusterOrGroup).getGroupId();
		}

		TopologyInstance topologyInstance = new TopologyInstance(instance);
		// Active means the instance id appears in the owner's active list, with no heartbeat
		// check.
		if (activeInstances.contains(instance.getInstanceId())) {
			topologyInstance.setActive(true);
		} else {
			topologyInstance.setActive(false);
		}
		topologyInstance.setRequestData(
				instanceDao.getARTThroughput(clusterId, groupId, instance.getInstanceId(), timeRange));
		return topologyInstance;
	}

	/**
	 * The branch is chosen by groupId, not by the object's type. Callers pass a group id only
	 * together with a TopologyGroup; a null group id with a TopologyGroup would leave
	 * topologyCluster null. The same object is returned, and callers cast it back.
	 */
	private Object getSitesData(String clusterId, String groupId, String instanceId, Object topologyClusterOrGroup,
			String timeRange) {
		TopologyCluster topologyCluster = null;
		TopologyGroup topologyGroup = null;
		if (topologyClusterOrGroup instanceof TopologyGroup) {
			topologyGroup = (TopologyGroup) topologyClusterOrGroup;
		} else {
			topologyCluster = (TopologyCluster) topologyClusterOrGroup;
		}
		// The local shadows the field; both are assigned so the overhead step that follows sees
		// this entity's site data.
		String siteData = null;
		if (groupId != null) {
			siteData = groupDao._getSites(clusterId, groupId, instanceId, null, null);
			this.siteData = siteData;
			topologyGroup.setType("group");
			topologyGroup.setSites(
					JSONConverter.INSTANCE.getJsonNode(siteData, Arrays.asList("aggregations", "sites", "buckets")));
			return topologyGroup;
		} else {
			// The cluster branch uses clusterDao and passes "true" as the last argument, where the
			// group branch passes null.
			siteData = clusterDao._getSites(clusterId, groupId, instanceId, null, "true");
			this.siteData = siteData;
			topologyCluster.setType("cluster");
			topologyCluster.setSites(JSONConverter.INSTANCE.getJsonNode(siteData,
					Arrays.asList("aggregations", "sites", "buckets")));
			return topologyCluster;
		}
	}
}
