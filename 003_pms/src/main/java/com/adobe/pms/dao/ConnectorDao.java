/*
 * Reads connector and site data from a search store and turns it into topology views, chart
 * aggregations and alert notifications. A single shared instance, obtained through getInstance,
 * keeps a static list of all sites and a site-name map, both filled by readAllSites; the
 * three-argument getSitesList and the monitor-settings lookup iterate that list, so readAllSites
 * must have run before checkOtherAlertsForSite is called. checkOtherAlertsForSite is the alert
 * path: it sorts the site's earlier alerts by type, queries the latest connector record, and
 * passes it to the site-busy, worker-level and auto-tune handlers. These handlers create red
 * alerts or update-plus-recovery pairs, and they delete superseded entries from the caller's list
 * of earlier alerts. The returned list holds the new alerts followed by whichever earlier alerts
 * remain.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.CFLoadBalanceInstance;
import com.adobe.pms.bean.ConnectorData;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.bean.StaticListItem;
import com.adobe.pms.bean.TopologyCluster;
import com.adobe.pms.bean.TopologyGroup;
import com.adobe.pms.bean.TopologyInstance;
import com.adobe.pms.bean.TopologySite;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.settings.MonitorSettings;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorDao extends AbstractDao{

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ConnectorDao instance = null;
    /**
     * Sent as the "size" parameter of the site search in readAllSites, which caps how many site
     * documents one read requests.
     */
    private final String MAX_NUMBER_OF_SITES = "500";
    /**
     * Null until readAllSites first runs; each read replaces the whole list rather than merging
     * into it.
     */
    private static List<StaticListItem> allSites = null;

    // site name -> site, filled while reading all sites
    public static Map<String,StaticListItem> siteNameToSite = new ConcurrentHashMap<String,StaticListItem>();

    /**
     * Returns the list held by the last readAllSites call, or null before the first one, without
     * triggering a fresh read.
     */
    public List<StaticListItem> getSitesList() {
        return allSites;
    }
    
    final static Logger LOG = LogManager.getLogger(ConnectorDao.class);

    /**
     * Private so that callers must go through getInstance.
     */
    private ConnectorDao () {}

    /**
     * There is no synchronisation, so the shared instance is created lazily on the first call and
     * reused afterwards.
     */
    public static ConnectorDao getInstance () {
        if(instance == null) {
            instance = new ConnectorDao();
        }
        return instance;
    }

    /**
     * Builds the topology view of one site. Only the first non-null id in the order cluster,
     * group, instance picks the query and the kind of child list (clusters, groups or standalone
     * instances). The same response then supplies the health, the database and external-service
     * stats, and the overhead figures.
     */
    public TopologySite getSiteView(String siteId, String clusterId,
                                    String groupId, String instanceId) {
        
    	// Stays 0.0 when the response has no average connector response time.
    	double siteOverhead=0.0;
        String json = null;
        _getSites(clusterId, groupId, instanceId, siteId, null);
        // Get the clusters for the site to query
        TopologySite site = new TopologySite();
        
        // Exactly one branch runs. Its response in json is the one read by every extraction below,
        // so the aggregation paths used later must exist in all three query shapes.
        if(clusterId != null) {
            json = _getSites(clusterId, null, null, siteId, null);
            List<TopologyCluster> clusters = JSONConverter.INSTANCE.toTopologyClustersList(json,
                    Arrays.asList("aggregations", "clusters", "buckets"), null);
            site.setClusters(clusters);            
        } else if(groupId != null) {
            json = _getSites(null, groupId, null, siteId, null);
            List<TopologyGroup> groups = JSONConverter.INSTANCE.toTopologyGroupsList(json,
                    Arrays.asList("aggregations", "groups", "buckets"), null);
            site.setGroups(groups);            
        }  else if(instanceId != null) {
            json = _getSites(null, null, instanceId, siteId, null);
            List<TopologyInstance> standaloneInstances = JSONConverter.INSTANCE.toTopologyInstancesList(json,
                    Arrays.asList("aggregations", "standalone_instances", "instances", "buckets"), null);
            
            // The converter may return null, in which case null is stored as the standalone list
            // without any heartbeat lookups.
            if (standaloneInstances != null) {
                    for (TopologyInstance instance : standaloneInstances) {
                        // Standalone instance buckets carry only ids, so the name and display name
                        // are filled in from each instance's heartbeat when one is stored.
                        InstanceHeartbeat iHeartbeat = InstanceDao.getInstance().getInstance(instance.getInstanceId());
                        if (iHeartbeat != null) {
                            instance.setName(iHeartbeat.getName());
                            instance.setDisplayName(iHeartbeat.getDisplayName());
                        }
                        }
            }
            
            site.setStandaloneInstances(standaloneInstances);
        }
        // findValue searches the whole site_detail subtree, so site_health is found even when it
        // sits below nested buckets.
        JsonNode siteHealth = JSONConverter.INSTANCE.
                        getJsonNode(json, Arrays.asList("aggregations", "site_detail")).findValue("site_health");
        JsonNode dbStats = JSONConverter.INSTANCE.
                getJsonNode(json, Arrays.asList("aggregations", "request", "db_stats"));
        JsonNode extStats = JSONConverter.INSTANCE.
                getJsonNode(json, Arrays.asList("aggregations", "request", "external_services_stats"));
        
        // Average connector response time for the site, read from the connector aggregation.
        Double siteTime = JSONConverter.INSTANCE.getOneNode(
                JSONConverter.INSTANCE.getJsonNode(json, Arrays.asList
                        ("aggregations", "connector", "connector_average_response_time",
                                "value")), Double.class);
        // Average server response time, read from the request aggregation. It is only used to
        // split the connector time into the site's own share.
        Double serverTime = JSONConverter.INSTANCE.getOneNode(
                JSONConverter.INSTANCE.getJsonNode(json, Arrays.asList
                        ("aggregations", "request", "server_average_response_time",
                                "value")), Double.class);
        
        Double serverOverhead = JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE
                    .getJsonNode(json, Arrays.asList("aggregations", "server_overhead","value")),Double.class);
        // Site overhead is the connector time minus the server time, floored at zero. For example,
        // 120 and 80 give 40. 120 and 150 give 0 because of the max. 120 with no server time gives
        // 120.
        if(siteTime != null ) {    
            siteOverhead = siteTime;
            
            if(serverTime != null ) {
            	siteOverhead = Math.max(0.0, siteTime - serverTime);
            }
        }
        
        site.setSiteOverhead(siteOverhead);
        // Stored exactly as read, so it stays null when the server_overhead aggregation is
        // missing. Only siteOverhead has a 0.0 default.
        site.setServerOverhead(serverOverhead);
        site.setSiteId(siteId);
        site.setDbStats(dbStats);
        site.setExtStats(extStats);
        // The site health is left unset when the aggregation yields no site_health node.
        if(siteHealth != null)
            site.setSiteHealth(siteHealth.asDouble());
        return site;
    }


    /**
     * Fills the busy-connections query template. The name list and the value list are matched by
     * position, so the two lists must stay in the same order. The index comes from the time range
     * and the query runs over the request and connector types. The last argument to makeQuery
     * names the per-site "all" bucket paths under the timeseries with a leading minus, alongside
     * "aggregations".
     */
    public JsonNode calculateBusyConnections( String clusterId, String groupId, String instanceId,
                                             String minTime, String maxTime, String timeInterval,
                                             List<Map<String, String>> sitesList) {
        String query = QueryBuilder._getQuery("connector-home-page-busy-connections",
                Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "sites_list"),
                Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, sitesList));
        return makeQuery(getIndex(minTime,maxTime), "request,connector", query, "-aggregations.timeseries.buckets.connector.sites.buckets.all,-aggregations.timeseries.buckets.request.sites.buckets.all,aggregations");
    }


    /**
     * Same flow as calculateBusyConnections, but it uses the load template. Here the
     * minus-prefixed paths are the per-site "all" buckets of the load and health aggregations.
     */
    public JsonNode calculateLoad(String clusterId, String groupId, String instanceId,
                                             String minTime, String maxTime, String timeInterval,
                                             List<Map<String, String>> sitesList) {
        String query = QueryBuilder._getQuery("connector-home-page-load",
                Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "sites_list"),
                Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, sitesList));
        return makeQuery(getIndex(minTime,maxTime), "request,connector", query, "-aggregations.sites_load.sites.buckets.all,-aggregations.sites_health.sites.buckets.all,aggregations");
    }

    /**
     * Rereads all sites on each call, then filters them with the same precedence as getSiteView:
     * cluster id first, then group id, then instance id. When all three ids are null, no site
     * matches and an empty list goes to convertToNamedList.
     */
    public List<Map<String, String>> getSitesList(String clusterId, String groupId, String instanceId){
        readAllSites();
        List<StaticListItem> sitesList = new ArrayList<StaticListItem>();
        for(StaticListItem site : allSites) {
            if(clusterId != null) {
                if(clusterId.equals(site.getCluster_id()))
                    sitesList.add(site);
            } else if(groupId != null) {
                if(groupId.equals(site.getGroup_id()))
                    sitesList.add(site);
            } else if(instanceId != null) {
                // An instance match counts only for standalone sites. For example, a site on
                // instance "i1" that also belongs to cluster "c1" is left out when the caller asks
                // for "i1".
                if(instanceId.equals(site.getInstance_id()) && site.getCluster_id() == null && site.getGroup_id() == null)
                    sitesList.add(site);
            }
        }
        return convertToNamedList(sitesList);
    }

    /**
     * Searches the "sites" documents in misc_data and maps each hit's _source to a StaticListItem.
     * The list then replaces allSites, and each site is indexed by name.
     */
    public void readAllSites() {
        String response = _getRequest("misc_data", "sites", "_search",
                Arrays.asList("size"), Arrays.asList(MAX_NUMBER_OF_SITES));
        allSites = JSONConverter.INSTANCE.getAllNodes(
                JSONConverter.INSTANCE.getJsonNode(response, Arrays.asList("hits", "hits")), "_source", StaticListItem.class);

        if (allSites != null && !allSites.isEmpty()) {
            // Map entries are added or overwritten but never removed here, so a site missing from
            // a later read keeps its old map entry. Sites with the same name leave only the last
            // one in the map.
            for (StaticListItem site : allSites) {
                siteNameToSite.put(site.getSite_name(),site);
            }
        }
    }
    
    /**
     * Reports a site as up when the connector query over the last three minutes returns at least
     * one hit. The index range spans the last 24 hours in milliseconds (1*24*60*60*1000 =
     * 86,400,000).
     */
    public boolean checkSiteUp(String site) {
        Long currentTime = System.currentTimeMillis();
          String query = QueryBuilder._getQuery("active-inactive-sites",
                                                Arrays.asList("min_time", "max_time", "site_id"),
                                                Arrays.asList("now-3m", "now", site));
        String response = _makeQuery(this.getIndex(Long.toString(currentTime - (1 * 24 * 60 * 60 * 1000)), Long.toString(currentTime)), 
        													"connector", query, null);
        int numberOfRecords = JSONConverter.INSTANCE.getNumberOfRecords(response, Arrays.asList("hits"));
        return (numberOfRecords > 0);
    }
    
    /**
     * Works out the alerts for one site from its latest connector record and its earlier alerts.
     * The caller's previousAlertsRaisedForSite is changed in place when an alert is superseded or
     * recovered, and whatever remains of it is appended to the result.
     */
    public List<Notification> checkOtherAlertsForSite(String siteName, List<Notification> previousAlertsRaisedForSite, double siteLoadThreshold, double instanceLoadThreshold) {

        Notification previousSiteBusyAlert = null;
        Notification previousSiteAutoTuningAlert = null;
        Map<String, Notification> previousWorkerAutoTuningAlerts = new HashMap<String,Notification>();
        Map<String, Notification> previousWorkerBusyAlerts = new HashMap<String, Notification>();
        Map<String, Notification> previousWorkerErrorStateAlerts = new HashMap<String, Notification>();

        if (previousAlertsRaisedForSite != null) {
            for (Notification alert : previousAlertsRaisedForSite) {

                // Auto-tuning alerts with no cluster id are site-level. All others are keyed by
                // instance id, so a later alert for the same worker replaces an earlier one in the
                // map.
                if("Connector Auto Tuning".equals(alert.getType())) {
                    if(alert.getClusterId() == null)
                        previousSiteAutoTuningAlert = alert;
                    else
                        previousWorkerAutoTuningAlerts.put(alert.getInstanceId(),alert);
                }

                // If several site-busy alerts are present, the last one in the list is the one
                // that is checked for recovery.
                if ("Site Busy Connections".equals(alert.getType())) {
                    previousSiteBusyAlert = alert;
                } else if ("Site Worker Busy Connections".equals(alert.getType())) {
                    previousWorkerBusyAlerts.put(alert.getInstanceId(), alert);
                } else if ("Site Worker Error State".equals(alert.getType())) {
                    previousWorkerErrorStateAlerts.put(alert.getInstanceId(), alert);
                }
            }
        }

        List<Notification> alerts = new ArrayList<Notification>();
        Long currentTime = System.currentTimeMillis();
        // Stays null unless auto-tune is enabled for the site. The null goes into the query
        // template as is, and it also stops the auto-tune handling further down.
        Boolean autoTune = null;
        MonitorSettings siteMonitorSettings = getMonitorSettingsForSite(siteName);
        if(siteMonitorSettings.isEnableAutoTune()) {
            LOG.debug("auto-tune enabled for site " + siteName);
            autoTune = true;
        }
        // The query looks back one minute, so a site that has not reported within that window
        // produces no new alerts or recoveries in this call.
        String query = QueryBuilder._getQuery("over-busy-query", Arrays.asList("min_time", "max_time", "site_id", "auto-tune"), Arrays.asList("now-1m", "now", siteName, autoTune));
        String response = _makeQuery(this.getIndex(Long.toString(currentTime - (1 * 24 * 60 * 60 * 1000)), Long.toString(currentTime)), "connector", query, null);
         // The first hit is treated as the site's latest connector record.
         List<ConnectorData> siteLatestData = JSONConverter.INSTANCE.getAllNodes(
         JSONConverter.INSTANCE.getJsonNode(response, Arrays.asList("hits", "hits")), "_source", ConnectorData.class);
         // Auto-tune records come from the first bucket of the "auto-tuning" aggregation. Only the
         // first such record is passed on below.
         List<ConnectorData> autoTuningData = JSONConverter.INSTANCE.getAllNodes(
                 JSONConverter.INSTANCE.getJsonNode(response, Arrays.asList("aggregations", "auto-tuning", "buckets",0,"results","hits","hits")), "_source", ConnectorData.class);

         if(siteLatestData != null && siteLatestData.size() > 0) {

             ConnectorData latestConnectorData = siteLatestData.get(0);

             // The site check and then the worker checks both append to the same list. Each may
             // also remove a recovered alert from previousAlertsRaisedForSite before that list is
             // appended at the end.
             alerts = handleSiteBusyConnectionsAlert(siteName, previousAlertsRaisedForSite, siteLoadThreshold, previousSiteBusyAlert, alerts, latestConnectorData);
             alerts = handleWorkerLevelAlerts(siteName, previousAlertsRaisedForSite, instanceLoadThreshold, previousWorkerBusyAlerts, previousWorkerErrorStateAlerts, alerts, latestConnectorData);

             if(autoTune != null && autoTuningData != null && !autoTuningData.isEmpty()) {
                 List<Notification> newAutoTuneAlerts = handleAutoTuneAlert(siteName, previousAlertsRaisedForSite, autoTuningData.get(0), siteMonitorSettings.getAutoTuneThreshold(), previousSiteAutoTuningAlert, previousWorkerAutoTuningAlerts);
                 alerts.addAll(newAutoTuneAlerts);
             }

          }

        // Earlier alerts that were not removed above are returned after the new ones, so the
        // caller gets the full current set in one list.
        if (previousAlertsRaisedForSite != null) {
            for(Notification notification : previousAlertsRaisedForSite) {
                alerts.add(notification);
            }
        }

        return alerts;
    }

    /**
     * Creates auto-tuning notifications, either per worker when the record has a cluster id or for
     * the whole site otherwise. An alert is repeated only when the new pool size is larger than
     * the size in the earlier alert, and the alert it replaces is removed from the caller's list.
     */
    private List<Notification> handleAutoTuneAlert(String siteName, List<Notification> previousAlertsRaisedForSite, ConnectorData latestConnectorData, double autoTuneThreshold, Notification previousSiteAlert, Map<String,Notification> previousWorkerAlerts) {

        List<Notification> autoTuneAlerts = new ArrayList<Notification>();
        double siteOldPoolSize = latestConnectorData.getPoolSize();
        double siteNewPoolSize = latestConnectorData.getPoolSizeNew();
        int siteBusyConnections = latestConnectorData.getSiteBusy();
        LOG.debug("site " + siteName );
        LOG.debug("old pool size " + siteOldPoolSize + ", new pool size " + siteNewPoolSize + ", busy connections " + siteBusyConnections);

        //if worker data is present
        if(latestConnectorData.getClusterId() != null) {

            List<CFLoadBalanceInstance> siteInstances = latestConnectorData.getSiteInstances();
            for(CFLoadBalanceInstance instance: siteInstances) {

                String clusterId = latestConnectorData.getClusterId();
                double workerOldPoolSize = instance.getInstancePoolSize();
                double workerNewPoolSize = instance.getInstancePoolSizeNew();
                int workerBusyConnections = instance.getInstanceBusy();
                String workerName = instance.getInstanceId();

                LOG.debug("site " + siteName + " worker  " + workerName);
                LOG.debug("old pool size " + workerOldPoolSize + ", new pool size " + workerNewPoolSize + ", busy connections " + workerBusyConnections);

                // Workers whose new pool size is -1 or lower are skipped entirely.
                if(instance.getInstancePoolSizeNew() > -1) {

                    Notification previousWorkerAlert = previousWorkerAlerts.get(instance.getInstanceId());
                    if(previousWorkerAlert!= null) {
                        // A repeat needs strict growth. For example, an earlier tuned size of 20
                        // with a new size of 25 raises an alert, while a new size of 20 raises
                        // nothing.
                        if(workerNewPoolSize > previousWorkerAlert.getAutoTunedPoolSize()) {
                            Notification alert = createSiteWorkerAutoTuningAlert(siteName, clusterId, instance.getInstanceId(), workerOldPoolSize, workerNewPoolSize, workerBusyConnections, autoTuneThreshold);
                            // remove existing raised alerts table entry for this worker as its already updated by new alert
                            removeFromPreviousAlertsRaisedList(previousAlertsRaisedForSite, previousWorkerAlert);
                            // Updating the map means a second bucket entry for the same worker in
                            // this call is compared against the alert just created.
                            previousWorkerAlerts.put(workerName, alert);
                            autoTuneAlerts.add(alert);
                        }
                    }
                    else {
                            // A worker with no earlier auto-tuning alert always gets one once its
                            // new pool size passes the -1 check.
                            Notification alert = createSiteWorkerAutoTuningAlert(siteName, clusterId, instance.getInstanceId(), workerOldPoolSize, workerNewPoolSize, workerBusyConnections, autoTuneThreshold);
                            previousWorkerAlerts.put(workerName, alert);
                            autoTuneAlerts.add(alert);
                        }



                }
            }//end of loop

        }//end of worker data available block
        else {
            // only site data available

            // if a previous alert exists, new pool size should be greater to raise new alert
            if(previousSiteAlert == null || (siteNewPoolSize > previousSiteAlert.getAutoTunedPoolSize() )) {
                // The site-level rule mirrors the worker rule. For example, with no earlier alert
                // any new size raises one; with an earlier size of 30, a new size of 32 raises one
                // and 30 does not.
                Notification alert = createSiteAutoTuningAlert(siteName, siteOldPoolSize, siteNewPoolSize, siteBusyConnections, autoTuneThreshold);
                // remove existing raised alerts table entry for site as its already updated with new alert
                if(previousSiteAlert != null) {
                   removeFromPreviousAlertsRaisedList(previousAlertsRaisedForSite, previousSiteAlert);
                }
                autoTuneAlerts.add(alert);
            }
        }

        return autoTuneAlerts;
    }

    /**
     * Looks up the site by name in allSites, and the last match wins. An unknown name leaves an
     * empty item, which falls through to "default". The cluster id is preferred over the instance
     * id as the settings key, and the group id is never used. A key with no stored settings also
     * falls back to "default".
     */
    private MonitorSettings getMonitorSettingsForSite(String siteName) {

        StaticListItem site = new StaticListItem();
        for(StaticListItem item : allSites) {
            if(siteName.equals(item.getSite_name())) {
                site = item;
            }
        }
        String filter = "default";
        if(site.getCluster_id() != null) {
            filter = site.getCluster_id();
        } else if(site.getInstance_id() != null) {
            filter = site.getInstance_id();
        }

        //if no monitor settings available, use default
        if(GlobalConfig.INSTANCE.getMonitorSettings().get(filter) == null) {
            filter = "default";
        }

        return GlobalConfig.INSTANCE.getMonitorSettings().get(filter);
    }

    /**
     * Adds worker level alerts for the site to the given alerts list and returns it
     * @param siteName
     * @param sitePreviousAlerts
     * @param instanceThreshold
     * @param workerBusyAlerts
     * @param workerErrorStateAlerts
     * @param alerts
     * @param data
     * @return
     */
    private List<Notification> handleWorkerLevelAlerts(String siteName,
            List<Notification> sitePreviousAlerts, double instanceThreshold, Map<String,Notification> workerBusyAlerts, Map<String,Notification> workerErrorStateAlerts, List<Notification> alerts, ConnectorData data) {
        // For each worker, the error-state check and the busy check run independently. A worker
        // can therefore get a red alert or a recovery pair from each check in the same pass.
        List<CFLoadBalanceInstance> siteInstances = data.getSiteInstances();
        if(siteInstances != null) {
            for(CFLoadBalanceInstance instance : siteInstances) {
                LOG.debug("site "+ siteName + " worker - " + instance.getInstanceId() + " busy connections : " + instance.getInstanceBusy());
                if(shouldRaiseRedWorkerErrorStateAlert(workerErrorStateAlerts, instance)) {
                    alerts.add(createRedWorkerErrorStateAlert(data.getSiteName(), instance.getInstanceId(), instance.getInstanceState()));
                } else if(shouldRaiseGreenWorkerErrorStateAlert(workerErrorStateAlerts, instance)) {
                    // The earlier alert's id links both the update notification and the recovery
                    // alert to the alert being cleared, and that alert is removed from the
                    // caller's list.
                    Notification previousAlert = getAlertForWorker(workerErrorStateAlerts, instance);
                    removeFromPreviousAlertsRaisedList(sitePreviousAlerts, previousAlert);
                    alerts.add(createUpdateAlert(previousAlert.getAlertId()));
                    alerts.add(createGreenWorkerErrorStateAlert(siteName, instance.getInstanceId(), previousAlert.getAlertId()));
                }
                if(shouldRaiseRedWorkerBusyAlert(instanceThreshold, workerBusyAlerts, instance)) {
                    alerts.add(createRedWorkerBusyAlert(data.getSiteName(), instance.getInstanceId(), instance.getInstanceBusy(), instanceThreshold, instance.getInstancePoolSize()));
                } else if(shouldRaiseGreenWorkerBusyAlert(instanceThreshold, workerBusyAlerts, instance)) {
                    Notification instancePreviousAlert = getAlertForWorker(workerBusyAlerts, instance);
                    removeFromPreviousAlertsRaisedList(sitePreviousAlerts, instancePreviousAlert);
                    alerts.add(createUpdateAlert(instancePreviousAlert.getAlertId()));
                    alerts.add(createGreenSiteWorkerBusyAlert(siteName, instance.getInstanceId(), instancePreviousAlert.getAlertId()));
                }
            }
        }
        return alerts;
    }


    /**
     * A recovery is raised only when the worker is not busy now and an earlier busy alert exists
     * for it.
     */
    private boolean shouldRaiseGreenWorkerBusyAlert(double instanceThreshold,
            Map<String, Notification> previousBusyWorkers, CFLoadBalanceInstance instance) {
        return !isInstanceBusy(instanceThreshold, instance) && previousBusyWorkers != null && previousBusyWorkers.get(instance.getInstanceId()) != null;
    }

    /**
     * A red alert is raised only when the worker is busy and no busy alert exists for it yet, so a
     * worker that stays busy is not alerted again.
     */
    private boolean shouldRaiseRedWorkerBusyAlert(double instanceThreshold,
            Map<String, Notification> previousBusyWorkers, CFLoadBalanceInstance instance) {
        return isInstanceBusy(instanceThreshold, instance) && (previousBusyWorkers == null || previousBusyWorkers.get(instance.getInstanceId()) == null);
    }
    private boolean shouldRaiseRedWorkerErrorStateAlert(
            Map<String, Notification> previousErrorStateWorkers, CFLoadBalanceInstance instance) {
        return (isInstanceInErrorState(instance) && (previousErrorStateWorkers == null || previousErrorStateWorkers.get(instance.getInstanceId()) == null));
    }
    private boolean shouldRaiseGreenWorkerErrorStateAlert(
            Map<String, Notification> previousErrorStateWorkers, CFLoadBalanceInstance instance) {
        return !isInstanceInErrorState(instance) && previousErrorStateWorkers != null && previousErrorStateWorkers.get(instance.getInstanceId()) != null;
    }
    /**
     * Uses a strict comparison. For example, with a threshold of 0.8, a load of exactly 0.8 counts
     * as not busy, so an open busy alert for that worker recovers.
     */
    private boolean isInstanceBusy(double instanceLoadThreshold,
            CFLoadBalanceInstance instance) {
        return instance.getInstanceLoad() > instanceLoadThreshold;
    }
    private Notification getAlertForWorker(Map<String, Notification> alerts, CFLoadBalanceInstance instance) {
        return alerts.get(instance.getInstanceId());
    }
    /**
     * Handles the site-wide busy alert: it raises a red alert when the load reaches the threshold
     * and no alert exists, or an update plus a recovery when the load drops below the threshold
     * while an alert exists.
     */
    private List<Notification> handleSiteBusyConnectionsAlert(
            String siteName,
            List<Notification> previousAlertsRaisedForSite,
            double siteLoadThreshold, Notification siteBusyConnectionsThresholdAlert,
            List<Notification> alerts, ConnectorData latestConnectorData) {

        if(shouldRaiseRedSiteBusyAlert(siteLoadThreshold, siteBusyConnectionsThresholdAlert, latestConnectorData)) {
            alerts.add(createRedSiteBusyAlert(latestConnectorData.getSiteName(), siteLoadThreshold, latestConnectorData.getSiteBusy(), latestConnectorData.getPoolSize(), latestConnectorData));
        } else if(shouldRaiseGreenSiteBusyAlert(siteLoadThreshold, siteBusyConnectionsThresholdAlert, latestConnectorData)) {
            removeFromPreviousAlertsRaisedList(previousAlertsRaisedForSite, siteBusyConnectionsThresholdAlert);
            alerts.add(createUpdateAlert(siteBusyConnectionsThresholdAlert.getAlertId()));
            alerts.add(createGreenSiteBusyConnectionsAlert(siteName, siteBusyConnectionsThresholdAlert.getAlertId(), latestConnectorData));
        }
        return alerts;
    }

    private boolean shouldRaiseGreenSiteBusyAlert(double siteLoadThreshold,
            Notification siteBusyConnectionsThresholdAlert, ConnectorData latestConnectorData) {
        // Example with a threshold of 0.75: a load of 0.8 with no alert raises a red alert; 0.5
        // with an open alert raises a recovery; exactly 0.75 with an open alert does nothing. That
        // last case differs from the worker check, where a load equal to the threshold counts as
        // not busy.
        return (latestConnectorData.getConnectorLoad() < siteLoadThreshold && siteBusyConnectionsThresholdAlert != null);
    }

    private boolean shouldRaiseRedSiteBusyAlert(double siteLoadThreshold,
            Notification siteBusyConnectionsThresholdAlert, ConnectorData latestConnectorData) {
        return (siteBusyConnectionsThresholdAlert == null && latestConnectorData.getConnectorLoad() >= siteLoadThreshold);
    }
    /**
     * States 0, 2 and 3 count as error states. createRedWorkerErrorStateAlert words them as
     * uninitialized, down and busy.
     */
    private boolean isInstanceInErrorState(CFLoadBalanceInstance instance) {
        return (instance.getInstanceState() == 2 || instance.getInstanceState() ==3 || instance.getInstanceState() ==0);
    }

    /**
     * Removes the first entry whose alert id matches and then stops, so duplicates beyond the
     * first stay in the list. The list must be non-null and the given alert must carry an id.
     */
    private void removeFromPreviousAlertsRaisedList(
            List<Notification> previousAlertsRaisedForSite,
            Notification siteBusyConnectionsThresholdAlert) {
        Iterator<Notification> it = previousAlertsRaisedForSite.iterator();
        while(it.hasNext()) {
            Notification notification = it.next();
            if(siteBusyConnectionsThresholdAlert.getAlertId().equals(notification.getAlertId())){
                it.remove();
                break;
            }
        }
    }
    /**
     * Carries only the type and the id of the alert it refers to, with no site, message or alert
     * id of its own.
     */
    private Notification createUpdateAlert(UUID relatedAlertId) {
        Notification notification = new Notification();
        notification.setType("update");
        notification.setRelatedAlertId(relatedAlertId);
        return notification;
    }
    /**
     * Recovery alerts have their own random id, type "recovery" and a flag set for mail.
     * relatedAlertId points at the busy alert being cleared.
     */
    private Notification createGreenSiteWorkerBusyAlert(
            String siteName, String instanceId, UUID relatedAlertId) {
        LOG.debug("creating worker connections recovery alert for site " + siteName + " worker " + instanceId);
        Notification notification = new Notification();
        notification.setAlertId(UUID.randomUUID());
        notification.setSiteName(siteName);
        notification.setCriterion("Site Worker Busy Connections Recovered");
        notification.setMessage(Messages.getString("ConnectorDao.worker_busy_connections_recovered_message", instanceId,siteName));
        notification.setName("Site Worker Busy Connections Recovered");
        notification.setRead(false);
        notification.setTimeStamp(System.currentTimeMillis());
        notification.setAlertState("Active");
        notification.setRecoveryAlert(true);
        notification.setType("recovery");
        notification.setToRaise(true);
        notification.setRelatedAlertId(relatedAlertId);
        notification.setSendMail(true);
        notification.setMailSubject("Site Worker Busy Connections Recovered");
        // The mail body reuses the message resolved above, so the message must be set before this
        // line.
        notification.setMailBody(notification.getMessage());
        notification.setDisplayName("Site Worker Busy Connections Recovered");
        return notification;
    }
    private Notification createGreenSiteBusyConnectionsAlert(
            String siteName, UUID relatedAlertId, ConnectorData data) {
        LOG.debug("creating site connections recovery alert for site " + siteName + " busy connections : " + data.getSiteBusy());
        Notification notification = new Notification();
        // The cluster id is copied from the connector record, so site-level recoveries carry the
        // same cluster id as the busy alert built from that record.
        notification.setClusterId(data.getClusterId());
        notification.setAlertId(UUID.randomUUID());
        notification.setSiteName(siteName);
        notification.setCriterion("Site Busy Connections Recovered");
        notification.setMessage(Messages.getString("ConnectorDao.site_busy_connections_recovered_message", siteName));
        notification.setName("Site Busy Connections Recovered");
        notification.setRead(false);
        notification.setTimeStamp(System.currentTimeMillis());
        notification.setAlertState("Active");
        notification.setRecoveryAlert(true);
        notification.setType("recovery");
        notification.setToRaise(true);
        notification.setRelatedAlertId(relatedAlertId);
        notification.setSendMail(true);
        notification.setMailSubject("Site Busy Connections Recovered");
        notification.setMailBody(notification.getMessage());
        notification.setDisplayName("Site Busy Connections Recovered");
        return notification;
    }
    private Notification createGreenWorkerErrorStateAlert(String siteName, String instanceId, UUID relatedAlertId) {
        LOG.debug("creating worker error recovery alert for site " + siteName + " worker " + instanceId);
        Notification notification = new Notification();
        notification.setAlertId(UUID.randomUUID());
        notification.setSiteName(siteName);
        notification.setCriterion("Site Worker Error State Recovered");
        notification.setMessage(Messages.getString("ConnectorDao.worker_error_state_recovered_message", instanceId,siteName));
        notification.setName("Site Worker Error State Recovered");
        notification.setRead(false);
        notification.setTimeStamp(System.currentTimeMillis());
        notification.setAlertState("Active");
        notification.setRecoveryAlert(true);
        notification.setType("recovery");
        notification.setToRaise(true);
        notification.setRelatedAlertId(relatedAlertId);
        notification.setSendMail(true);
        notification.setMailSubject("Site Worker Error State Recovered");
        notification.setMailBody(notification.getMessage());
        // The instance, group and cluster ids come from the worker's heartbeat. If no heartbeat is
        // stored, they stay unset.
        setGlobalFilterIds(instanceId, notification);
        return notification;
    }
    /**
     * Copies instance, group and cluster ids from the instance's heartbeat to the notification.
     * @param instanceId
     * @param notification
     */
    private void setGlobalFilterIds(String instanceId,Notification notification) {
        InstanceHeartbeat hBeat = InstanceDao.getInstance().getInstance(instanceId);
        if(hBeat != null) {
            notification.setInstanceId(hBeat.getInstanceId());
            notification.setGroupId(hBeat.getGroupId());
            notification.setClusterId(hBeat.getClusterId());
        }
    }
    /**
     * The threshold is shown as a whole percentage. For example, 0.75 becomes Math.round(75.0) =
     * 75 in the message.
     */
    private Notification createRedSiteBusyAlert(String siteName, double siteLoadThreshold, int currentBusy, int poolSize, ConnectorData conData) {
        LOG.debug("creating site busy alert for site " + siteName + " busy connections : " + currentBusy);
        Notification notification = new Notification();
        notification.setClusterId(conData.getClusterId());
        notification.setAlertId(UUID.randomUUID());
        notification.setSiteName(siteName);
        notification.setCriterion("Site Busy Connections");
        notification.setMessage(Messages.getString("ConnectorDao.site_busy_connections_message",siteName, currentBusy, Math.round(siteLoadThreshold * 100), poolSize ));
        notification.setName("Site Busy Connections");
        notification.setRead(false);
        notification.setTimeStamp(System.currentTimeMillis());
        notification.setAlertState("Active");
        notification.setType("Site Busy Connections");
        notification.setToRaise(true);
        notification.setSendMail(true);
        notification.setMailSubject("Site Busy Connections");
        notification.setMailBody(notification.getMessage());
        return notification;
    }

    /**
     * Builds the action entry and the message for one worker, then passes everything to the
     * positional Notification constructor. The new pool size is rounded, so 24.6 is passed as 25.
     */
    private Notification createSiteWorkerAutoTuningAlert(String siteName, String clusterId, String workerName, double poolSize, double newPoolSize, int busyConnections, double autoTuneThreshold) {

        LOG.debug("creating worker auto-tuning alert for site " + siteName + " worker "+ workerName +" busy connections : " + busyConnections);
        String message = Messages.getString("ConnectorDao.auto_tune_action", newPoolSize);
        Map<String,String> action = new HashMap<String,String>();
        action.put("message", message);
        action.put("success", "true");
        action.put("name", "autotuning");
        message = Messages.getString("ConnectorDao.worker_autotuning_message", workerName, siteName, busyConnections, autoTuneThreshold, poolSize);
        // The site-level variant below passes null in the two constructor positions where this one
        // passes workerName and clusterId.
        Notification notification = new Notification(false, false, null, null, "Connector Auto Tuning", null, message, null, workerName, clusterId, null, siteName, "Active", System.currentTimeMillis(), "Connector Auto Tuning",
                UUID.randomUUID(),null,true, Math.round(newPoolSize), Arrays.asList(action), "Connector Auto Tuning", message, true, null,null);
        return notification;
    }

    private Notification createSiteAutoTuningAlert(String siteName, double poolSize, double newPoolSize, int busyConnections, double autoTuneThreshold) {

        LOG.debug("creating site auto-tuning alert for site " + siteName +" busy connections : " + busyConnections);
        // The action message is resolved with the unrounded new pool size, while the constructor
        // receives the rounded value.
        String message = Messages.getString("ConnectorDao.auto_tune_action", newPoolSize);
        Map<String,String> action = new HashMap<String,String>();
        action.put("message", message);
        action.put("success", "true");
        action.put("name", "autotuning");
        message = Messages.getString("ConnectorDao.site_autotuning_message", siteName, busyConnections, autoTuneThreshold, poolSize);
        Notification notification = new Notification(false, false, null, null, "Connector Auto Tuning", null, message, null, null, null, null, siteName, "Active", System.currentTimeMillis(), "Connector Auto Tuning",
                UUID.randomUUID(),null,true, Math.round(newPoolSize), Arrays.asList(action), "Connector Auto Tuning", message, true, null,null);
        return notification;
    }
    /**
     * The load threshold is turned into a percentage in the same way as the site alert: 0.9
     * becomes 90.
     */
    private Notification createRedWorkerBusyAlert(String siteName, String workerName, int busyConnections, double instanceLoadThreshold, int poolSize) {

        LOG.debug("creating worker busy alert for site " + siteName + " worker "+ workerName +" busy connections : " + busyConnections);
        Notification notification = new Notification();
        notification.setAlertId(UUID.randomUUID());
        notification.setSiteName(siteName);
        notification.setInstanceId(workerName);
        notification.setCriterion("Site Worker Busy Connections");
        notification.setMessage(Messages.getString("ConnectorDao.worker_busy_connections_message", workerName, siteName, busyConnections, Math.round(instanceLoadThreshold * 100), poolSize));
        notification.setName("Site Worker Busy Connections");
        notification.setRead(false);
        notification.setTimeStamp(System.currentTimeMillis());
        notification.setAlertState("Active");
        notification.setType("Site Worker Busy Connections");
        notification.setToRaise(true);
        notification.setSendMail(true);
        notification.setMailSubject("Site Busy Connections");
        notification.setMailBody(notification.getMessage());
        return notification;
    }
    private Notification createRedWorkerErrorStateAlert(String siteName, String workerName, int state) {
        LOG.debug("creating worker error alert for site " + siteName + " worker "+ workerName +" state : " + state);
        // "uninitialized" is the wording for state 0 and for any state other than 2 or 3.
        String errorState = "uninitialized";
        if(state == 2)
            errorState = "down";
        else if (state == 3)
            errorState = "busy";

        Notification notification = new Notification();
        notification.setAlertId(UUID.randomUUID());
        notification.setInstanceId(workerName);
        notification.setSiteName(siteName);
        notification.setCriterion("Site Worker Error State");
        notification.setMessage(Messages.getString("ConnectorDao.worker_error_state_message",workerName, siteName, errorState));
        notification.setName("Site Worker Error State");
        notification.setRead(false);
        notification.setTimeStamp(System.currentTimeMillis());
        notification.setAlertState("Active");
        notification.setType("Site Worker Error State");
        notification.setToRaise(true);
        return notification;
    }
}
