/*
 * Keeps an in-memory list of applications read from misc_data/applications and a map of computed
 * health per application name, and answers application queries from those two and from request
 * data. getApplicationsList() loads the list, and the filtered lookup, the baseline lookup and
 * refreshAllApplicationsHealth read only that cached list, so they see nothing until it has run.
 * Health is scored from the last five minutes of request aggregations: error percentage and
 * average response time are extracted, each is scored against the application's HealthConfig
 * baselines, and the two scores are combined by their weights. getAppDetails adds the cached
 * baseline and health to a live aggregation result.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.ApplicationHealth;
import com.adobe.pms.bean.HealthConfig;
import com.adobe.pms.bean.StaticListItem;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationDao extends AbstractDao {

    final static Logger LOG = LogManager.getLogger(ApplicationDao.class);
    private static ApplicationDao instance = null;

    /**
     * Replaced wholesale by a new list rather than edited in place, so a loop already walking the
     * old list is not disturbed.
     */
    private List<StaticListItem> allApplicationsList = new ArrayList<>();

    /**
     * Keyed by application name and filled only by refreshAllApplicationsHealth;
     * removeApplicationFromMemory drops entries.
     */
    private Map<String, ApplicationHealth> allApplicationsHealth = new ConcurrentHashMap<>();

    private ApplicationDao() {
    }

    public static synchronized ApplicationDao getInstance() {
        if (instance == null) {
            instance = new ApplicationDao();
        }

        return instance;
    }
    

    public List<StaticListItem> getApplicationsList() {
        String query = QueryBuilder.getQuery("generic-list", Arrays.asList(), Arrays.asList());
        String responseString = _makeQuery("misc_data", "applications", query, null);
        List<StaticListItem> allAppsList = JSONConverter.INSTANCE.getAllNodes(
                JSONConverter.INSTANCE.getJsonNode(responseString, Arrays.asList("hits", "hits")), "_source",
                StaticListItem.class);

        // If conversion yields null, the previous cached list is kept and returned instead of
        // being cleared.
        if(allAppsList != null) {
            allApplicationsList=allAppsList;
        }
        return allApplicationsList;
    }
    

    public List<Map<String, String>> getApplicationsList(String clusterId, String groupId, String instanceId) {
        List<StaticListItem> result = new ArrayList<>();
        // A cluster match is checked first, then a group match; instanceId counts only when both
        // clusterId and groupId are null. With clusterId "c1" and groupId "g1", an app in cluster
        // c1 or in group g1 is kept; all three null give an empty list.
        for (StaticListItem app : allApplicationsList) {
            if (clusterId != null && clusterId.equals(app.getCluster_id())) {
                result.add(app);
            } else if (groupId != null && groupId.equals(app.getGroup_id())) {
                result.add(app);
            } else if (instanceId != null && clusterId == null && groupId == null
                    && instanceId.equals(app.getInstance_id())) {
                result.add(app);
            }
        }
        return convertToNamedList(result);
    }


    public JsonNode getAppDetails(String clusterId, String groupId, String instanceId, String applicationName,
            String minTime, String maxTime, String timeInterval, String slowRequestCount, String slowestQueriesCount) {

        String query = QueryBuilder.getQuery("app-monitoring-application-details",
                Arrays.asList("cluster_id", "group_id", "instance_id", "application_name", "min_time", "max_time",
                        "time_interval", "slow_request_count", "slowest_queries_count"),
                Arrays.asList(clusterId, groupId, instanceId, applicationName, minTime, maxTime, timeInterval,
                        slowRequestCount, slowestQueriesCount));
        // The index is chosen from the time range, and only the aggregations part of the reply is
        // kept; user_baseline and application_health are then added to that node.
        JsonNode appNode = makeQuery(getIndex(minTime, maxTime), "request,non-request", query, "aggregations");

        ((ObjectNode) appNode).set("user_baseline", JsonNodeFactory.instance.numberNode(getUserBaseLine(applicationName)));
        ((ObjectNode) appNode).set("application_health", JSONConverter.INSTANCE.toJson(
                JSONConverter.INSTANCE.toJsonString(JsonNodeFactory.instance.pojoNode(getApplicationHealth(applicationName)))));
        return appNode;
    }

    private Long getUserBaseLine(String appName) {
        // Takes the first application whose name matches and returns null when none does.
        for (StaticListItem app : allApplicationsList) {
            if (appName.equals(app.getApp_name())) {
                return app.getArtBaseline();
            }
        }
        return null;
    }

    /**
     * Always scores the last five minutes. Results are stored by application name, so applications
     * that share a name overwrite each other; an application without a name is skipped.
     */
    public void refreshAllApplicationsHealth() {
        // Reads the cached list, so it scores nothing until getApplicationsList has loaded it.
        for (StaticListItem app : allApplicationsList) {
            String appName = app.getApp_name();
            if (appName != null) {
                allApplicationsHealth.put(appName, getAppHealth(app, "now-5m", "now"));
            }
        }
    }
    


    public ApplicationHealth getApplicationHealth(String appName) {
        
        ApplicationHealth health = allApplicationsHealth.get(appName);
        // Never returns null: a name with no stored score gets a fresh object whose health is
        // null.
        if (health == null) {
            health = new ApplicationHealth();
            health.setHealth(null);
        } 
        
        
        return health;
    }

    protected ApplicationHealth getAppHealth(StaticListItem app, String minTime, String maxTime) {

        HealthConfig config = app.getHealthConfig();
        // Applications without their own health configuration are scored with this fixed default.
        if(config == null ) {
            config = new HealthConfig(5000, 1, 5.0, 1, 0.0, 0, 0.0, 0);
        }
        String applicationName = app.getApp_name();
        String query = QueryBuilder.getQuery("application-health-score",
                Arrays.asList("application_name", "min_time", "max_time"),
                Arrays.asList(applicationName, minTime, maxTime));
        String appData = _makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
        ApplicationHealth health = new ApplicationHealth();
        // Error percentage and average response time must both be set before scoring, since the
        // score methods read them from the same object.
        setError(appData, health);
        setAverageResponseTime(appData, health);
        health = calculateApplicationHealth(config, health);
        return health;
    }

    
    private ApplicationHealth calculateApplicationHealth(HealthConfig config, ApplicationHealth appHealth) {
        
        int artWeight = config.getArt_weightage();
        int errorWeight = config.getError_weightage();

        calculateArtScore(appHealth, config);
        calculateErrorScore(appHealth, config);

        // Clamped to at least 1 so that two zero weights divide by 1 instead of by zero.
        int totalWeight = Math.max(errorWeight + artWeight,1);
        
        // An ART score of -1 forces health to 100 and marks the error values as -1; an error score
        // of 0 forces health to 0 whatever the ART score; otherwise the weighted mean is rounded.
        // For example, weights 1 and 1 with error score 80 and ART score 50 give (80+50)/2 = 65,
        // stored as 65.0.
        if (appHealth.getArtScore() == -1) {
            appHealth.setErrorScore(-1D);
            appHealth.setErrorPercentage(-1D);
            appHealth.setHealth(100D);
            
        } else if( appHealth.getErrorScore() == 0) {
            appHealth.setHealth(0D);
        } else {
            appHealth.setHealth(Math.round((errorWeight*appHealth.getErrorScore() + artWeight*appHealth.getArtScore()) / totalWeight)/1D);
            
        }

        return appHealth;
    }

    private void calculateErrorScore(ApplicationHealth health, HealthConfig config) {
        double errorPercentage = health.getErrorPercentage();
        int errorScore = 0;
        double lowerLimit = config.getError_baseline();
        // The band runs from the error baseline to five times it, capped at 100, in five equal
        // steps; a baseline of 2 gives an upper limit of 10 and a step of 1.6, while a baseline of
        // 30 is capped at 100 with a step of 14.
        double upperLimit = Math.min(lowerLimit*5,100);
        double interval = (upperLimit-lowerLimit)/5;
        double scoreInterval = 100.0/6;
        errorScore  = getScoreFromMetric(errorPercentage,errorScore,lowerLimit,interval,scoreInterval);
        health.setErrorScore(errorScore);
    }

    private void calculateArtScore(ApplicationHealth appHealth, HealthConfig config) {
        double averageResponseTime = appHealth.getAverageResponseTime();
        int artScore=0;
        double lowerLimit = config.getArt_baseline();
        // The band runs from the ART baseline to twice it, in five steps; a baseline of 5000 gives
        // an upper limit of 10000 and a step of 1000.
        double upperLimit = 2 * lowerLimit;
        double interval = (upperLimit-lowerLimit)/5;
        double scoreInterval = 100.0/6;
        artScore = getScoreFromMetric(averageResponseTime, artScore, lowerLimit, interval, scoreInterval);
        appHealth.setArtScore(artScore);
        
    }

    private void setAverageResponseTime(String appData, ApplicationHealth health) {
        try {
            Double averageResponseTime = JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE.getJsonNode(appData, Arrays.asList("aggregations", "current",
                    "average_response_time", "value")),Double.class);
            // A missing value, or any failure while reading it, is recorded as -1.
            if(averageResponseTime != null){
                health.setAverageResponseTime(averageResponseTime);
            } else {
                health.setAverageResponseTime(-1);
            }
            
            
        }catch(Exception ex) {
            health.setAverageResponseTime(-1);
        }

    }

    private void setError(String appData, ApplicationHealth health) {
        try {
            Long errors = JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE.getJsonNode(appData,
                    Arrays.asList("aggregations", "current", "errors", "doc_count")),Long.class);
            Long totalRequests = JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE.getJsonNode(appData,
                    Arrays.asList("aggregations", "current", "doc_count")), Long.class);

            // For example, 3 errors out of 200 requests give 1.5; zero errors out of zero requests
            // give 0/0, which is then reset to 0.
            double errorPercentage = ((double) errors / totalRequests) *100;
            if(errors == 0 && totalRequests == 0 ) {
                errorPercentage = 0;
            }
            health.setErrorPercentage(errorPercentage);
        } catch(Exception ex) {
            health.setErrorPercentage(0);
        }
    }

    public void removeApplicationFromMemory(String appName) {
        // Filters a copy and then swaps the reference, matching the copy-then-replace rule for the
        // cached list; nothing in the data store is touched here.
        List<StaticListItem> remaining = new ArrayList<>(allApplicationsList);
        remaining.removeIf(app -> app.getApp_name() != null && app.getApp_name().equals(appName));
        allApplicationsList = remaining;
        allApplicationsHealth.remove(appName);
    }
    
    /**
     * The document id is appName + '_' + globalFilter. The application's request data of that
     * cluster, group or standalone instance is hard-deleted across request-data-* and other nodes
     * are notified only when the delete returns true. A false or null result throws. The in-memory
     * caches are not changed here.
     */
    public JsonNode removeApplication(String appName, String globalFilter) throws PMTGenericException {
        Boolean isApplicationRemoved = deleteDocument("misc_data", "applications",
                appName + '_' + globalFilter);
        if (isApplicationRemoved != null && isApplicationRemoved) {
            // The same globalFilter text is bound to every role it is found to match: cluster if
            // the cluster lookup finds it, group if the group lookup does, and instance only when
            // it matched neither.
            String clusterId = getClusterFromGlobalFilter(globalFilter) != null ? globalFilter : null;
            String groupId = getGroupFromGlobalFilter(globalFilter) != null ? globalFilter : null;
            String instanceId = clusterId == null && groupId == null && getInstance(globalFilter) != null ? globalFilter : null;
            String query = QueryBuilder.getHardDeleteQuery(clusterId, groupId, instanceId, appName, null, null);
            deleteByQuery("request-data-*", "request", query);
            // The name is URL-encoded as UTF-8, so "My App" is sent as "My+App".
            String url = "/pms?module=ping&event=remove_application&application_name="+URLEncoder.encode(appName, StandardCharsets.UTF_8);
            informNodesAboutRemoval(globalFilter, url);
            return JSONConverter.INSTANCE.getNode("message", Messages.getString("ClusterDao.3"));
        } else {
            throw new PMTGenericException(Messages.getString("ClusterDao.4"));
        }
    }

    
}
