/*
 * Data access singleton for groups of monitored server instances. It reads and writes group
 * documents in misc_data/group_config_data, and builds named query templates through QueryBuilder
 * that run against request indices chosen by time range. Read paths fetch raw JSON through
 * inherited helpers and hand it to JSONConverter with a path into the response. Write paths change
 * the stored group document first. Only when that succeeds do they ping each affected instance,
 * rewrite its heartbeat group_id and group_name fields and, where members leave, delete their
 * stored data. updateGroup and refreshGroups also write into the inherited groupIdVsGroup map.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.Bucket;
import com.adobe.pms.bean.Group;
import com.adobe.pms.bean.Instance;
import com.adobe.pms.bean.InstanceHealth;
import com.adobe.pms.es.client.ClientConstants;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupDao extends AbstractDao {

	/**
	 * Obtained from DaoFactory when the singleton is built; used here only to look up each
	 * member's health in getNodesListWithHealth.
	 */
	private InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");
	private static GroupDao instance = null;

	private GroupDao() {
	}

	/**
	 * Lazily creates the single instance on the first call; every later call returns that same
	 * object.
	 */
	public static GroupDao getInstance() {
		if (instance == null) {
			instance = new GroupDao();
		}
		return instance;
	}

	static final Logger LOG = LogManager.getLogger(GroupDao.class);

	/**
	 * Fetches up to 10000 group documents in one search and converts each hit's _source into a
	 * Group; getAllGroups sends the same request.
	 */
	public List<Group> getGroupList() {
		return JSONConverter.INSTANCE.toGroupsList(
				ElasticSearchClient.INSTANCE.get("misc_data", "group_config_data", "_search?size=10000"),
				Arrays.asList("hits", "hits"), "_source");
	}

	public JsonNode getGroupDetails(String id) {

		return getRequest("misc_data", "group_config_data", id);
	}

	/**
	 * The threshold is now minus ACTIVE_INSTANCE_CHECK_DURATION in epoch milliseconds, and active
	 * is passed as true; the raw heartbeat search response is returned unparsed.
	 */
	private String getActiveNodes(String groupId) {
		List<String> activeParamNames = Arrays.asList("group_id", "threshold_time", "active");
		// nodes with a heartbeat in the last two minutes count as active
		List<String> activeParamValues = Arrays.asList(groupId, Long.toString(new Date().getTime() - DaoConstants.ACTIVE_INSTANCE_CHECK_DURATION),
				"true");
		String activeNodesQuery = QueryBuilder.getQuery("active-inactive-nodes", activeParamNames,
				activeParamValues);
		return _makeQuery("misc_data", "instance-heartbeat", activeNodesQuery, null);
	}

	/**
	 * Counts the records under the response's hits node, so the result is the number of member
	 * heartbeats newer than the threshold.
	 */
	public int getActiveNodesCount(String groupId) {

		List<Object> activeNodesPath = new ArrayList<Object>();
		activeNodesPath.add("hits");
		return JSONConverter.INSTANCE.getNumberOfRecords(getActiveNodes(groupId), activeNodesPath);
	}

	/**
	 * Counts configured members rather than live ones; returns 0 when the group or its instance
	 * list is absent.
	 */
	public int getAllNodesCount(String groupId) {

		Group group = getGroup(groupId);
		if (group != null && group.getInstances() != null)
			return group.getInstances().size();
		return 0;
	}

	public JsonNode getAllTimeSeries(String groupId, String instanceId, String minTime, String maxTime,
			String timeInterval) {

		List<String> parameterNames = Arrays.asList("group_id", "instance_id", "min_time", "max_time",
				"time_interval");
		List<String> parameterValues = Arrays.asList(groupId, instanceId, minTime, maxTime, timeInterval);
		String query = QueryBuilder.getQuery("home-page-time-series", parameterNames, parameterValues);
		// The index is derived from the time range by getIndex; both request and connector types
		// are searched, and only the timeseries and baseline aggregations are asked for.
		return makeQuery(getIndex(minTime, maxTime), "request,connector", query,
				"aggregations.timeseries,aggregations.baseline");
	}

	public JsonNode getOverviewTimeSeries(String groupId, String minTime, String maxTime, String timeInterval)
			throws PMTGenericException {

		// The interval is converted into a seconds value for the template; this can throw
		// PMTGenericException before any search runs.
		String seconds = getSecondsFromTimeInterval(timeInterval);
		List<String> parameterNames = Arrays.asList("group_id", "min_time", "max_time", "time_interval", "seconds",
				"user_baseline");
		// The values are Objects so that the group-level baseline from getBaseLine goes into the
		// template as is; _getQuery is the variant that takes these mixed values.
		List<Object> parameterValues = Arrays.asList(groupId, minTime, maxTime, timeInterval, seconds,
				getBaseLine(null, groupId, null));
		String query = QueryBuilder._getQuery("cluster-overview-timeseries", parameterNames, parameterValues);
		return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
	}

	public JsonNode getTopSlowRequests(String groupId, String minTime, String maxTime, String slowRequestCount) {

		List<String> parameterNames = Arrays.asList("group_id", "min_time", "max_time", "slow_request_count");
		List<String> parameterValues = Arrays.asList(groupId, minTime, maxTime, slowRequestCount);
		String query = QueryBuilder.getQuery("cluster-top-slow-requests", parameterNames, parameterValues);
		return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
	}

	public String getSitesString(String groupId, String instanceId, String siteId, String loadBalanced) {

		List<String> parameterNames = Arrays.asList("group_id", "instance_id", "site_id", "min_time",
				"load_balanced");
		// min_time is fixed at now-30d, so site, group and standalone-instance aggregations cover
		// the last 30 days; null group, instance or site ids are passed through to the template.
		List<String> parameterValues = Arrays.asList(groupId, instanceId, siteId, "now-30d", loadBalanced);
		String query = QueryBuilder.getQuery("topology-sites-info", parameterNames, parameterValues);
		return _makeQuery("request-data-*", "connector", query, "aggregations");
	}

	/**
	 * The sites response holds several aggregations. This method and the two that follow each read
	 * a different bucket path from it: sites, groups or standalone_instances.
	 */
	public List<Bucket> getSitesList(String loadBalanced) {

		return JSONConverter.INSTANCE.toBucketsList(getSitesString(null, null, null, loadBalanced),
				Arrays.asList("aggregations", "sites", "buckets"));
	}

	public List<Bucket> getGroupList(String siteId) {
		return JSONConverter.INSTANCE.toBucketsList(getSitesString(null, null, siteId, "false"),
				Arrays.asList("aggregations", "groups", "buckets"));
	}

	/**
	 * Averages health over every node in the map, so a node with null health adds nothing to the
	 * sum but still counts in the divisor. Example: a=0.8, b=null, c=0.6 gives (0.8+0.6)/3 ≈
	 * 0.467. The result is 0 when every node is null, or when the map is null or empty.
	 */
	public Double getGroupHealth(Map<String, InstanceHealth> nodesHealth) {
		double groupHealth = 0d;
		if (nodesHealth != null && nodesHealth.size() > 0) {
			int inactiveNodes = 0;
			Iterator<String> it = nodesHealth.keySet().iterator();
			while (it.hasNext()) {
				String instanceId = it.next();
				Double nodeHealth = nodesHealth.get(instanceId).getHealth();
				if (nodeHealth == null)
					inactiveNodes = inactiveNodes + 1;
				else
					groupHealth += nodesHealth.get(instanceId).getHealth();
			}

			// check if all nodes are inactive
			if (nodesHealth.size() == inactiveNodes)
				return 0d;
			return groupHealth / nodesHealth.size();
		}
		return groupHealth;
	}

	public List<Bucket> getInstanceList(String siteId) {
		return JSONConverter.INSTANCE.toBucketsList(getSitesString(null, null, siteId, "false"),
				Arrays.asList("aggregations", "standalone_instances", "buckets"));
	}

	@Override
	public Group getGroup(String groupId) {
		return super.getGroup(groupId);
	}

	/**
	 * Runs the same heartbeat query as getActiveNodes but without the active parameter, then
	 * collects the instance id of each returned heartbeat; a null conversion result yields an
	 * empty list.
	 */
	public List<String> getActiveInstances(String groupId) {
		List<String> activeInstances = new ArrayList<String>();
		String query = QueryBuilder.getQuery("active-inactive-nodes", Arrays.asList("group_id", "threshold_time"),
				Arrays.asList(groupId, Long.toString(new Date().getTime() - DaoConstants.ACTIVE_INSTANCE_CHECK_DURATION)));

		String activeNodesInGroup = _makeQuery("misc_data", "instance-heartbeat", query, null);
		List<Instance> activeInstancesForGroup = JSONConverter.INSTANCE.toInstancesList(activeNodesInGroup,
				Arrays.asList("hits", "hits"), "_source");
		LOG.debug("Active instances " + activeInstancesForGroup);
		if (activeInstancesForGroup != null) {

			for (Instance i : activeInstancesForGroup) {
				activeInstances.add(i.getInstanceId());
			}
		}

		return activeInstances;
	}

	public List<Group> getAllGroups() {
		return JSONConverter.INSTANCE.toGroupsList(
				ElasticSearchClient.INSTANCE.get("misc_data", "group_config_data", "_search?size=10000"),
				Arrays.asList("hits", "hits"), "_source");

	}

	/**
	 * nodesList is a list of maps, so it needs _getQuery; the search covers both request and
	 * non-request types.
	 */
	public JsonNode getNodesOverview(String groupId, String minTime, String maxTime, String timeInterval,
			List<Map<String, String>> nodesList) throws PMTGenericException {
		String seconds = getSecondsFromTimeInterval(timeInterval);
		List<String> parameterNames = Arrays.asList("group_id", "min_time", "max_time", "time_interval",
				"nodes_list", "seconds");
		List<Object> parameterValues = Arrays.asList(groupId, minTime, maxTime, timeInterval, nodesList, seconds);
		String query = QueryBuilder._getQuery("cluster-nodes-overview", parameterNames, parameterValues);
		LOG.debug(query);

		return makeQuery(getIndex(minTime, maxTime), "request,non-request", query,
				"-aggregations.timeseries.buckets.nodes.buckets.all,aggregations");
	}

	/**
	 * Reads the group document and returns one map per configured member, with the key name
	 * holding its instance id.
	 */
	public List<Map<String, String>> getNodesList(String groupId, String minTime, String maxTime) {
		String responseJson = _getRequest("misc_data", "group_config_data", groupId);
		LOG.debug(responseJson);

		List<Instance> nodeBuckets = JSONConverter.INSTANCE.toInstancesList(responseJson,
				Arrays.asList("_source", "instances"), null);
		List<Map<String, String>> nodes = new ArrayList<>();
		for (Instance b : nodeBuckets) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("name", b.getInstanceId());
			nodes.add(m);
		}
		return nodes;
	}

	/**
	 * Returns null when the group document cannot be read. Otherwise it maps each configured
	 * member id to its health for the time range, with one instanceDao lookup per member; repeated
	 * ids collapse into one entry.
	 */
	public Map<String, InstanceHealth> getNodesListWithHealth(String groupId, String minTime, String maxTime) {
		String responseJson = _getRequest("misc_data", "group_config_data", groupId);
		LOG.debug(responseJson);

		if (responseJson == null)
			return null;

		List<Instance> nodeBuckets = JSONConverter.INSTANCE.toInstancesList(responseJson,
				Arrays.asList("_source", "instances"), null);
		Map<String, InstanceHealth> nodesVsHealth = new HashMap<String, InstanceHealth>();
		for (Instance instance : nodeBuckets) {
			nodesVsHealth.put(instance.getInstanceId(),
					instanceDao.getInstanceHealth(instance.getInstanceId(), minTime, maxTime));
		}
		return nodesVsHealth;
	}

	public JsonNode getAppDetails(String groupId, String instanceId, String applicationName, String minTime,
			String maxTime, String timeInterval, String slowRequestCount) {

		String query = QueryBuilder.getQuery("app-monitoring-application-details",
				Arrays.asList("group_id", "instance_id", "application_name", "min_time", "max_time",
						"time_interval", "slow_request_count"),
				Arrays.asList(groupId, instanceId, applicationName, minTime, maxTime, timeInterval, slowRequestCount));
		return makeQuery(getIndex(minTime, maxTime), "request,non-request", query, "aggregations");
	}

	public JsonNode getAllRestAppsOverview(String groupId, String instanceId, String minTime, String maxTime,
			String timeInterval, String slowRequestCount, List<Map<String, String>> restApplicationsList) {

		// The REST applications list goes into the template as a list object, which is why
		// _getQuery is used here.
		String query = QueryBuilder._getQuery("rest-monitoring-overview",
				Arrays.asList("group_id", "instance_id", "min_time", "max_time", "time_interval",
						"slow_request_count", "applications_list"),
				Arrays.asList(groupId, instanceId, minTime, maxTime, timeInterval, slowRequestCount,
						restApplicationsList));
		return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
	}

	public JsonNode getRestAppDetails(String groupId, String instanceId, String applicationName, String minTime,
			String maxTime, String timeInterval, String slowRequestCount) {

		String query = QueryBuilder.getQuery("rest-monitoring-application-details",
				Arrays.asList("group_id", "instance_id", "application_name", "min_time", "max_time",
						"time_interval", "slow_request_count"),
				Arrays.asList(groupId, instanceId, applicationName, minTime, maxTime, timeInterval, slowRequestCount));
		return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
	}

	/**
	 * Lists the applications seen for the group or instance in the time range, with rest passed
	 * through to the template, and reduces the applications buckets to maps with
	 * extractListFromBuckets.
	 */
	public List<Map<String, String>> getApplicationsList(String groupId, String instanceId, String minTime,
			String maxTime, String rest) {
		String query = QueryBuilder.getQuery("app-monitoring-all-apps-list",
				Arrays.asList("group_id", "instance_id", "min_time", "max_time", "rest"),
				Arrays.asList(groupId, instanceId, minTime, maxTime, rest));
		String responseJson = _makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
		LOG.debug(responseJson);

		List<Bucket> applicationBuckets = JSONConverter.INSTANCE.toBucketsList(responseJson,
				Arrays.asList("aggregations", "applications", "buckets"));
		return extractListFromBuckets(applicationBuckets);
	}

	public List<Map<String, String>> getNodesList(String groupId, String instanceId, String minTime, String maxTime) {
		// Unlike the other getNodesList overload, this one reads the group document through the
		// client directly instead of _getRequest.
		String responseJson = ElasticSearchClient.INSTANCE.get("misc_data", "group_config_data", groupId);
		LOG.debug(responseJson);
		List<Instance> nodeBuckets = JSONConverter.INSTANCE.toInstancesList(responseJson,
				Arrays.asList("_source", "instances"), null);
		// one map per instance: key "name", value the instance id
		List<Map<String, String>> nodes = new ArrayList<Map<String, String>>();
		for (Instance b : nodeBuckets) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("name", b.getInstanceId());
			nodes.add(m);
		}
		return nodes;
	}

	/**
	 * The group id is URL-encoded as UTF-8, so a value such as g1:My Group arrives as
	 * g1%3AMy+Group inside one query parameter; callNodeWithRetry sends the ping to the named
	 * instance.
	 */
	public void notifyColdFusionInstance(String instance, String event, String id) throws PMTGenericException {

		callNodeWithRetry(instance, "/pms?module=ping&event=" + event + "&group_id=" + URLEncoder.encode(id, StandardCharsets.UTF_8));

	}

	/**
	 * Pings only instances whose heartbeat is newer than the threshold, asking each to reload the
	 * given setting type for this group; inactive members are not pinged.
	 */
	public void updateGroupNodes(String groupId, String settingType) throws PMTGenericException {

		List<String> instances = getActiveInstances(groupId);
		for (String instance : instances) {
			pingActiveCFNode(instance, "module=ping&event=update_config&setting_type=" + settingType
					+ "&global_filter=" + groupId);
		}
	}

	/**
	 * Throws when the group is not found. Every member entry whose id equals instanceId is
	 * dropped, duplicates included, and the whole group is then written back as a partial update
	 * wrapped in a doc field.
	 */
	public JsonNode removeInstanceFromGroup(String groupId, String instanceId) throws PMTGenericException {
		Group group = getGroup(groupId);
		if (group == null) {
			throw new PMTGenericException(Messages.getString("ClusterDao.6"));
		}

		List<Instance> instances = group.getInstances();

		for (Iterator<Instance> it = instances.iterator(); it.hasNext();) {
			Instance inst = it.next();
			if (instanceId.equals(inst.getInstanceId()))
				it.remove();
		}
		group.setInstances(instances);
		String body = "{ \"doc\" : " + JSONConverter.INSTANCE.toJsonString(group) + "}";
		Response response = update("misc_data", "group_config_data", groupId, body);
		// Cleanup runs only after the store accepts the update. The node is told to leave, its
		// heartbeat group fields are set to null, and its request, connector and non-request data
		// and its dump history for this group are deleted. Any other status throws.
		if (ClientConstants.STATUS_OK == response.getStatus()) {
			notifyColdFusionInstance(instanceId, "remove_from_group", groupId);
			updateInstanceHeartBeat(instanceId, "group_id", null);
			updateInstanceHeartBeat(instanceId, "group_name", null);
			String query = QueryBuilder.getHardDeleteQuery(null, groupId, instanceId, null, null, null);
			deleteByQuery("request-data-*", "request,connector,non-request", query);
			deleteThreadDumpHeapDumpHistory(null, groupId, instanceId);
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("ClusterDao.5"));
		} else {
			throw new PMTGenericException(Messages.getString("ClusterDao.6"));
		}

	}

	/**
	 * The whole group document is upserted first; a failure there is logged and rethrown with a
	 * generic message, and no instance is touched.
	 */
	public void addGroup(Group updatedGroupState) throws PMTGenericException {
		final String groupId = updatedGroupState.getGroupId();
		try {
			LOG.error("start-upsert-data:" + JSONConverter.INSTANCE.toJsonString(updatedGroupState));
			upsert("misc_data", "group_config_data", groupId, JSONConverter.INSTANCE.toJsonString(updatedGroupState));
		} catch (PMTGenericException e) {
			LOG.error(Messages.getString("GroupServiceImpl.9") + e.getMessage());
			LOG.error("stacktrace:", e);
			throw new PMTGenericException(Messages.getString("GroupServiceImpl.9"));
		}

		LOG.debug("success-upsert-data:");

		List<String> addedInstances = updatedGroupState.getInstances().stream().map(i -> i.getInstanceId())
				.collect(Collectors.toList());
		// Each member is told it joined, with the payload groupId:name, and gets its heartbeat
		// group fields set; an error for one member is logged and the loop goes on to the next.
		addedInstances.stream().forEach(instance -> {
			try {
				LOG.debug("notify-cf-instance:" + instance);
				notifyColdFusionInstance(instance, "add_to_group", groupId + ":" + updatedGroupState.getName());
				LOG.debug("update-cf-heartbeat1:" + instance);
				updateInstanceHeartBeat(instance, "group_id", groupId);
				LOG.debug("update-cf-heartbeat2:" + instance);
				updateInstanceHeartBeat(instance, "group_name", updatedGroupState.getName());
			} catch (Exception e) {
				LOG.error("error-instance:" + instance + " message: " + e.getMessage());
				LOG.error("Error while notifying ColdFusion instance: " + instance + ", while adding to group.");
				LOG.error("stacktrace:", e);
			}
		});

	}

	/**
	 * Partially updates a single field of the instance's heartbeat document; passing null as the
	 * value is how group membership is cleared.
	 */
	private void updateInstanceHeartBeat(String instanceId, String fieldName, String updatedValue) {
		String query = QueryBuilder.getUpdateRequestBody(Arrays.asList(fieldName), Arrays.asList(updatedValue));
		LOG.debug("update-query-instance: " + instanceId + " fieldname: " + fieldName + "updatedValue: " + updatedValue
				+ "query:" + query);
		update("misc_data", "instance-heartbeat", instanceId, query);
	}

	public void updateGroup(String groupId, Group updatedGroupState, String body) throws PMTGenericException {

		// Read before the POST, so that the membership diff compares the old stored state with the
		// new one.
		Group previousGroupState = getGroup(groupId);

		LOG.debug("ES-Query-post-body: " + body);
		Response response = call(Arrays.asList("misc_data", "group_config_data", groupId), body, "POST");
		// A non-OK status throws before the cached group changes or any instance is notified.
		if (response.getStatus() != ClientConstants.STATUS_OK) {
			LOG.error("unable to post, ES response status: " + response.getStatus());
			throw new PMTGenericException(Messages.getString("GroupDao.updated_failed"));
		}
		// The cached group takes the new state at once, so a following update diffs against it.
		groupIdVsGroup.put(groupId, updatedGroupState);

		List<String> addedInstances = updatedGroupState.getInstances().stream().map(i -> i.getInstanceId())
				.collect(Collectors.toList());
		List<String> deletedInstances = previousGroupState.getInstances().stream().map(i -> i.getInstanceId())
				.collect(Collectors.toList());

		// Used with removeIf on the old ids, this drops every id still present in the new state.
		Predicate<? super String> removedFilter = new Predicate<String>() {
			@Override
			public boolean test(String id) {
				return updatedGroupState.getInstances().stream().map(i -> i.getInstanceId())
						.collect(Collectors.toList()).contains(id);
			}
		};

		// Used with removeIf on the new ids, this drops every id that was already in the old
		// state.
		Predicate<? super String> addedFilter = new Predicate<String>() {
			@Override
			public boolean test(String id) {
				return previousGroupState.getInstances().stream().map(i -> i.getInstanceId())
						.collect(Collectors.toList()).contains(id);
			}
		};

		// Afterwards deletedInstances holds ids found only in the old state and addedInstances ids
		// found only in the new one. Example: old {a, b} and new {b, c} leave deleted [a] and
		// added [c]; b is in neither.
		deletedInstances.removeIf(removedFilter);
		addedInstances.removeIf(addedFilter);

		// Update coldfusion nodes

		deletedInstances.stream().forEach(instanceId -> {
			// Each removed member is told to leave, has its heartbeat group fields cleared and its
			// stored data for this group deleted; a failure is logged and the next member is still
			// processed.
			try {
				LOG.debug("notify deleted instance: " + instanceId);
				notifyColdFusionInstance(instanceId, "remove_from_group", groupId);
				LOG.debug("update1 the heartbeat for deleted instances in group: " + instanceId);
				updateInstanceHeartBeat(instanceId, "group_id", null);
				LOG.debug("update2 the heartbeat for deleted instances in group: " + instanceId);
				updateInstanceHeartBeat(instanceId, "group_name", null);
				LOG.debug("Delete the data related to node when it was part of group: " + instanceId);
				String query = QueryBuilder.getHardDeleteQuery(null, groupId, instanceId, null, null, null);
				deleteByQuery("request-data-*", "request,connector,non-request", query);
			} catch (Exception e) {
				LOG.error("error-instance: " + instanceId + " message: " + e.getMessage());
				LOG.error("Error while notifying ColdFusion instance: " + instanceId + ", while updating group.");
			}

		});

		addedInstances.stream().forEach(addedInstance -> {
			// Added members receive the new name in groupId:name form; an error is logged for that
			// member only.
			try {
				LOG.debug("notify added instance: " + addedInstance);
				notifyColdFusionInstance(addedInstance, "add_to_group", groupId + ":" + updatedGroupState.getName());
				LOG.debug("update1 the heartbeat for added instance in group: " + addedInstance);
				updateInstanceHeartBeat(addedInstance, "group_id", groupId);
				LOG.debug("update2 the heartbeat for added instance in group: " + addedInstance);
				updateInstanceHeartBeat(addedInstance, "group_name", updatedGroupState.getName());
			} catch (Exception e) {
				LOG.error("Error while notifying ColdFusion instance: " + e.getMessage());
				LOG.error("Error while notifying ColdFusion instance: " + addedInstance + ", while updating group.");
				LOG.error("stacktrace:", e);
			}
		});

		// On a rename, each old member that stayed in the group is told the new name and has both
		// heartbeat fields rewritten; added members already got the new name above. Unlike the
		// loops above, an exception here reaches the caller.
		if (!previousGroupState.getName().equals(updatedGroupState.getName())) {
			for (Instance instance : previousGroupState.getInstances()) {
				if (!deletedInstances.contains(instance.getInstanceId())) {
					notifyColdFusionInstance(instance.getInstanceId(), "update_group_name",
							groupId + ":" + updatedGroupState.getName());
					updateInstanceHeartBeat(instance.getInstanceId(), "group_id", groupId);
					updateInstanceHeartBeat(instance.getInstanceId(), "group_name", updatedGroupState.getName());
				}
			}
		}

	}

	// delete group
	public JsonNode removeGroup(String groupId) throws PMTGenericException {

		// getting group information to update coldfusion nodes
		// which are part of the group being removed
		Group groupState = getGroup(groupId);

		// Only a true result goes on to cleanup; false or null ends in the removal_failed
		// exception below.
		Boolean isGroupRemoved = deleteDocument("misc_data", "group_config_data", groupId);

		// if group is removed proceed to update coldfusion nodes
		if (isGroupRemoved != null && isGroupRemoved) {

			// remove configuration settings for group
			removeConfigurations(groupId);

			// get instance keys from the list of instance field
			List<String> groupInstances = groupState.getInstances().stream().map(i -> i.getInstanceId())
					.collect(Collectors.toList());

			// update heartbeat for node in ES as instance is removed from the group
			for (String instance : groupInstances) {
				// Each former member is told to leave and has its heartbeat group fields cleared
				// before the group's stored data is deleted.
				notifyColdFusionInstance(instance, "remove_from_group", groupId);
				updateInstanceHeartBeat(instance, "group_id", null);
				updateInstanceHeartBeat(instance, "group_name", null);
			}

			// With only the group id set, the hard-delete query matches this group's data for
			// every instance.
			String query = QueryBuilder.getHardDeleteQuery(null, groupId, null, null, null, null);
			deleteByQuery("request-data-*", "request,non-request,connector", query);
			deleteRelatives(null, groupId, null);
			deleteThreadDumpHeapDumpHistory(null, groupId, null);
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("GroupDao.successfully_removed"));
		}
		throw new PMTGenericException(Messages.getString("GroupDao.removal_failed"));
	}

	/**
	 * Rewrites the whole group document. It reads the document, takes its _source (or an empty
	 * object when nothing comes back), replaces health_config with the parsed healthConfig JSON,
	 * sets art_baseline and indexes the result again. Any exception is caught and returned as a
	 * failure message node instead of being thrown.
	 */
	public JsonNode updateGroupNodes(String groupId, long baseline, String healthConfig) {
		try {
			JsonNode object = JSONConverter.INSTANCE
					.toJson(ElasticSearchClient.INSTANCE.get("misc_data", "group_config_data", groupId));
			JsonNode source = null;
			if (object != null)
				source = object.get("_source");
			else
				source = JSONConverter.INSTANCE.toJson("{}");

			JsonNode healthConfigObject = JSONConverter.INSTANCE.toJson(healthConfig);

			((ObjectNode) source).replace("health_config", healthConfigObject);
			((ObjectNode) source).put("art_baseline", baseline);

			ElasticSearchClient.INSTANCE.index(JSONConverter.INSTANCE.toJsonString(source), "misc_data",
					"group_config_data", groupId);
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("GroupDao.updated_success"));
		} catch (Exception ex) {
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("GroupDao.updated_failed"));
		}
	}

	/**
	 * Loads all group documents and puts each into groupIdVsGroup by id. Entries are added or
	 * overwritten but never removed, and a null list leaves the map unchanged.
	 */
	public void refreshGroups() {
		List<Group> groups = getAllGroups();
		if (groups != null) {
			for (Group group : groups) {
				groupIdVsGroup.put(group.getGroupId(), group);
			}
		}
	}
}
