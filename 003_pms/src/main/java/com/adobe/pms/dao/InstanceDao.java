/*
 * Serves per-instance monitoring data and control actions. Read methods fill named query templates
 * through QueryBuilder, run them against the search indices and reshape the JSON replies. Actions
 * such as active requests, thread and heap dumps, GC, caching, profiling and settings updates are
 * forwarded to the node through callNode or pingActiveCFNode. A lazily created singleton keeps two
 * concurrent maps: per-instance health configs and cached health results. It also reads the shared
 * heartbeat list allCFNodes and the instanceIdToInstance map. Health is derived from a recent
 * heartbeat plus heap, CPU, response-time and error metrics, each scored against baselines and
 * combined by weight.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.CFNodeSystemData;
import com.adobe.pms.bean.GenericTimeSeriesBucket;
import com.adobe.pms.bean.Group;
import com.adobe.pms.bean.HealthConfig;
import com.adobe.pms.bean.Instance;
import com.adobe.pms.bean.InstanceHealth;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.settings.ESDetails;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.es.client.ClientConstants;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GlobalConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstanceDao extends AbstractDao {

	AlertsDao alertsDao = (AlertsDao) DaoFactory.getDao("alerts");

	/**
	 * Private so that callers go through getInstance(); the alertsDao and dbDao field initializers
	 * run once, when the single instance is built.
	 */
	private InstanceDao() {
	}

	private static InstanceDao instance = null;

	/**
	 * Lazy singleton creation; synchronized so two concurrent first callers cannot build two
	 * instances with separate health caches.
	 */
	public static synchronized InstanceDao getInstance() {
		if (instance == null)
			instance = new InstanceDao();
		return instance;
	}

	/**
	 * Linear scan of the shared heartbeat list. Returns null when the id is not there, and several
	 * callers treat that as "unknown, skip the check". instanceId must be non-null because equals
	 * is called on it.
	 */
	@Override
	public InstanceHeartbeat getInstance(String instanceId) {
		for (InstanceHeartbeat iHeartbeat : allCFNodes) {
			if (instanceId.equals(iHeartbeat.getInstanceId()))
				return iHeartbeat;
		}
		return null;

	}

	/**
	 * Instance-level response time and throughput over every request-data-* index for the given
	 * time range.
	 */
	public JsonNode getARTThroughput(String clusterId, String groupId, String instanceId, String timeRange) {
		String query = QueryBuilder.getQuery("instance-level-ART-throughput",
				Arrays.asList("cluster_id", "group_id", "instance_id", "time_range"),
				Arrays.asList(clusterId, groupId, instanceId, timeRange));
		return makeQuery("request-data-*", "request", query, "aggregations");
	}

	/**
	 * Returns exactly three nodes in a fixed order: static memory series, dynamic JVM series, and
	 * a node holding the jdk from the heartbeat. The third is null when the instance is not in the
	 * heartbeat list.
	 */
	public List<JsonNode> getJVMData(String clusterId, String groupId, String instanceId, String minTime, String maxTime,
			String timeInterval) {
		// The thread-pool names are fetched first because the timeseries template needs them to
		// build one sub-aggregation per pool.
		List threadPoolList = getThreadPools(clusterId, groupId, instanceId, minTime, maxTime);
		String query = QueryBuilder._getQuery("instance-jvm-data-timeseries",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval",
						"thread_pool_list"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, threadPoolList));

		JsonNode dynamicInfo = makeQuery(getIndex(minTime, maxTime), "non-request", query,
				"-aggregations.timeseries.buckets.thread_pool_list.names.buckets.all,aggregations");

		query = QueryBuilder.getQuery("instance-memory-static-data",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval));
		// Static memory data lives in its own misc_data/node_memory documents, so it is queried
		// separately from the time-partitioned dynamic indices.
		String response = _makeQuery("misc_data", "node_memory", query, "aggregations");

		JsonNode memoryBuckets = JSONConverter.INSTANCE.getJsonNode(response,
				Arrays.asList("aggregations", "memory", "buckets", 0, "timeseries", "buckets"));
		// Latest memory document from before the window; it seeds the carry-forward so that
		// leading empty buckets are not left blank.
		JsonNode previousMemoryData = JSONConverter.INSTANCE.getJsonNode(response,
				Arrays.asList("aggregations", "previous_memory", "buckets", 0, "document", "hits", "hits", 0,
						"_source"));

		// An empty bucket is the fallback when no earlier document exists, so leading empty
		// buckets become empty objects rather than nulls.
		GenericTimeSeriesBucket previousStaticData = new GenericTimeSeriesBucket();
		if (previousMemoryData != null) {
			previousStaticData = JSONConverter.INSTANCE.getOneNode(previousMemoryData, GenericTimeSeriesBucket.class);
		}
		List<Integer> docCountTimeseries = JSONConverter.INSTANCE.getAllNodes(memoryBuckets, "doc_count",
				Integer.class);

		List<JsonNode> staticMemoryDataJsonList = JSONConverter.INSTANCE.getAllNodes(memoryBuckets, "document",
				JsonNode.class);
		List<GenericTimeSeriesBucket> staticData = new ArrayList<>();
		// Each timeseries bucket holds its top hit under document.hits.hits[0]._source, which is
		// unwrapped into a GenericTimeSeriesBucket.
		for (JsonNode bucketData : staticMemoryDataJsonList) {
			JsonNode bucketJsonNode = JSONConverter.INSTANCE.getJsonNodeFromJsonNode(bucketData,
					Arrays.asList("hits", "hits", 0, "_source"));
			staticData.add(JSONConverter.INSTANCE.getOneNode(bucketJsonNode, GenericTimeSeriesBucket.class));
		}
		// Carry-forward of the last known static values. Example: doc counts [3,0,0,5] make
		// buckets 1 and 2 copies of bucket 0, and bucket 3 becomes the new previous value. The
		// loop assumes staticData has at least as many entries as docCountTimeseries.
		for (int i = 0; i < docCountTimeseries.size(); i++) {
			if (docCountTimeseries.get(i) == 0) {
				// A copy is stored, not the shared previous object, so later changes to one bucket
				// cannot leak into others.
				staticData.set(i, new GenericTimeSeriesBucket(previousStaticData));
			} else {
				previousStaticData = staticData.get(i);
			}
		}

		// The list is serialised and parsed back to get a JsonNode tree for the combined response.
		JsonNode staticInfo = JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(staticData));
		InstanceHeartbeat hrtBeat = getInstance(instanceId);

		JsonNode miscNode = null;
		if (hrtBeat != null) {
			miscNode = JSONConverter.INSTANCE.getNode("jdk", hrtBeat.getJdk());
		}

		return Arrays.asList(staticInfo, dynamicInfo, miscNode);
	}

	/**
	 * Sends this server's search settings and dashboard URL to a node so it can start reporting.
	 * With isManual the instanceId is used directly as the node address; otherwise the address is
	 * resolved from the id.
	 */
	public String sendESDetailsToCFNode(String instanceId, boolean isManual, String uuid, boolean isHttpsEnabled)
			throws PMTGenericException {
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		List<ESDetails> esDetails = new ArrayList<>();
		ESDetails esdetail = ESDetails.getESDetails(pmsConfig);
		String serverHost = getIpAddress(pmsConfig);
		String pmtProtocol = (pmsConfig.isHttpsEnabled()) ? "https" : "http";
		esdetail.setPMTDashboardUrl(pmtProtocol + "://" + serverHost + ":" + pmsConfig.getUndertowHttpPort() + "/dashboard");
		// The payload is a one-element JSON array, not a bare object.
		esDetails.add(esdetail);

		String jsonString = JSONConverter.INSTANCE.toJsonString(esDetails);

		String node = "";
		if (!isManual) {
			node = getInstanceFromInstanceId(instanceId);
		} else {
			node = instanceId;
		}
		String protocol = "";
		if (isHttpsEnabled) {
			protocol = "https://";

		} else {
			// When HTTPS is not forced, the scheme comes from getProtocol, which is given the
			// instanceId, not the resolved node.
			protocol = getProtocol(instanceId);
		}

		return PostRequestCFNode(protocol, node, "/pms?module=setup_monitoring", jsonString, uuid);
	}

	/**
	 * URL-encodes query parameter values as UTF-8 (a space becomes "+", "&" becomes "%26") so user
	 * text stays inside one parameter. Null passes through as null.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is wrapped as
			// unchecked instead of being declared.
			throw new IllegalStateException(e);
		}
	}

	private String getIpAddress(PMTConfig pmsConfig) {
		if (pmsConfig.getUndertowHost() != null && pmsConfig.getUndertowHost().indexOf("0.0.0.0") == -1 && !pmsConfig.getUndertowHost().equals("")) {
			return pmsConfig.getUndertowHost();
		} else {
			try {
				return InetAddress.getLocalHost().getHostAddress();

			} catch (Exception e) {
				// Last resort when the local address cannot be resolved; the URL then points at
				// loopback.
				return "127.0.0.1";
			}
		}
	}

	/**
	 * Distinct thread-pool names reported by the instance in the window. The trailing true
	 * switches the generic-list template into thread-pool mode.
	 */
	private List getThreadPools(String clusterId, String groupId, String instanceId, String minTime, String maxTime) {
		String query = QueryBuilder._getQuery("generic-list",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "thread_pool_list"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, true));
		String response = _makeQuery(getIndex(minTime, maxTime), "non-request", query, "aggregations");
		return extractListFromBuckets(JSONConverter.INSTANCE.toBucketsList(response,
				Arrays.asList("aggregations", "thread_pool_list", "names", "buckets")));
	}

	/**
	 * Datasource names come from DatabaseDao first, because the metrics template builds
	 * per-datasource pool statistics from that list.
	 */
	public JsonNode getCFMetrics(String clusterId, String groupId, String instanceId, String minTime, String maxTime,
			String timeInterval) {
		List<Map<String, String>> dataSourcesList = dbDao.getDatasourcesList(clusterId, groupId, instanceId, minTime,
				maxTime);
		String query = QueryBuilder._getQuery("instance-cf-metrics-timeseries",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval",
						"datasources_list"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, dataSourcesList));
		return makeQuery(getIndex(minTime, maxTime), "non-request", query,
				"-aggregations.timeseries.buckets.db_pool_stats.datasources.buckets.all,aggregations");
	}

	/**
	 * Adds the node's total system memory, read from the misc_data document "<instanceId>-system",
	 * to the aggregated system timeseries. The cast assumes makeQuery returned an object node.
	 */
	public JsonNode getSystemData(String clusterId, String groupId, String instanceId, String minTime, String maxTime,
			String timeInterval) {
		String query = QueryBuilder.getQuery("instance-system-data-timeseries",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval));
		JsonNode systemData = makeQuery(getIndex(minTime, maxTime), "non-request", query, "aggregations");
		JsonNode systemInfoResponse = getRequest("misc_data", "node_system", instanceId + "-system/_source");
		CFNodeSystemData systemInfo = JSONConverter.INSTANCE.getOneNode(systemInfoResponse, CFNodeSystemData.class);
		return ((ObjectNode) systemData).set("total_system_memory",
				JsonNodeFactory.instance.textNode(systemInfo.getTotalSystemMemory()));
	}

	/**
	 * The interval is turned into seconds and the stored response-time baseline is added, so the
	 * template can compute per-second rates and compare against the baseline.
	 */
	public JsonNode getRequestData(String clusterId, String groupId, String instanceId, String minTime, String maxTime,
			String timeInterval, String slowRequestCount) throws PMTGenericException {
		String seconds = getSecondsFromTimeInterval(timeInterval);
		Long baseline = getBaseLine(clusterId, groupId, instanceId);
		String query = QueryBuilder._getQuery("instance-request-data",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval",
						"slow_request_count", "seconds", "user_baseline"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, slowRequestCount, seconds,
						baseline));
		JsonNode response = makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
		// Adds cached health under instance_health, computed from minTime to "now" when
		// recomputation is needed.
		return ((ObjectNode) response).set("instance_health", JSONConverter.INSTANCE
				.toJson(JSONConverter.INSTANCE.toJsonString(getInstanceHealth(instanceId, minTime, "now"))));
	}

	/**
	 * Reads the standalone instance heartbeats; the template receives the configured search host
	 * and port, and each hits.hits entry's _source becomes an InstanceHeartbeat.
	 */
	public List<InstanceHeartbeat> getAllStandaloneInstances() {
		PMTConfig config = ServiceFactory.getConfigService().getPMSConfig();
		String query = QueryBuilder._getQuery("topology-standalone-instances", Arrays.asList("es_host", "es_port"),
				Arrays.asList(config.getElasticSearchHost(), config.getElasticSearchPort()));
		String standaloneInstancesHeartbeat = _makeQuery("misc_data", "instance-heartbeat", query, null);
		return JSONConverter.INSTANCE.toInstanceHeartBeatList(standaloneInstancesHeartbeat, Arrays.asList("hits", "hits"), "_source");
	}

	/**
	 * Refuses the call when the instance is known and monitoring is off for its
	 * cluster/group/instance filter. Unknown instances skip this check and go straight to the
	 * node.
	 */
	public JsonNode getActiveRequests(String instanceId) throws PMTGenericException {
		InstanceHeartbeat htBeat = getInstance(instanceId);
		if (htBeat != null && !getMonitoringForGlobalFilter(htBeat.getClusterId(), htBeat.getGroupId(), instanceId)) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.13"));
		}

		String activeRequests = callNode(instanceId, "/pms?module=active_request_monitor&action=fetch_active_requests");
		// A null reply from callNode becomes an error node instead of a parse of null.
		if (activeRequests == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.0"));
		}
		return JSONConverter.INSTANCE.toJson(activeRequests);
	}

	/**
	 * The thread name is encoded so names with spaces or "&" reach the node as one parameter.
	 */
	public JsonNode killRequest(String instanceId, String requestThreadName) throws PMTGenericException {
		String response = callNode(instanceId, "/pms?module=active_request_monitor&action=kill_request&request_thread_name=" + encodeParam(requestThreadName));
		if (response == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.1"));
		}

		return JSONConverter.INSTANCE.toJson(response);
	}

	/**
	 * Same request shape as killRequest with action stack_trace; a null reply gives the same error
	 * message key.
	 */
	public JsonNode triggerStackTrace(String instanceId, String requestThreadName) throws PMTGenericException {

		String response = callNode(instanceId,
				"/pms?module=active_request_monitor&action=stack_trace&request_thread_name=" + encodeParam(requestThreadName));
		if (response == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.1"));
		}

		return JSONConverter.INSTANCE.toJson(response);
	}

	/**
	 * Same filter gate and null handling as getActiveRequests, but for the node's active CF
	 * threads.
	 */
	public JsonNode getActiveCFThreads(String instanceId) throws PMTGenericException {
		InstanceHeartbeat htBeat = getInstance(instanceId);
		if (htBeat != null && !getMonitoringForGlobalFilter(htBeat.getClusterId(), htBeat.getGroupId(), instanceId)) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.13"));
		}
		String activeCFThreads = callNode(instanceId,
				"/pms?module=active_request_monitor&action=fetch_active_cf_threads");
		if (activeCFThreads == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.2"));
		}
		return JSONConverter.INSTANCE.toJson(activeCFThreads);
	}

	/**
	 * Asks the node to kill a named CF thread; a null reply becomes an error node.
	 */
	public JsonNode killCFThread(String instanceId, String cfThreadName) throws PMTGenericException {
		String response = callNode(instanceId,
				"/pms?module=active_request_monitor&action=kill_cf_thread&cf_thread_name=" + encodeParam(cfThreadName));
		if (response == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.3"));
		}
		return JSONConverter.INSTANCE.toJson(response);
	}

	/**
	 * Unlike most node calls here, a null reply throws instead of returning an error node.
	 */
	public JsonNode takeThreadDump(String instanceId, String userName) throws PMTGenericException {
		String response = callNode(instanceId, "/pms?module=thread_dump&action=take&username=" + encodeParam(userName));
		if (response == null) {
			throw new PMTGenericException(Messages.getString("InstanceDao.4"));
		}
		return JSONConverter.INSTANCE.toJson(response);
	}

	public JsonNode getThreadDumpResults(String threadDumpId, String overview, Integer pageSize, Integer pageNumber,
			String threadState, String threadGroupName) {
		return JSONConverter.INSTANCE.toJson(_getThreadDumpResults(threadDumpId, overview, pageSize, pageNumber,
				threadState, threadGroupName));
	}

	/**
	 * Paging is zero-based: pageNumber 2 with pageSize 20 gives from = 40. Both Integers are
	 * unboxed, so neither may be null.
	 */
	public String _getThreadDumpResults(String threadDumpId, String overview, Integer pageSize, Integer pageNumber,
			String threadState, String threadGroupName) {
		String query = QueryBuilder._getQuery("thread-dump",
				Arrays.asList("thread_dump_id", "overview", "from", "size", "thread_state", "thread_group_name"),
				Arrays.asList(threadDumpId, overview, pageSize * pageNumber, pageSize, threadState, threadGroupName));
		return _makeQuery("thread_dumps", "all_dumps", query, null);
	}

	/**
	 * An instance counts as up only if its stored heartbeat timestamp is within
	 * ACTIVE_INSTANCE_CHECK_DURATION of now. A missing document or any parse failure also reads as
	 * down.
	 */
	private boolean checkInstanceUp(String instanceId) {
		String instanceHeartBeat = _getRequest("misc_data", "instance-heartbeat", instanceId);
		try {
			InstanceHeartbeat instanceHeartBeatObject = JSONConverter.INSTANCE.getOneNode(
					JSONConverter.INSTANCE.getJsonNode(instanceHeartBeat, Arrays.asList("_source")),
					InstanceHeartbeat.class);
			if (instanceHeartBeatObject.getTimeStamp() >= System.currentTimeMillis() - DaoConstants.ACTIVE_INSTANCE_CHECK_DURATION) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			LOG.debug(Messages.getString("InstanceDao.14"));
			return false;
		}
	}

	/**
	 * Recomputes and overwrites the cached health for each given heartbeat over the last five
	 * minutes, using each instance's stored config or the default when none is stored.
	 */
	public void refreshAllCFNodesHealth(List<InstanceHeartbeat> instances) {
		for (InstanceHeartbeat iHeartbeat : instances) {
			String instanceId = iHeartbeat.getInstanceId();
			allCFHealth.put(instanceId,
					getInstanceHealth(instanceId, "now-5m", "now", allCFHealthConfig.get(instanceId)));
		}

	}

	/**
	 * Cache-first lookup. An entry is recomputed when it is absent or when both ART and CPU scores
	 * are 0.0, as with the all-zero result for a down instance, so it is retried on the next read.
	 */
	public InstanceHealth getInstanceHealth(String instanceId, String minTime, String maxTime) {
		InstanceHealth health = allCFHealth.get(instanceId);

		if (health == null || ((health.getArtScore() == 0.0) && (health.getCpuScore() == 0.0))) {
			health = getInstanceHealth(instanceId, "now-5m", "now", allCFHealthConfig.get(instanceId));
			allCFHealth.put(instanceId, health);
		}
		// The tracking flag always comes from the live heartbeat map, so a cached health entry
		// never shows a stale flag.
		if (instanceIdToInstance.get(instanceId) != null) {
			health.setTrakingEnabled(instanceIdToInstance.get(instanceId).isTrakingEnabled());
		}
		return health;
	}

	/**
	 * Order matters: the raw metrics (heap, CPU, ART, errors) are filled first, then
	 * calculateInstanceHealth turns them into scores and the weighted total.
	 */
	public InstanceHealth getInstanceHealth(String instanceId, String minTime, String maxTime,
			HealthConfig healthConfig) {

		if (!checkInstanceUp(instanceId)) {
			// A down instance gets a fixed all-zero result and no queries are run.
			return new InstanceHealth(0.0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
		}

		if (healthConfig == null) {
			// Fallback weights and baselines for instances with no stored health config.
			healthConfig = new HealthConfig(5000, 1, 10, 1, 60, 1, 60, 1);
		}
		String query = QueryBuilder.getQuery("instance-health-score",
				Arrays.asList("instance_id", "min_time", "max_time"),
				Arrays.asList(instanceId, minTime, maxTime));

		// One query covers both request and non-request documents; the helpers below read their
		// parts by path.
		String nodeDynamicData = _makeQuery(getIndex(minTime, maxTime), "request,non-request", query, "aggregations");

		// latest = 1 fetches only the newest static memory document, which supplies the maximum
		// heap.
		query = QueryBuilder._getQuery("instance-memory-static-data",
				Arrays.asList("instance_id", "min_time", "max_time", "latest"),
				Arrays.asList(instanceId, minTime, maxTime, 1));
		String nodeStaticData = _makeQuery("misc_data", "node_memory", query, null);

		InstanceHealth health = new InstanceHealth();
		setHeapUsed(nodeDynamicData, nodeStaticData, health);
		setCpuUsed(nodeDynamicData, health);
		setAverageResponseTime(nodeDynamicData, health);
		setError(nodeDynamicData, health);

		return calculateInstanceHealth(health, healthConfig);
	}

	/**
	 * A missing or unreadable average becomes 0 rather than failing the health computation.
	 */
	private void setAverageResponseTime(String nodeDynamicData, InstanceHealth health) {
		try {
			Long art = JSONConverter.INSTANCE.getOneNode(
					JSONConverter.INSTANCE.getJsonNode(nodeDynamicData,
							Arrays.asList("aggregations", "request", "average_response_time", "value")),
					Long.class);

			if (art == null)
				health.setAverageResponseTime(0);
			else
				health.setAverageResponseTime(art);

		} catch (Exception e) {
			health.setAverageResponseTime(0);
		}
	}

	private void setError(String nodeDynamicData, InstanceHealth health) {
		try {

			// The counts are unboxed into primitive longs, so a missing value throws and falls
			// into the catch, giving 0.0.
			long errorRequests = JSONConverter.INSTANCE
					.getOneNode(JSONConverter.INSTANCE.getJsonNode(nodeDynamicData,
							Arrays.asList("aggregations", "request", "errors", "doc_count")), Long.class);

			long totalRequests = JSONConverter.INSTANCE
					.getOneNode(JSONConverter.INSTANCE.getJsonNode(nodeDynamicData,
							Arrays.asList("aggregations", "request", "doc_count")), Long.class);

			// Percentage rounded to two decimals. Example: 3 errors in 400 requests gives
			// round(75.0) / 100 = 0.75; 1 in 3 gives 3333 / 100 = 33.33.
			if (errorRequests == 0 && totalRequests == 0)
				health.setErrorPercentage(0.0);
			else
				health.setErrorPercentage((Math.round(10000.0 * errorRequests / (1.0 * totalRequests)) / 100.0));
		} catch (Exception e) {
			health.setErrorPercentage(0.0);
		}
	}

	/**
	 * The raw load is rounded to two decimals, so 0.4567 becomes 0.46. -1.0 marks that no CPU
	 * value was found.
	 */
	private void setCpuUsed(String nodeDynamicData, InstanceHealth health) {

		try {
			Double cpuLoad = JSONConverter.INSTANCE.getOneNode(
					JSONConverter.INSTANCE.getJsonNode(nodeDynamicData,
							Arrays.asList("aggregations", "non-request", "system_data_system_cpu_load", "value")),
					Double.class);

			if (cpuLoad != null)
				health.setSystemCpuLoad(Math.round(100.0 * cpuLoad) / 100.0);
			else
				health.setSystemCpuLoad(-1.0);
		} catch (Exception e) {
			health.setSystemCpuLoad(-1.0);
		}
	}

	/**
	 * The maximum heap comes from the static document and the used heap from the dynamic
	 * aggregation. A failure on the maximum is ignored, leaving its default, which the zero check
	 * below then handles.
	 */
	private void setHeapUsed(String nodeDynamicData, String nodeStaticData, InstanceHealth health) {
		try {
			health.setMaxHeapSize(JSONConverter.INSTANCE.getOneNode(
					JSONConverter.INSTANCE.getJsonNode(nodeStaticData, Arrays.asList("hits", "hits", 0, "_source")),
					GenericTimeSeriesBucket.class).getHeapMax());
		} catch (Exception e) {
		}
		try {
			health.setUsedHeapSize(JSONConverter.INSTANCE.getOneNode(
					JSONConverter.INSTANCE.getJsonNode(nodeDynamicData,
							Arrays.asList("aggregations", "non-request", "memory_usage", "value")),
					Long.class));

			// A maximum of 0 would divide by zero, so the percentage is forced to 0.0. Example:
			// 512 used of 1024 gives round(5000.0) / 100 = 50.0.
			if (health.getMaxHeapSize() == 0)
				health.setHeapUsedPercentage(0.0);
			else
				health.setHeapUsedPercentage(
						Math.round(10000.0 * health.getUsedHeapSize() / (1.0 * health.getMaxHeapSize())) / 100.0);
		} catch (Exception e) {
			health.setHeapUsedPercentage(0.0);
		}
	}

	/**
	 * Scores each metric against the config baselines, then takes their weighted mean. Each
	 * calculate* helper stores its score on the same health object that is returned.
	 */
	private InstanceHealth calculateInstanceHealth(InstanceHealth instanceHealth, HealthConfig healthConfig) {

		int cpuWeight = healthConfig.getCpu_weightage();
		int memoryWeight = healthConfig.getMemory_weightage();
		int artWeight = healthConfig.getArt_weightage();
		int errorWeight = healthConfig.getError_weightage();

		calculateMemoryScore(instanceHealth, healthConfig);
		calculateErrorScore(instanceHealth, healthConfig);
		calculateCpuScore(instanceHealth, healthConfig);
		calculateArtScore(instanceHealth, healthConfig);

		// Clamped to at least 1 so all-zero weights cannot cause a division by zero.
		int totalWeight = Math.max(memoryWeight + errorWeight + cpuWeight + artWeight, 1);

		// An error score of exactly 0.0 forces overall health to 0.0, whatever the other scores
		// are.
		if (instanceHealth.getErrorScore() == 0.0) {
			instanceHealth.setHealth(0.0);
		} else if (instanceHealth.getCpuScore() == -1.0) {
			// A CPU score of -1.0 replaces the whole object with a fixed one instead of mixing
			// that sentinel into the mean.
			instanceHealth = new InstanceHealth(0.0, 0, 0, 0, 0.0, 0.0, 100.0, 100.0, 100.0, 100.0, 100.0);
		} else {
			// Weighted mean rounded to a whole number. Example: all weights 1 with CPU 100, error
			// 100, memory 50 and ART 0 gives 250 / 4 = 62.5, which rounds to 63.0.
			instanceHealth.setHealth((Math
					.round((cpuWeight * instanceHealth.getCpuScore() + errorWeight * instanceHealth.getErrorScore()
							+ memoryWeight * instanceHealth.getMemoryScore() + artWeight * instanceHealth.getArtScore())
							/ totalWeight) / 1.0));
		}
		return instanceHealth;
	}

	/**
	 * The ART band runs from the baseline to twice the baseline in five steps; a baseline of 1000
	 * gives steps of 200. scoreInterval splits 100 into six bands of about 16.67.
	 */
	private void calculateArtScore(InstanceHealth instanceHealth, HealthConfig healthConfig) {
		double averageResponseTime = instanceHealth.getAverageResponseTime();
		int artScore = 0;

		double lowerLimit = healthConfig.getArt_baseline();
		double upperLimit = 2.0 * lowerLimit;
		double interval = (upperLimit - lowerLimit) / 5.0;
		double scoreInterval = 100.0 / 6.0;

		artScore = getScoreFromMetric(averageResponseTime, artScore, lowerLimit, interval, scoreInterval);
		instanceHealth.setArtScore(artScore);
	}

	/**
	 * The CPU band runs from the baseline up to five times it, capped at 100. A baseline of 10
	 * gives steps of 8; a baseline of 30 hits the cap and gives steps of 14.
	 */
	private void calculateCpuScore(InstanceHealth instanceHealth, HealthConfig healthConfig) {
		double cpuPercentage = instanceHealth.getSystemCpuLoad();
		int cpuScore = 0;

		double lowerLimit = healthConfig.getCpu_baseline();
		double upperLimit = Math.min((lowerLimit * 5.0), 100.0);
		double interval = (upperLimit - lowerLimit) / 5.0;
		double scoreInterval = 100.0 / 6.0;

		cpuScore = getScoreFromMetric(cpuPercentage, cpuScore, lowerLimit, interval, scoreInterval);
		instanceHealth.setCpuScore(cpuScore);
	}

	/**
	 * The error percentage is scored on the same capped five-times-baseline band as CPU.
	 */
	private void calculateErrorScore(InstanceHealth instanceHealth, HealthConfig healthConfig) {
		double errorPercentage = instanceHealth.getErrorPercentage();
		int errorScore = 0;

		double lowerLimit = healthConfig.getError_baseline();
		double upperLimit = Math.min((lowerLimit * 5.0), 100.0);
		double interval = (upperLimit - lowerLimit) / 5.0;
		double scoreInterval = 100.0 / 6.0;

		errorScore = getScoreFromMetric(errorPercentage, errorScore, lowerLimit, interval, scoreInterval);
		instanceHealth.setErrorScore(errorScore);
	}

	/**
	 * The heap-used percentage is scored on the same capped band, using the memory baseline.
	 */
	private void calculateMemoryScore(InstanceHealth instanceHealth, HealthConfig healthConfig) {
		double heapUsedPercentage = instanceHealth.getHeapUsedPercentage();
		int memoryScore = 0;

		double lowerLimit = healthConfig.getMemory_baseline();
		double upperLimit = Math.min((lowerLimit * 5.0), 100.0);
		double interval = (upperLimit - lowerLimit) / 5.0;
		double scoreInterval = 100.0 / 6.0;

		memoryScore = getScoreFromMetric(heapUsedPercentage, memoryScore, lowerLimit, interval, scoreInterval);
		instanceHealth.setMemoryScore(memoryScore);
	}

	/**
	 * Sends a profiler event to the node. When a list is given and profilingId is null, the list
	 * replaces the profiling_id parameter. Example: application entries a and b give
	 * app_list=a&app_list=b; any other profileType gives url_list parameters.
	 */
	public String notifyCFNode(String instanceId, String profileType, String profilingId, List<String> appOrUrlList,
			String event, boolean profileMemory, String userName) throws PMTGenericException {

		String paramList = "&profiling_id=" + encodeParam(profilingId);

		if (appOrUrlList != null && profilingId == null) {
			paramList = appOrUrlList.stream().map(entry -> {
				if ("application".equals(profileType))
					return "app_list=" + encodeParam(entry);
				else
					return "url_list=" + encodeParam(entry);
			}).collect(Collectors.joining("&"));
		}
		return callNode(instanceId, "/pms?module=code_profiler&event=" + encodeParam(event) + "&" + paramList
				+ "&profile_memory=" + String.valueOf(profileMemory) + "&username=" + encodeParam(userName));
	}

	/**
	 * The monitoring filter is checked with the given ids before any call is made to the node.
	 */
	public JsonNode getCachingData(String clusterId, String groupId, String instanceId, String type, String appName)
			throws PMTGenericException {

		if (!getMonitoringForGlobalFilter(clusterId, groupId, instanceId)) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.13"));
		}

		String url = "/pms?module=caching&type=" + encodeParam(type);
		// app_name is added only when an application is named, so the node otherwise gets the
		// unscoped request.
		if (appName != null) {
			url += ("&app_name=" + encodeParam(appName));
		}

		JsonNode response = JSONConverter.INSTANCE.toJson(callNode(instanceId, url));
		if (response == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.5"));
		}
		return response;
	}

	/**
	 * Same filter gate and null handling as getActiveRequests, for the SQL queries now running on
	 * the node.
	 */
	public JsonNode getActiveSqlQueries(String instanceId) throws PMTGenericException {

		InstanceHeartbeat htBeat = getInstance(instanceId);

		if (htBeat != null && !getMonitoringForGlobalFilter(htBeat.getClusterId(), htBeat.getGroupId(), instanceId)) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.13"));
		}

		String activeSqlQueries = callNode(instanceId,
				"/pms?module=active_request_monitor&action=fetch_active_queries");
		if (activeSqlQueries == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.6"));
		}
		return JSONConverter.INSTANCE.toJson(activeSqlQueries);
	}

	/**
	 * Application names for the instance from the shared getList helper, returned as a JSON array.
	 */
	public JsonNode getApplicationsList(String clusterId, String groupId, String instanceId) {
		return JSONConverter.INSTANCE
				.toJson(JSONConverter.INSTANCE.toJsonString(getList(clusterId, groupId, instanceId, "applications", null)));
	}

	/**
	 * scope is passed to the node's memory monitor encoded; a null reply becomes an error node.
	 */
	public JsonNode getMemoryFootPrint(String instanceId, String scope) throws PMTGenericException {
		String memoryFootPrint = callNode(instanceId, "/pms?module=memory_monitor&scope=" + encodeParam(scope));
		if (memoryFootPrint == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.7"));
		}
		return JSONConverter.INSTANCE.toJson(memoryFootPrint);
	}

	/**
	 * The node's raw reply is taken as the new dump id and wrapped as heap_dump_id.
	 */
	public JsonNode takeHeapDump(String instanceId, String userName) throws PMTGenericException {
		String heapDumpId = callNode(instanceId, "/pms?module=heap_dump&action=take&username=" + encodeParam(userName));
		if (heapDumpId == null) {
			return JSONConverter.INSTANCE.getNode("error", Messages.getString("InstanceDao.8"));
		}
		return JSONConverter.INSTANCE.getNode("heap_dump_id", heapDumpId);
	}

	/**
	 * The node's reply is wrapped under "gc" as is, with no null check.
	 */
	public JsonNode invokeGC(String instanceId) throws PMTGenericException {
		String gc = callNode(instanceId, "/pms?module=gc&action=take");
		return JSONConverter.INSTANCE.getNode("gc", gc);
	}

	/**
	 * Sends an update_config ping in one of three forms. global_filter=default is used only for
	 * action "default" when the server should reload; other global actions send global with the
	 * action; non-global updates send the instance id itself.
	 */
	public void updateNodeSettings(String instanceId, String settingType, boolean global, String action)
			throws PMTGenericException {

		if (global) {
			if ("default".equals(action) && shouldCFServerReloadMailSettings(instanceId)) {
				pingActiveCFNode(instanceId,
						"module=ping&event=update_config&setting_type=" + encodeParam(settingType) + "&global_filter=default");
			} else {
				pingActiveCFNode(instanceId, "module=ping&event=update_config&setting_type=" + encodeParam(settingType)
						+ "&global_filter=global&action=" + encodeParam(action));
			}
		} else {
			pingActiveCFNode(instanceId,
					"module=ping&event=update_config&setting_type=" + encodeParam(settingType) + "&global_filter=" + encodeParam(instanceId));
		}
	}

	/**
	 * True only for an instance that has a heartbeat and no generic settings entry under its
	 * config id. Unknown instances return false.
	 */
	private boolean shouldCFServerReloadMailSettings(String instanceId) {
		InstanceHeartbeat heartBeat = getInstance(instanceId);
		if (heartBeat != null) {
			if (GlobalConfig.INSTANCE.getGenericSettings().containsKey(getConfigId(heartBeat))) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Config id precedence: cluster id, then group id, then the instance's own id.
	 */
	private String getConfigId(InstanceHeartbeat heartBeat) {
		if (heartBeat.getClusterId() != null) {
			return heartBeat.getClusterId();
		}
		if (heartBeat.getGroupId() != null) {
			return heartBeat.getGroupId();
		}
		return heartBeat.getInstanceId();
	}

	/**
	 * Thread dump history for a user and instance over the time window, aggregated from the
	 * thread_dumps index.
	 */
	public JsonNode getThreadDumpHistory(String userName, String instanceId, String minTime, String maxTime) {
		String query = QueryBuilder.getQuery("thread-dump-history",
				Arrays.asList("username", "instance_id", "min_time", "max_time"),
				Arrays.asList(userName, instanceId, minTime, maxTime));
		return makeQuery("thread_dumps", "all_dumps", query, "aggregations");
	}

	/**
	 * Same zero-based paging as thread dump results: from = pageSize * pageNumber, with neither
	 * Integer allowed to be null.
	 */
	public JsonNode getHeapDumpHistory(String userName, String instanceId, String minTime, String maxTime,
			Integer pageNumber, Integer pageSize) {
		String query = QueryBuilder._getQuery("heap-dump-history",
				Arrays.asList("username", "instance_id", "min_time", "max_time", "from", "size"),
				Arrays.asList(userName, instanceId, minTime, maxTime, pageSize * pageNumber, pageSize));
		return makeQuery("misc_data", "heap_dumps", query, null);
	}

	/**
	 * The reply is the node_system document with a status field added, and group id and name added
	 * when the heartbeat has a group. Active or Inactive comes from the heartbeat freshness check.
	 */
	public JsonNode getSystemInfo(String instanceId) throws PMTGenericException {
		JsonNode response = getRequest("misc_data", "node_system", instanceId + "-system");
		if (response == null) {
			throw new PMTGenericException(Messages.getString("InstanceDao.10"));
		}
		String status = "Inactive";
		if (checkInstanceUp(instanceId)) {
			status = "Active";
		}
		InstanceHeartbeat iHeartbeat = getInstance(instanceId);
		if (iHeartbeat != null && iHeartbeat.getGroupId() != null) {
			((ObjectNode) response).set("group_id", JsonNodeFactory.instance.textNode(iHeartbeat.getGroupId()));
			((ObjectNode) response).set("group_name", JsonNodeFactory.instance.textNode(iHeartbeat.getGroupName()));
		}
		return ((ObjectNode) response).set("status", JsonNodeFactory.instance.textNode(status));
	}

	/**
	 * Read-modify-write of the heartbeat document: health_config is replaced by the parsed JSON,
	 * art_baseline is set, and the document is indexed back under the same id. Any failure gives a
	 * failure message instead of an exception.
	 */
	public JsonNode updateInstance(String instanceId, long baseline, String healthConfig) throws PMTGenericException {

		try {
			JsonNode object = JSONConverter.INSTANCE
					.toJson(ElasticSearchClient.INSTANCE.get("misc_data", "instance-heartbeat", instanceId));
			JsonNode source = object.get("_source");
			JsonNode healthConfigObject = JSONConverter.INSTANCE.toJson(healthConfig);

			((ObjectNode) source).replace("health_config", healthConfigObject);
			((ObjectNode) source).put("art_baseline", baseline);
			ElasticSearchClient.INSTANCE.index(source.toString(), "misc_data", "instance-heartbeat", instanceId);

			return JSONConverter.INSTANCE.getNode("message", Messages.getString("InstanceDao.11"));
		} catch (Exception ex) {
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("InstanceDao.12"));
		}
	}

	/**
	 * Removal order: detach from its group, stop monitoring on the node, mark tracking off in the
	 * heartbeat, then delete the configurations and stored data. If disabling monitoring fails,
	 * the heartbeat is still updated before the error is thrown.
	 */
	public JsonNode removeStandaloneInstance(String instanceId) throws PMTGenericException {
		handleGroupCase(instanceId);
		try {
			disableNodeMonitoring(instanceId);
		} catch (PMTGenericException ex) {
			disableNodeTrackingInHeartBeat(instanceId);
			throw new PMTGenericException(Messages.getString("InstanceDao.error_removing_instance"));
		}
		Response response = disableNodeTrackingInHeartBeat(instanceId);
		// Data is deleted only after the heartbeat update succeeds, so a failed update leaves the
		// stored history in place.
		if (response.getStatus() == ClientConstants.STATUS_OK) {
			removeConfigurations(instanceId);
			String query = QueryBuilder.getHardDeleteQuery(null, null, instanceId, null, null, null);
			// The hard delete covers request, connector and non-request documents in every
			// request-data-* index for this instance.
			deleteByQuery("request-data-*", "request,connector,non-request", query);
			deleteRelatives(null, null, instanceId);
			deleteThreadDumpHeapDumpHistory(null, null, instanceId);
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("InstanceDao.9"));
		} else
			throw new PMTGenericException(Messages.getString("InstanceDao.error_removing_instance"));
	}

	/**
	 * If several heartbeats share the id, the last one's group wins. The iterator removes matches
	 * in place, avoiding ConcurrentModificationException, and the edited group is POSTed back. The
	 * return value is always "instance".
	 */
	private String handleGroupCase(String instanceId) {
		String groupId = null;
		for (InstanceHeartbeat instanceHeartbeat : allCFNodes) {
			if (instanceId.equals(instanceHeartbeat.getInstanceId())) {
				groupId = instanceHeartbeat.getGroupId();
			}
		}
		if (groupId != null) {
			Group group = getGroup(groupId);
			List<Instance> groupInstances = group.getInstances();
			Iterator<Instance> it = groupInstances.iterator();
			while (it.hasNext()) {
				Instance instance = it.next();
				if (instanceId.equals(instance.getInstanceId())) {
					it.remove();
				}
			}
			group.setInstances(groupInstances);
			call(Arrays.asList("misc_data", "group_config_data", groupId),
					JSONConverter.INSTANCE.toJsonString(group), "POST");
		}
		return "instance";
	}

	/**
	 * Assigns the static heartbeat list that getInstance(String) and handleGroupCase scan.
	 */
	public void setAllCFNodes(List<InstanceHeartbeat> allCFNodes) {
		InstanceDao.allCFNodes = allCFNodes;
	}

	public Map<String, HealthConfig> getAllCFHealthConfig() {
		return allCFHealthConfig;
	}

	/**
	 * Replaces the whole per-instance health config map that health computation reads.
	 */
	public void setAllCFHealthConfig(ConcurrentHashMap<String, HealthConfig> allCFHealthConfig) {
		this.allCFHealthConfig = allCFHealthConfig;
	}

	public Map<String, InstanceHealth> getAllCFHealth() {
		return allCFHealth;
	}

	/**
	 * Replaces the health cache; later reads and refreshes use the new map.
	 */
	public void setAllCFHealth(ConcurrentHashMap<String, InstanceHealth> allCFHealth) {
		this.allCFHealth = allCFHealth;
	}

	/**
	 * Sets the tracking flag in both the heartbeat map and any cached health entry, so reads agree
	 * before the next refresh.
	 */
	public void setTrakingEnabledInMemory(String instanceId) {
		InstanceHeartbeat instHeartBeat = instanceIdToInstance.get(instanceId);
		if(instHeartBeat!=null)
			instHeartBeat.setTrakingEnabled(true);
		if (allCFHealth.containsKey(instanceId))
			allCFHealth.get(instanceId).setTrakingEnabled(true);
	}

	/**
	 * Per-instance health configs, keyed by instance id; a missing key makes health use the
	 * built-in default.
	 */
	Map<String, HealthConfig> allCFHealthConfig = new ConcurrentHashMap<>();
	/**
	 * Cached health per instance id, filled by getInstanceHealth and refreshAllCFNodesHealth.
	 */
	Map<String, InstanceHealth> allCFHealth = new ConcurrentHashMap<>();
	/**
	 * Source of datasource names for getCFMetrics.
	 */
	private DatabaseDao dbDao = (DatabaseDao) DaoFactory.getDao("database");
	static final Logger LOG = LogManager.getLogger(InstanceDao.class);

}
