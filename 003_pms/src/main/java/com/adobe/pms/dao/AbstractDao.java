/*
 * Serves as the shared base for data-access classes that read and write monitoring data in
 * Elasticsearch and send HTTP calls to monitored nodes. Queries are built by QueryBuilder, sent
 * through the ElasticSearchClient singleton and turned into JsonNode or beans by JSONConverter.
 * Static caches of heartbeats, clusters and groups are shared by every subclass instance.
 * getAllCFNodes must run before any lookup by instance id, because getInstance and every node call
 * depend on the map it fills. Node calls turn an instance id into a host address, pick HTTP or
 * HTTPS from its heartbeat and send the instance uuid as a header.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.Bucket;
import com.adobe.pms.bean.Cluster;
import com.adobe.pms.bean.Group;
import com.adobe.pms.bean.Instance;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.bean.StaticListItem;
import com.adobe.pms.cf.ColdFusionClient;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.es.client.ClientConstants;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GlobalConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDao {

	static final Logger LOG = LogManager.getLogger(AbstractDao.class);
    /**
     * Replaced as a whole on each getAllCFNodes call, never changed in place, so readers see
     * either the old list or the new one.
     */
    protected static List<InstanceHeartbeat> allCFNodes = new ArrayList<>();
	/**
	 * Stays null until getAllCFNodes first runs; getInstanceUuid checks for null, but getInstance
	 * and everything that calls it require the map to be filled.
	 */
	protected static Map<String, InstanceHeartbeat> instanceIdToInstance = null;
	/**
	 * Filled lazily by getCluster and read as is by getClusterFromGlobalFilter; only non-null
	 * clusters are stored, and nothing in this class removes entries.
	 */
	protected static Map<String, Cluster> clusterIdVsCluster = new ConcurrentHashMap<>();
	protected static Map<String, Group> groupIdVsGroup = new ConcurrentHashMap<>();
	/**
	 * 30 minutes in milliseconds (1,800,000); getIndex moves the end of a relative window back by
	 * this amount.
	 */
	private long frontEndDelay = 30l * 60l * 1000l;
	
	/**
	 * A month is counted as 30 days, so 2,592,000 seconds; these constants are used only by
	 * getSecondsFromTimeInterval.
	 */
	int SECONDS_IN_MONTH = 30 * 24 * 60 * 60;
	int SECONDS_IN_WEEK = 7 * 24 * 60 * 60;
	int SECONDS_IN_DAY = 24 * 60 * 60;
	int SECONDS_IN_HOUR = 60 * 60;
	int SECONDS_IN_MINUTE = 60;

	/**
	 * Fetches up to 10000 heartbeat documents in one search and reads each "_source" under
	 * hits.hits. It rebuilds the id map and the node list from scratch, so nodes missing from the
	 * result also disappear from every lookup.
	 */
	public List<InstanceHeartbeat> getAllCFNodes() {
	    JsonNode response = getRequest("misc_data", "instance-heartbeat", "_search?size=10000");
		List<InstanceHeartbeat> instanceHeartBeatList  = JSONConverter.INSTANCE.toInstanceHeartBeatList(JSONConverter.INSTANCE.toJsonString(response), Arrays.asList( "hits", "hits" ), "_source");
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		// A heartbeat counts as reporting to this server's own search store when the host matches
		// without regard to case and the configured port, turned into a string, equals its port
		// string.
		Predicate<InstanceHeartbeat> isMyOwnES = instanceHeartbeat -> pmsConfig.getElasticSearchHost().equalsIgnoreCase(instanceHeartbeat.getEsHost()) &&
		    String.valueOf(pmsConfig.getElasticSearchPort()).equalsIgnoreCase(instanceHeartbeat.getEsPort());
		// Collectors.toMap throws IllegalStateException if two heartbeats share an instance id,
		// and in that case neither static field is replaced.
		instanceIdToInstance = instanceHeartBeatList.stream().collect(Collectors.toMap(y -> y.getInstanceId(), y->y)); //map instance id to heartbeat
		instanceHeartBeatList.stream().filter(isMyOwnES).forEach(x -> x.setMyownEs(true));

		allCFNodes = instanceHeartBeatList;
        return allCFNodes;
	}
	
	public Map<String, InstanceHeartbeat> getInstanceMap(){
	    return instanceIdToInstance;
	}

	/**
	 * Returns null both when the map has not been filled yet and when the id is unknown, so
	 * callNode may send a null uuid header.
	 */
	public String getInstanceUuid(String instanceId) {
        if (instanceIdToInstance!=null && instanceIdToInstance.get(instanceId)!=null) {
            return instanceIdToInstance.get(instanceId).getUuid();
        }
        return null;
    }

	/**
	 * Parses the raw string returned by _makeQuery; the filterPath argument limits which parts of
	 * the response come back, for example only "aggregations".
	 */
	public JsonNode makeQuery(String index, String type, String query, String filterPath) {
        return JSONConverter.INSTANCE.toJson(_makeQuery(index, type, query, filterPath));
	}
	
	public String _makeQuery(String index, String type, String query, String filterPath) {
	    return ElasticSearchClient.INSTANCE.query(index, type, query, filterPath);
	}
	
	

	/**
	 * Read-through cache: on a miss the cluster document is fetched by id and stored only when it
	 * parses to a non-null Cluster, so an unknown id is fetched again on every call.
	 */
	public Cluster getCluster(String clusterId) {
		if(clusterIdVsCluster.get(clusterId)==null) {
			Cluster cluster = JSONConverter.INSTANCE.toClusterObject(ElasticSearchClient.INSTANCE.get("misc_data", "cluster_config_data", clusterId));
			if(cluster!=null)
				clusterIdVsCluster.put(clusterId, cluster);
		}
		return clusterIdVsCluster.get(clusterId);
	}
	
	/**
	 * Works like getCluster, for group documents.
	 */
	public Group getGroup(String groupId) {
		if(groupIdVsGroup.get(groupId)==null) {
			Group group = JSONConverter.INSTANCE.toGroupObject(ElasticSearchClient.INSTANCE.get("misc_data", "group_config_data", groupId));
			if(group!=null)
				groupIdVsGroup.put(groupId, group);
		}
		return groupIdVsGroup.get(groupId);
	}
	
	/**
	 * Looks only at the cache and never fetches, so it returns null for a cluster that getCluster
	 * has not loaded since startup.
	 */
	public Cluster getClusterFromGlobalFilter(String globalFilter){
	    return clusterIdVsCluster.get(globalFilter);
	}
	
	public Group getGroupFromGlobalFilter(String globalFilter){
        return groupIdVsGroup.get(globalFilter);
    }

	public JsonNode getRequest(String index, String type, String id) {
        return JSONConverter.INSTANCE.toJson(_getRequest(index, type, id));
	}

	public JsonNode getRequest(String index) {
	    return JSONConverter.INSTANCE.toJson(_getRequest(index));
	}

	protected String _getRequest(String index, String type, String id, List<String> paramNames, List<String> paramValues){
        return ElasticSearchClient.INSTANCE.get(index, type, id, paramNames, paramValues);
    }

	public String _getRequest(String index, String type, String id) {
        return ElasticSearchClient.INSTANCE.get(index, type, id);
    }

	public String _getRequest(String index){
        // Passing null type and id asks the client for the index as a whole.
        return ElasticSearchClient.INSTANCE.get(index, null, null);
    }

	/**
	 * A null client response is turned into a 500 with a fixed error message; otherwise the
	 * store's status code is passed on with the success message, even when that code is not 2xx.
	 */
	public Response update(String index, String type, String id, String query) {
		LOG.debug(Messages.getString("AbstractDao.1")+index+"/"+type+"/"+id); //$NON-NLS-1$
		int status = ClientConstants.STATUS_OK;
		String message = Messages.getString("AbstractDao.4"); //$NON-NLS-1$
		org.elasticsearch.client.Response response = ElasticSearchClient.INSTANCE.updateDocument(index, type, id, query);
		if(response==null) {
			message = "an error occured while processing your request";
			status = 500;
		}
		else
			status = response.getStatusLine().getStatusCode();
		return Response.status(status).entity(JSONConverter.INSTANCE.getNode(Messages.getString("AbstractDao.5"),message)).build(); //$NON-NLS-1$
	}
	
	/**
	 * Unlike update, a null response throws, and on success the body carries the document id
	 * instead of a fixed message.
	 */
	public Response upsert(String index, String type, String id, String query) throws PMTGenericException {
        int status = ClientConstants.STATUS_OK;
        String message = Messages.getString("AbstractDao.6"); //$NON-NLS-1$
        LOG.debug(Messages.getString("AbstractDao.7")+index+"/"+type+"/"+id); //$NON-NLS-1$
        org.elasticsearch.client.Response response = ElasticSearchClient.INSTANCE.upsert(index, type, id, query);
        if(response==null) {
        	throw new PMTGenericException("an error occured while processing your request");
        } else {
        	status = response.getStatusLine().getStatusCode();
        	message = id;
        }
        return Response.status(status).entity(JSONConverter.INSTANCE.getNode(Messages.getString("AbstractDao.10"),message)).build(); //$NON-NLS-1$
    }
	
	/** delete from memory as well as elastic search
	 * @param id
	 * @throws PMTGenericException
	 */
	protected void removeConfigurations(String id) throws PMTGenericException {
		// The store is cleared before memory, so if a store delete throws, the in-memory settings
		// stay as they were.
		removeConfigurationFromDataStore(id);
		removeInmemoryConfiguration(id);
	}
	
	private void removeConfigurationFromDataStore(String id) throws PMTGenericException {
		// Deletes the same id from all three settings types; the first delete that throws stops
		// the rest.
		deleteDocument("configuration", "monitor_settings", id);
		deleteDocument("configuration", "generic_settings", id);
		deleteDocument("configuration", "alert_settings", id);
	}
	
	private void removeInmemoryConfiguration(String id) {
		GlobalConfig.INSTANCE.getGenericSettings().remove(id);
		GlobalConfig.INSTANCE.getAlertSettings().remove(id);
		GlobalConfig.INSTANCE.getMonitorSettings().remove(id);

	}

	/**
	 * Makes a single attempt. On failure, if the global invalid-repo flag is set, it is cleared
	 * before the reason is returned, so a later failure does not report the same reason again.
	 */
	public Response call(String index, String api, String query, String method) {
		LOG.debug(Messages.getString("AbstractDao.11")+index+"/"+api); //$NON-NLS-1$
		org.elasticsearch.client.Response response = ElasticSearchClient.INSTANCE.callMethod(Arrays.asList(index, api), query, method);
		if(response!=null)
			return Response.status(response.getStatusLine().getStatusCode()).build();
		LOG.debug(Messages.getString("AbstractDao.16")+index+"/"+api); //$NON-NLS-1$
		
		if(GlobalConfig.INSTANCE.isInvalidRepo()) {
			GlobalConfig.INSTANCE.setInvalidRepo(false);
			String reason  = GlobalConfig.INSTANCE.getRepoCreationFailureReason();
			if(reason==null) {
				// Falls back to a bundled message when no failure reason was recorded.
				reason = Messages.getString("AbstractDao.repo_creation_exception");
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(JSONConverter.INSTANCE.getNode("message", reason)).build();
		}
		
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
	}
	
	/**
	 * Up to three attempts, stopping at the first 2xx. If all three fail, the last status is
	 * returned as it is. Only a null response on the last attempt becomes 500.
	 */
	protected Response call(List<String> urlParts, String query, String method) {
        int retryCount = 3;
        org.elasticsearch.client.Response response = null;
        while(retryCount > 0 && (response == null || response.getStatusLine().getStatusCode() >= 300)) {
            response = ElasticSearchClient.INSTANCE.callMethod(urlParts, query, method);
            retryCount--;
        }
        if(response!=null)
            return Response.status(response.getStatusLine().getStatusCode()).build();
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
	
	/**
	 * Returns the raw response body instead of a JAX-RS Response; the null third argument is
	 * passed to the client as it stands.
	 */
	protected String _call(List<String> urlParts, String query, String method) {
	    return ElasticSearchClient.INSTANCE._callMethod(urlParts, query, null, method);
	}
	
	/**
	 * Returns at once; the result of the asynchronous call is not seen here.
	 */
	protected void callAsynch(List<String> urlParts, String query, String indices) {
        ElasticSearchClient.INSTANCE.callAsynch(urlParts, query, indices);
    }

	protected Response updateByQuery(String index, String type, String query) {
		return Response.status(ElasticSearchClient.INSTANCE.updateByQuery(index, type, query).getStatusLine().getStatusCode()).build();
	}
	
	/**
	 * Fire-and-forget variant: the outcome is not checked, unlike deleteByQuerySynch.
	 */
	protected void deleteByQuery(String index, String type, String query) {
		ElasticSearchClient.INSTANCE.deleteByQuery(index, type, query);
	}
	
	/**
	 * Returns true only when the response's "deleted" count is above zero. A null response, a
	 * count of 0, a body without a "deleted" field (findValue returns null, so asInt throws) or
	 * any parse error all give false.
	 */
	protected boolean deleteByQuerySynch(String index, String type, String query) {
        org.elasticsearch.client.Response response =  ElasticSearchClient.INSTANCE.deleteByQuerySynch(index, type, query);
        if(response == null)
            return false;
        try {
            String responseString = EntityUtils.toString(response.getEntity());
            JsonNode jsonNode = JSONConverter.INSTANCE.toJson(responseString);
            // findValue searches the whole tree and takes the first "deleted" field it finds.
            int deleted = jsonNode.findValue("deleted").asInt();
            if(deleted==0){
                LOG.debug("Deletion successful for ");
                LOG.debug(query);
                return false;
            }
            return true;
        } catch (Throwable ex) {
            LOG.error("error during deserialization of profiling record deletion response : ", ex);
            return false;
        }
    }

	 /**
	  * Keeps only each bucket's key, under "name", in bucket order; other bucket fields are
	  * dropped.
	  */
	 public List<Map<String, String>> extractListFromBuckets(List<Bucket> buckets) {
		 List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		 for(Bucket bucket : buckets) {
			 Map<String, String> map = new HashMap<String, String>();
			 map.put("name", bucket.getKey());
			 list.add(map);
		 }
		 return list;
	 }
	 
	 /**
	  * A null input gives an empty list. Each item is mapped by the first name field that is set:
	  * application name (with art_baseline and health_config), then site name, then data source
	  * name. An item with none of them still adds an empty map.
	  */
	 protected List<Map<String, String>> convertToNamedList(List<StaticListItem> statList){

	        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	        if(statList == null){
	            return list;
	        }
		     		  
	        for (StaticListItem stat : statList) {

				 // A raw HashMap is used so baseline and health config values can be stored even
				 // though the declared element type is Map<String, String>.
				 Map map = new HashMap();

				 if (stat.getApp_name() != null) {
					 map.put("name", stat.getApp_name());
					 map.put("art_baseline", stat.getArtBaseline());
					 map.put("health_config", stat.getHealthConfig());
				 } else if (stat.getSite_name() != null) {
					 map.put("name", stat.getSite_name());
				 } else if (stat.getData_source_name() != null) {
					 map.put("name", stat.getData_source_name());
				 }
				 list.add(map);
			 }
	        return list;
	    }
	
	public Boolean deleteDocument(String index, String type, String id) throws PMTGenericException{
	    return ElasticSearchClient.INSTANCE.deleteDocument(index, type, id);
	    
	}
	
	/**
	 * An empty "{}" aggregation result is replaced with dummy stats from JSONConverter, so callers
	 * always get a populated structure back.
	 */
	public String getRequestStats(String clusterId, String groupId, String instanceId, String timeRange) {
	    
	    String query = QueryBuilder.getQuery("topology-db-stats", Arrays.asList("cluster_id", "group_id", "instance_id", "time_range"), Arrays.asList(clusterId, groupId, instanceId, timeRange));
	    String requestData = _makeQuery("request-data-*", "request", query,"aggregations");
	    if(requestData.equals("{}")){
	        return JSONConverter.INSTANCE.toJsonString(JSONConverter.INSTANCE.getDummyDbExternalStats());
	    }
	    return requestData;
    }
	
	/**
	 * Uses the same four filters as getRequestStats, but returns the parsed result with no dummy
	 * fallback.
	 */
	public JsonNode getExternalServicesStats(String clusterId, String groupId, String instanceId, String timeRange) {
        
        String query = QueryBuilder.getQuery("topology-external-services-stats", Arrays.asList("cluster_id", "group_id", "instance_id", "time_range"), Arrays.asList(clusterId, groupId, instanceId, timeRange));
        return makeQuery("request-data-*", "request", query,"aggregations");
    }
	
	/**
	 * Splits the input into a count and a one-character unit at the end. "5m" gives 5 * 60 =
	 * "300", "2M" gives 2 * 2,592,000 = "5184000", and "h", "d", "w" work the same way. An unknown
	 * unit such as "s" leaves the count as is, so "10s" gives "10". A count that is not a number
	 * throws PMTGenericException.
	 */
	protected String getSecondsFromTimeInterval(String timeInterval) throws PMTGenericException{
	    
        int length = timeInterval.length();
        String unit = timeInterval.substring(length-1);
        int seconds = 1;
        try{
        seconds = Integer.parseInt(timeInterval.substring(0,length-1));
        }catch(NumberFormatException e){
           throw new PMTGenericException(Messages.getString("AbstractDao.15")); //$NON-NLS-1$
        }
        // startsWith is case-sensitive, so "M" (month) and "m" (minute) never match each other.
        if(unit.startsWith("M")){
            seconds = seconds * SECONDS_IN_MONTH;
        } else if(unit.startsWith("w")){
            seconds = seconds * SECONDS_IN_WEEK;
        } else if(unit.startsWith("d")){
            seconds = seconds * SECONDS_IN_DAY;
        } else if(unit.startsWith("h")){
            seconds = seconds * SECONDS_IN_HOUR;
        } else if(unit.startsWith("m")){
            seconds = seconds * SECONDS_IN_MINUTE;
        } 
        return Integer.toString(seconds);
    }

	public JsonNode getSites(String clusterId, String groupId, String instanceId, String loadBalanced) {
		return JSONConverter.INSTANCE.toJson(_getSites(clusterId, groupId, instanceId, null, loadBalanced));
	}
	
	/**
	 * The window is fixed to the last 30 days no matter what the caller shows. Without a site id
	 * only the "connector" type is searched; with one, "request" is searched as well.
	 */
	public String _getSites(String clusterId, String groupId, String instanceId, String siteId, String loadBalanced){
	    String query = QueryBuilder.getQuery("topology-sites-info",
                Arrays.asList("cluster_id", "group_id", "instance_id", "site_id", "min_time", "load_balanced"),
                Arrays.asList(clusterId, groupId, instanceId, siteId, "now-30d", loadBalanced));
	    if(siteId==null){
	        return _makeQuery("request-data-*", "connector", query, "aggregations");
	    }
	    return  _makeQuery("request-data-*", "connector,request", query, "aggregations");
	}

	public JsonNode getHomePageTimeSeries(String clusterId, String groupId, String instanceId,
										  String minTime, String maxTime, String timeInterval) throws PMTGenericException{
		// Runs first so that a bad interval throws before any query is built or sent.
		String seconds = getSecondsFromTimeInterval(timeInterval);

		// The scope's baseline from getBaseLine goes into the template as "user_baseline" and may
		// be null when the cluster, group or instance is not found.
		String query = QueryBuilder._getQuery("home-page-time-series", Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "seconds","user_baseline"),
				Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, seconds,getBaseLine(clusterId,groupId, instanceId)));

		return makeQuery(getIndex(minTime, maxTime), "request,connector", query, "aggregations");
	}


	/**
	 * Scores in steps: at or below lowerLimit gives 100, then each band of width interval above it
	 * takes off one scoreInterval, and above five bands gives 0; -1 is kept as -1. Example with
	 * lowerLimit 100, interval 50, scoreInterval 15: metric 180 falls in (150, 200], so the score
	 * is 100 - 2*15 = 70. The passed-in score comes back only when no branch matches, as for NaN.
	 */
	protected int getScoreFromMetric(double metric, int score, double lowerLimit, double interval, double scoreInterval) {
		if (metric == -1){
			score = -1;
		} else if (metric <= lowerLimit) {
			score = 100;
		} else if ((metric > lowerLimit) && (metric <= (lowerLimit + interval))) {
			score = (int) (100 - scoreInterval);
		} else if ((metric > (lowerLimit + interval)) && (metric <= (lowerLimit + 2 * interval))) {
			score = (int) (100 - 2 * scoreInterval);
		} else if ((metric > (lowerLimit + 2 * interval)) && (metric <= (lowerLimit + 3 * interval))) {
			score = (int) (100 - 3 * scoreInterval);
		}else if ((metric > (lowerLimit + 3 * interval)) && (metric <= (lowerLimit + 4 * interval))) {
			score = (int) (100 - 4 * scoreInterval);
		} else if ((metric > (lowerLimit + 4 * interval)) && (metric <= (lowerLimit + 5 * interval))) {
			score = (int) (100 - 5 * scoreInterval);
		} else if (metric > (lowerLimit + 5 * interval)) {
			score = 0;
		}
		return score;
	}
	
	/**
	 * Builds a comma-separated list of daily indices named request-data-YYYY-MM-DD that cover the
	 * window. It falls back to the "request-data-*" wildcard for a null minTime, month or year
	 * ranges, times it cannot parse, an empty list, or a list longer than 700 characters.
	 */
	public String getIndex(String minTime, String maxTime) {
	    
	    if(minTime==null || minTime.contains("M") || minTime.contains("y")) {
	        return "request-data-*";
	    }
	    long maxMillis;
        long minMillis;
        try{
            // For a relative window, minTime from its fifth character on is read as an interval:
            // "now-2d" gives "2d", 172,800 seconds. The window then ends frontEndDelay before now
            // and starts 172,800,000 ms before that end. Mixing a relative and an absolute time
            // makes parseLong throw, which leads to the wildcard.
            if(minTime.startsWith("now") && maxTime.startsWith("now")) {
                maxMillis = System.currentTimeMillis() - frontEndDelay;
                minMillis = maxMillis - Long.parseLong(getSecondsFromTimeInterval(minTime.substring(4))) * 1000;
            } else {
                minMillis = Long.parseLong(minTime);
                maxMillis = Long.parseLong(maxTime);
            }
        } catch (Throwable e) {
            return "request-data-*";
        }

	    // Days are taken in the JVM default time zone, so the index names follow local calendar
	    // days.
	    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
	    calendar.setTimeInMillis(minMillis);
        
	    int minYear = calendar.get(Calendar.YEAR);
        int minMonth = calendar.get(Calendar.MONTH)+1;
        int minDate = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeInMillis(maxMillis);
        int maxYear = calendar.get(Calendar.YEAR);
        int maxMonth = calendar.get(Calendar.MONTH)+1;
        int maxDate = calendar.get(Calendar.DAY_OF_MONTH);
        String index = "";
        // Only the first year starts at minMonth and the later ones start at January. In the same
        // way, only minMonth starts at minDate, and every month but maxMonth runs through day 31.
        for(int i=minYear;i<=maxYear;i++){
            int j = minMonth;
            if(minYear<maxYear){
                if(i!=minYear){
                    j = 1;
                }
            }
            int month = i==maxYear ? maxMonth : 12;
            for(;j<=month;j++){
                int k = minDate;
                if(!(minMonth==maxMonth)){
                    if(j!=minMonth){
                        k = 1;
                    }
                }
                int date = j==maxMonth ? maxDate : 31;
                for(; k<=date; k++){
                    String monthSep = "-";
                    String dateSep = "-";
                    // Pads month and day to two digits: month 3, day 5 gives "-03-05".
                    if(j<10)
                        monthSep = "-0";
                    if(k<10)
                        dateSep = "-0";
                    index+="request-data-"+i+monthSep+j+dateSep+k+",";
                }
            }
        }
        LOG.debug("index : "+index); //$NON-NLS-1$
        try {
            // Removes the trailing comma. If the window produced no days, the string is empty,
            // substring throws, and the catch returns the wildcard.
            String derivedIndex = index.substring(0, index.length() - 1);
            // Each entry takes 24 characters with its comma, so 29 days make 695 characters and
            // are kept, while 30 days make 719 and switch to the wildcard.
            if(derivedIndex.length()<=700) {
                return derivedIndex;
            }else {
                return "request-data-*";
            }
        } catch (Exception e) {
            return "request-data-*";
        }
    }

	public Boolean deleteRelatives(String clusterId, String groupId, String instanceId) throws PMTGenericException {
        String query = QueryBuilder.getRelativesDeleteQuery(clusterId, groupId, instanceId);
        // One delete-by-query over three types together; true only if at least one document was
        // deleted.
        return deleteByQuerySynch("misc_data", "applications,databases,sites", query);
    }
	
	public void deleteThreadDumpHeapDumpHistory(String clusterId, String groupId, String instanceId) throws PMTGenericException {
	    // The same hard-delete query is run against both the heap dump and thread dump stores;
	    // their results are ignored.
	    String query = QueryBuilder.getHardDeleteQuery(clusterId, groupId, instanceId, null, null, null);
	    deleteByQuerySynch("misc_data", "heap_dumps", query);
	    deleteByQuerySynch("thread_dumps", "all_dumps", query);
	}

    /**
     * Expects exactly three ':'-separated parts, otherwise returns a bundled message string
     * instead of an address. For "a:b:c" it returns "a:c", or "a:c/b" when the heartbeat is marked
     * J2EE.
     */
    protected String getInstanceFromInstanceId(String instanceId) {
        String[] parts = instanceId.split(":");
        if(parts.length !=3){
        	LOG.debug(Messages.getString("AbstractDao.14")); //$NON-NLS-1$
        	return Messages.getString("AbstractDao.2"); //$NON-NLS-1$
        }
        
        InstanceHeartbeat instance = getInstance(instanceId);
        
        if(instance!=null && instance.isJ2EE()){
            return parts[0]+":"+parts[2]+"/"+parts[1];
        }
        return parts[0]+":"+parts[2];
    }
    
    /**
     * minTime and maxTime are not used; the list comes from the static application documents.
     */
    public List<Map<String, String>> getApplicationsList(String clusterId, String groupId, String instanceId, String minTime, String maxTime, String rest) {
        return getList(clusterId, groupId, instanceId, "applications", rest);
    }

	/**
	 * The list type picks the misc_data type to search, and each hit's "_source" is turned into
	 * named maps. Any other value returns an empty list without querying.
	 */
	protected List getList(String clusterId, String groupId, String instanceId, String typeOfList, String rest) {
		String responseString = null;
		String query = QueryBuilder.getQuery("generic-list", Arrays.asList("cluster_id", "group_id", "instance_id", "rest"), Arrays.asList(clusterId, groupId, instanceId, rest));
		if("applications".equals(typeOfList)) {
			responseString = _makeQuery("misc_data", "applications", query, null);
			List<StaticListItem> applicationsList = JSONConverter.INSTANCE.getAllNodes(JSONConverter.INSTANCE.getJsonNode(responseString, Arrays.asList("hits", "hits")), "_source", StaticListItem.class);
			return convertToNamedList(applicationsList);
		} else if("sites".equals(typeOfList)) {
			responseString = _makeQuery("misc_data", "sites", query, null);
			List<StaticListItem> sitesList = JSONConverter.INSTANCE.getAllNodes(JSONConverter.INSTANCE.getJsonNode(responseString, Arrays.asList("hits", "hits")), "_source", StaticListItem.class);
			return convertToNamedList(sitesList);
		} else if("databases".equals(typeOfList)) {
			responseString = _makeQuery("misc_data", "databases", query, null);
			List<StaticListItem> databaseList = JSONConverter.INSTANCE.getAllNodes(JSONConverter.INSTANCE.getJsonNode(responseString, Arrays.asList("hits", "hits")), "_source", StaticListItem.class);
			return convertToNamedList(databaseList);
		}
		
		return new ArrayList<>();
	}
	
	public InstanceHeartbeat getInstance(String instanceId) {
	    return instanceIdToInstance.get(instanceId);
	}
	
	/**
	 * Uses the narrowest scope given, in order cluster, group, instance. Returns null when the
	 * chosen entity cannot be found rather than falling back to the next scope.
	 */
	public Long getBaseLine(String clusterId, String groupId, String instanceId) {
		long baseline = 0;
		if(clusterId!=null){
			Cluster cluster = getCluster(clusterId);
			if(cluster==null)
				return null;
			baseline = cluster.getArtBaseline();
		}else if(groupId!=null){
			Group group = getGroup(groupId);
			if(group==null)
				return null;
			baseline = group.getArtBaseline();
		}else{
		    InstanceHeartbeat inst = getInstance(instanceId);
			if(inst==null)
				return null;
			baseline = inst.getArtBaseline();
		}
		return baseline;
	}

	/**
	 * The application document id is the name joined to the narrowest given scope id with "_", for
	 * example "app_c1" when clusterId is "c1".
	 */
	protected Long getAppBaseLine(String clusterId, String groupId, String instanceId,String appName){
		String id = "";
		if(clusterId != null){
			 id = appName+"_"+clusterId;
		}else if(groupId != null){
			 id = appName+"_"+groupId;
		}else{
			 id = appName+"_"+instanceId;
		}
		StaticListItem appObj = JSONConverter.INSTANCE.toStaticItem(ElasticSearchClient.INSTANCE.get("misc_data", "applications", id));
		if(appObj==null)
			return null;
		return appObj.getArtBaseline();
	}

	/**
	 * Builds its id in the same way as getAppBaseLine, but reads the data source document from
	 * "databases".
	 */
	protected Long getDBBaseLine(String clusterId, String groupId, String instanceId,String datasourceName){
		String id = "";
		if(clusterId != null){
			id = datasourceName+"_"+clusterId;
		}else if(groupId != null){
			id = datasourceName+"_"+groupId;
		}else{
			id = datasourceName+"_"+instanceId;
		}
		StaticListItem datasource = JSONConverter.INSTANCE.toStaticItem(ElasticSearchClient.INSTANCE.get("misc_data", "databases", id));
		if(datasource==null)
			return null;
		return datasource.getArtBaseline();
	}

	/**
	 * Falls back to the "default" monitor settings when the filter has none, and reports true when
	 * neither exists.
	 */
	public boolean isTagMetricsEnabled(String globalFilter) {
		String filter  = globalFilter;
		if(GlobalConfig.INSTANCE.getMonitorSettings().get(filter)==null) {
			filter = "default";
			if(GlobalConfig.INSTANCE.getMonitorSettings().get(filter)==null)
				return true;
		}
		return GlobalConfig.INSTANCE.getMonitorSettings().get(filter).getAdvancedMonitoring().isTagMetrics();
	}
	
	/**
	 * Reads the existing application document and edits its "_source", or an empty object when the
	 * document is missing. It replaces health_config and art_baseline and writes the whole source
	 * back under the same id. Any exception, including an unparseable health config or a document
	 * without "_source", is turned into the failure message.
	 */
	public JsonNode updateApplication(String globalFilter,String app,long baseline,String healthConfig) throws PMTGenericException {
        try {
           
            JsonNode object =JSONConverter.INSTANCE.toJson(ElasticSearchClient.INSTANCE.get("misc_data", "applications", app + "_" + globalFilter));
            JsonNode source = null;
			if(object != null) {
					source = object.get("_source");
			}else {
			    source = JSONConverter.INSTANCE.toJson("{}");//to init object
			}
			JsonNode healthConfigObject = JSONConverter.INSTANCE.toJson(healthConfig);
			((ObjectNode)source).replace("health_config", healthConfigObject);
			((ObjectNode)source).put("art_baseline", baseline);
		
			ElasticSearchClient.INSTANCE.index(JSONConverter.INSTANCE.toJsonString(source),"misc_data", "applications", app + "_" + globalFilter);
            return JSONConverter.INSTANCE.getNode("message", Messages.getString("AbstractDao.18")); //$NON-NLS-1$
        } catch (Exception ex) {
            return JSONConverter.INSTANCE.getNode("message", Messages.getString("AbstractDao.19"));
        }
	}
	
	/**
	 * Sends the caller's json as a partial update to the data source document; failures, including
	 * exceptions, come back as a message node, not as a thrown error.
	 */
	public JsonNode updateDatasource(String globalFilter,String dataSourceName,String json) throws PMTGenericException {
        try {
            ElasticSearchClient.INSTANCE.updateDocument("misc_data", "databases", dataSourceName + "_" + globalFilter, json);

            return JSONConverter.INSTANCE.getNode("message", Messages.getString("AbstractDao.20")); //$NON-NLS-1$
        } catch (Exception ex) {
            return JSONConverter.INSTANCE.getNode("message", Messages.getString("AbstractDao.21"));
        }
    }
	
	public JsonNode getApplicationsOverview(String clusterId, String groupId, String instanceId, String minTime, String maxTime, String timeInterval, List<Map<String, String>> applications) {
	    
	    // The filter path drops the "all" sub-buckets from both the per-application and the
	    // time-series aggregations and keeps the rest.
	    String query = QueryBuilder._getQuery("cluster-applications-stats", Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "applications_list"), Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, applications));
        return makeQuery(getIndex(minTime, maxTime), "request", query, "-aggregations.applications.buckets.all,-aggregations.timeseries.buckets.applications.buckets.all,aggregations");
    }
	
	/**
	 * Removes the node from the in-memory scanned set first, then sets the heartbeat's
	 * "traking_enabled" field, under that exact name, to "false" in the store.
	 */
	public Response disableNodeTrackingInHeartBeat(String instanceId){
	    Set<String> scannedCFNodes = ServiceFactory.getMultiCastService().getScannedCFNodes();
        if (scannedCFNodes!=null && !scannedCFNodes.isEmpty()) {
            scannedCFNodes.remove(instanceId);
         }
        String query = QueryBuilder.getUpdateRequestBody(Arrays.asList("traking_enabled"), Arrays.asList("false"));
        return update("misc_data", "instance-heartbeat", instanceId, query);
	}
	
	protected void disableNodeMonitoring(String instanceId) throws PMTGenericException{
		
	    // The result is ignored; after three failed attempts callNodeWithRetry returns null
	    // without throwing.
	    callNodeWithRetry(instanceId, "/pms?module=disable_monitoring");
	}
	
	/**
	 * Builds an unread, active alert with a random id and the same fixed text for criterion, name
	 * and type; it is flagged as a recovery alert.
	 */
	protected Notification createInstanceUnreachableAlert(String instanceId){
        Notification notification=new Notification();
        notification.setAlertId(UUID.randomUUID());
        notification.setInstanceId(instanceId);
        notification.setCriterion("Instance Not Reachable");
        notification.setMessage(Messages.getString("AbstractDao.node")+" "+instanceId+" "+Messages.getString("AbstractDao.node_unreachable"));
        notification.setName("Instance Not Reachable");
        notification.setRead(false);
        notification.setTimeStamp(System.currentTimeMillis());
        notification.setAlertState("Active");
        notification.setType("Instance Not Reachable");
        notification.setRecoveryAlert(true);
        return notification;
    }

	/**
	 * Calls the instance with a GET request and returns the body of an OK response.
	 * @param instanceId
	 * @param url
	 * @throws PMTGenericException
	 */
    protected String callNode(String instanceId, String url) throws PMTGenericException {
    	HttpClient client = ColdFusionClient.INSTANCE.getHttpClient();
        String node = getInstanceFromInstanceId(instanceId);
        String uuid = getInstanceUuid(instanceId);
        HttpResponse response = null;
        String result = null;
        String protocol = getProtocol(instanceId);
        // The URL is the scheme, the address from getInstanceFromInstanceId, and the given path
        // including its query string.
        String cfUrl = protocol + node + url;
		HttpGet getRequest = new HttpGet(cfUrl);
		getRequest.addHeader("uuid", uuid);
        try {
        	response = client.execute(getRequest);
			if(response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
				result = EntityUtils.toString(response.getEntity());
			} else {
				// Reading or consuming the body releases the connection back to the shared client.
				EntityUtils.consume(response.getEntity());
			}
        } catch (Exception ex) {
        	LOG.error(Messages.getString("AbstractDao.exception_trying_to_connect") +cfUrl,ex); //$NON-NLS-1$
			// A refused connection gets its own message so the caller can tell a down node from
			// other failures.
			if(ex instanceof ConnectException) {
				throw new PMTGenericException(Messages.getString("AbstractDao.error_coldfusion_down",instanceId));
			}
			throw new PMTGenericException(Messages.getString("AbstractDao.error_triggering_action",instanceId));
        }
        
        // A non-200 status, or a 200 whose entity is null, leaves result null, and that is
        // reported as a failed action.
        if(result==null) {
			throw new PMTGenericException(Messages.getString("AbstractDao.error_triggering_action",instanceId));
        }
        return result;
    }

	/**
	 * HTTPS if the instance has it enabled, otherwise HTTP
	 * @param instanceId
	 * @return
	 */
    public String getProtocol(String instanceId) {
    	// An instance with no heartbeat loaded falls back to plain HTTP.
    	String protocol = "http://";
		InstanceHeartbeat heartBeat = getInstance(instanceId);
		if(heartBeat!=null && heartBeat.isHttpsEnabled()) {
			protocol = "https://";
		}
		return protocol;
	}

    /**
     * Makes up to three attempts with a one-second pause after each failure, including the last
     * one, so three failures take about three seconds plus request time before null is returned.
     */
    protected String callNodeWithRetry(String instanceId, String url) {
		int retry = 3;
		while(retry>0) {
			try {
				return callNode(instanceId,url);
			} catch (PMTGenericException e) {
				retry--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {}
			}
		}
		return null;
	}

	/**
	 * Looks up the filter as a group first, then as a cluster, then as an instance, and calls
	 * every member instance. Only cached groups and clusters are found, so an unloaded one is
	 * treated as an instance id.
	 */
	public void informNodesAboutRemoval(String globalFilter, String url) {
	    Group group = getGroupFromGlobalFilter(globalFilter);
	    if(group==null){
	        Cluster cluster = getClusterFromGlobalFilter(globalFilter);
	        if(cluster==null){
	            InstanceHeartbeat iHeartBeat = getInstance(globalFilter);//get Instance information
	            if(iHeartBeat!=null){
	                callNodeWithRetry(globalFilter, url);
	            }
	        }else{
	            for(Instance instance : cluster.getInstances()) {
	                callNodeWithRetry(instance.getInstanceId(), url);
	            }
	        }
	    }else{
	        for(Instance instance : group.getInstances()) {
                callNodeWithRetry(instance.getInstanceId(), url);
            }
	    }
	}

	/**
	 * For HTTPS, "&protocol=https" is added to the given url before it is joined to the scheme and
	 * node. The body is sent as JSON with the uuid header. Transport failures throw; an unknown
	 * host gets its own message prefix.
	 */
	protected String PostRequestCFNode(String protocol, String node, String url, String payload,String uuid) throws PMTGenericException{
		HttpClient httpClient = ColdFusionClient.INSTANCE.getHttpClient();
		HttpResponse httpresponse = null;
		String response = null;
		if("https://".equals(protocol)) {
			url = url+"&protocol=https";
		}
		String cfUrl = protocol + node + url;
		HttpPost httpPost = new HttpPost(cfUrl);
		httpPost.addHeader("uuid", uuid);
		// Starts at 200, but is always overwritten by the real status when execute succeeds.
		int statusCode = HttpStatus
				.SC_OK;
		StringEntity strEntity = new StringEntity(payload, ContentType.APPLICATION_JSON);
		HttpEntity httpEntity = null;
		httpPost.setEntity(strEntity);
		try {
			httpresponse = httpClient.execute(httpPost);
			statusCode = httpresponse.getStatusLine().getStatusCode();
			httpEntity = httpresponse.getEntity();
			response = EntityUtils.toString(httpEntity);
		} catch (Exception ex) {
				LOG.error(Messages.getString("AbstractDao.16")+cfUrl,ex); //$NON-NLS-1$
				if(ex instanceof UnknownHostException) {
					throw new PMTGenericException("Unknown Host: "+ex.getMessage());
				}
				throw new PMTGenericException(ex.getMessage());
		}
		// 404 and 400 share one message and 403 has its own; the response body is only logged.
		if (statusCode == HttpStatus.SC_NOT_FOUND
				|| statusCode == HttpStatus.SC_BAD_REQUEST) {
			LOG.error(Messages.getString("AbstractDao.24")+node+System.lineSeparator()+response); //$NON-NLS-1$
			throw new PMTGenericException(Messages
					.getString("AbstractDao.24")); //$NON-NLS-1$
		} else if (statusCode == HttpStatus.SC_FORBIDDEN) {
			LOG.error(Messages.getString("AbstractDao.26")+node+System.lineSeparator()+response); //$NON-NLS-1$
			throw new PMTGenericException(Messages
					.getString("AbstractDao.26")); //$NON-NLS-1$
		}
		// Any other non-200 status throws with the node's response body as the message, or a
		// bundled message when that body is empty.
		if(statusCode!=HttpStatus
				.SC_OK) {
			LOG.error(Messages.getString("AbstractDao.16")+node+System.lineSeparator()+response); //$NON-NLS-1$
			if(response!=null && response.isEmpty()){
			    response = Messages.getString("AbstractDao.25");
			}
			throw new PMTGenericException(response);
		}
		return response;
	}

	/**
	 * Prefixes the url with "/pms?" and throws away the response body. Any failure, whatever its
	 * cause, is replaced by one message naming the instance.
	 */
	public void pingActiveCFNode(String instanceId,String url) throws PMTGenericException {
		try {
			callNode(instanceId, "/pms?"+url);
            return;
        } catch (Exception ex) {
            LOG.error(Messages.getString("AbstractDao.8")+instanceId+Messages.getString("AbstractDao.9"),ex); //$NON-NLS-1$ //$NON-NLS-2$

            throw new PMTGenericException(Messages.getString("AbstractDao.8")+instanceId+Messages.getString("AbstractDao.9")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
	
	public JsonNode getRPCOverview(String clusterId, String groupId, String instanceId, String minTime, String maxTime, String timeInterval, String slowRequestCount) {
        // The RPC, SOAP and REST overviews use the same template and differ only in which service
        // flag is passed as true.
        String query = QueryBuilder._getQuery("incoming-services-monitoring-overview", Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "slow_request_count", "rpc"), Arrays.asList(clusterId, groupId, instanceId,  minTime, maxTime, timeInterval, slowRequestCount, true));
        return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
    }

    public JsonNode getSoapOverview(String clusterId, String groupId, String instanceId, String minTime, String maxTime, String timeInterval, String slowRequestCount) {
        String query = QueryBuilder._getQuery("incoming-services-monitoring-overview", Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "slow_request_count", "soap"), Arrays.asList(clusterId, groupId, instanceId,  minTime, maxTime, timeInterval, slowRequestCount, true));
        return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
    }
    
    public JsonNode getRestOverview(String clusterId, String groupId, String instanceId, String minTime, String maxTime, String timeInterval, String slowRequestCount) {
        String query = QueryBuilder._getQuery("incoming-services-monitoring-overview", Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "slow_request_count", "rest"), Arrays.asList(clusterId, groupId, instanceId,  minTime, maxTime, timeInterval, slowRequestCount, true));
        return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
    }
    
    /**
     * Uses the same "default" fallback as isTagMetricsEnabled and returns true when no settings
     * exist at all.
     */
    public boolean isMonitoringEnabled(String globalFilter) {
    	String filter  = globalFilter;
		if(GlobalConfig.INSTANCE.getMonitorSettings().get(filter)==null) {
			filter = "default";
			if(GlobalConfig.INSTANCE.getMonitorSettings().get(filter)==null)
				return true;
		}
    	return GlobalConfig.INSTANCE.getMonitorSettings().get(filter).isMonitoringEnabled();
    }

	/**
	 * Checks the narrowest scope given, in order cluster, group, instance; with all three null it
	 * returns false, not the true default of isMonitoringEnabled.
	 */
	public boolean getMonitoringForGlobalFilter(String cluster, String group, String instance) {
		if (cluster != null) {
			return isMonitoringEnabled(cluster);
		} else if (group != null) {
			return isMonitoringEnabled(group);
		} else if (instance != null) {
			return isMonitoringEnabled(instance);
		}
		return false;
	}

	public void checkAndSetPMTID() {
		ElasticSearchClient.INSTANCE.checkAndSetPMTID();
	}
}
