/*
 * Runs one monitoring pass per call: it loads sites, on the first pass rebuilds its record of open
 * alerts from the alert store, then closes alerts for instances and sites that are reachable
 * again, raises new down alerts and other site alerts, and asks the DAOs to recompute node and
 * application health and to refresh data sources, clusters, groups and the PMT ID. Three static
 * maps hold the open down alert ID per instance, the open down alert ID per site, and the other
 * open site alerts per site, so every task object shares them and they persist between runs.
 * Within a pass, recovery is checked before new down alerts, so a down alert raised in this pass
 * is first checked for recovery in the next.
 */
package com.adobe.pms.scheduler;

import com.adobe.pms.bean.Cluster;
import com.adobe.pms.bean.Group;
import com.adobe.pms.bean.HealthConfig;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.bean.StaticListItem;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.dao.ApplicationDao;
import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.ConnectorDao;
import com.adobe.pms.dao.DaoConstants;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.DatabaseDao;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.dao.SettingsDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.settings.AlertConfig;
import com.adobe.pms.settings.GlobalConfig;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scheduled task that raises alerts for inactive instances and sites and refreshes health data.
 *
 */
public class CFHeartBeatAlertTask implements Runnable {
	
	static final Logger LOG = LogManager.getLogger(CFHeartBeatAlertTask.class);
	
	/**
	 * Each DAO is looked up by name from the factory when the task object is built and cast to its
	 * type, so a name that maps to another type fails with a ClassCastException at construction.
	 */
	AlertsDao alertsDao = (AlertsDao) DaoFactory.getDao("alerts");
	ApplicationDao applicationDao = (ApplicationDao) DaoFactory.getDao("application");
	InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");
	ConnectorDao connectorDao = (ConnectorDao) DaoFactory.getDao("connector");
	GroupDao groupDao = (GroupDao) DaoFactory.getDao("group");
	ClusterDao clusterDao = (ClusterDao) DaoFactory.getDao("cluster");
	DatabaseDao dbDao = (DatabaseDao) DaoFactory.getDao("database");
	SettingsDao settingsDao = (SettingsDao) DaoFactory.getDao("settings");
	
	/**
	 * Alert types kept per site in otherSiteRelatedAlertsRaised when open alerts are read back on
	 * the first run.
	 */
	private List<String> otherSiteRelatedAlertTypes = Arrays.asList("Site Busy Connections",
			"Site Worker Busy Connections", "Site Worker Error State");

	/**
	 * Set after the first run so that open alerts are read from the store only once per task
	 * object.
	 */
	private boolean recover = false;
	
	/**
	 * Instance ID to the ID of its open "Instance unavailable" alert; while an entry exists no new
	 * down alert is raised for that instance, and the entry is removed once the instance
	 * heartbeats again.
	 */
	private static Map<String, UUID> raisedInstanceDownAlerts = new HashMap<String, UUID>();
	/**
	 * Site name to the ID of its open "Site unavailable" alert, with the same raise and remove
	 * rules as the instance map.
	 */
	private static Map<String, UUID> raisedSiteDownAlerts = new HashMap<String, UUID>();
	/**
	 * Site name to that site's other open site alerts; the list is passed to the connector DAO on
	 * each check and replaced by what the task keeps from its result.
	 */
	private static Map<String, List<Notification>> otherSiteRelatedAlertsRaised = new HashMap<String, List<Notification>>();

	/**
	 * Sites are read before any step uses the site list, open alerts are read back before recovery
	 * is checked, and recovery comes before new down alerts. Steps with no try block of their own
	 * (the inactive site check and the data source, cluster and group refreshes) let an exception
	 * end the pass and skip the steps after them.
	 */
	@Override
	public void run() {
		// First, read all the sites
		readAllSites();
		// Initialize raised alerts
		if (!recover) {
			// Later passes rely on the static maps being kept current by the raise and recovery
			// steps, not on re-reading the store.
			readAllUnreadAlerts();
			recover = true;
		}
		// Raise green alerts for instances/sites that have come back up
		raiseGreenAlerts();
		// Check for any inactive nodes and raise alerts
		triggerAlertsForInactiveNodes();
		// Check for any inactive sites and raise alerts
		triggerAlertsForInactiveSites();
		// Check other site related alerts
		triggerOtherAlertsForSites();
		// Trigger health calculation for nodes
		triggerHealthCalculationForNodes();
		// Trigger health calculation for applications
		triggerHealthCalculationForApplications();
		//Refresh datasources list
		refreshDataSourcesList();
		//Refresh clusters and groups
		refreshClusterAndGroups();
		//Check and correct if required, PMT unique ID
		checkAndSetPMTID();
	}

	/**
	 * Clusters are refreshed before groups, and exceptions are not caught here.
	 */
	private void refreshClusterAndGroups() {
		clusterDao.refreshClusters();
		groupDao.refreshGroups();
		
	}

	private void checkAndSetPMTID() {
		try {
			// Only runs when the own Elasticsearch connection is reported as connected; any error
			// is logged and the pass ends normally.
			if (GlobalConfig.INSTANCE.isOwnElasticSearchConnected())
				settingsDao.checkAndSetPMTID();
		} catch (Exception e) {
			LOG.error("Error validating PMT ID with ES", e);
		}
		
	}

	private void refreshDataSourcesList() {
		dbDao.refreshDataSourcesList();
	}

	private void triggerHealthCalculationForApplications() {
		// Calls the list and then the refresh on the application DAO; an error in either is logged
		// and the pass goes on.
		try {
			applicationDao.getApplicationsList();
			applicationDao.refreshAllApplicationsHealth();
		} catch (Exception e) {
			LOG.error("Error triggering health calculation for applications",e);
		}
		
	}

	private void triggerHealthCalculationForNodes() {
		try {
			List<InstanceHeartbeat> instances = instanceDao.getAllCFNodes();
			if (instances != null) {
				// Adds one entry per node to the map returned by getAllCFHealthConfig, which is
				// updated in place before the node health refresh; a null node list skips both
				// calls.
				getAllCFNodesHealthConfig(instances, instanceDao.getAllCFHealthConfig());
				instanceDao.refreshAllCFNodesHealth(instances);
			}
		} catch (Exception e) {
			LOG.error("Error triggering health calculation for nodes",e);
		}
	}
	
	/**
	 * Picks one HealthConfig per node and puts it into the given map under the instance ID. Only
	 * the first non-null of cluster ID and group ID is tried, so a node whose cluster cannot be
	 * found gets the default and its group is not consulted. Example: cluster null and group "g1"
	 * found with a config gives that config; group "g1" not found gives the default.
	 */
	private Map<String, HealthConfig> getAllCFNodesHealthConfig(List<InstanceHeartbeat> instances, Map<String,HealthConfig> allHealthConfig ) {
		// Start with default values and replace them with user defined values where present
		HealthConfig defaultHealthConfig = new HealthConfig(5000L, 1, 10.0, 1, 60.0, 1, 60.0, 1);
		for(InstanceHeartbeat iHeartBeat : instances){
			HealthConfig config = null;
			String globalFilter = iHeartBeat.getClusterId();
			if(globalFilter ==null)
			{
				globalFilter = iHeartBeat.getGroupId();
				if(globalFilter ==null)
				{
			      //Case where health config set at instance
				  config = iHeartBeat.getHealthConfig();
				}
				else
				{
					//Case where health config set at group
					
				   Group group=groupDao.getGroup(globalFilter);
					if(group!=null)
					config = groupDao.getGroup(globalFilter).getHealthConfig();
				}
			}
		     else
			{   //Case where health config set at cluster
		    	 Cluster cluster=clusterDao.getCluster(globalFilter);
		    	 if(cluster!=null){
		    		config =cluster.getHealthConfig();
			      }
			}
			// A null config, whether from a missing cluster or group or from an unset value, falls
			// back to the default; an instance ID already in the map is overwritten.
			allHealthConfig.put(iHeartBeat.getInstanceId(), config!=null?config:defaultHealthConfig);
		
		}
        
		return allHealthConfig;
	}

	/*
	 * Reads all active, unread alerts and records them as already raised
	 */
	@SuppressWarnings("unchecked")
	private void readAllUnreadAlerts() {
		// Reads active alerts with the read filter "false" through _getAlerts and walks the
		// hits.hits array of the JSON result.
		try {
			// Read all active alerts
			JsonNode unreadAlerts = JSONConverter.INSTANCE.getJsonNode(
					alertsDao._getAlerts(null, null, "Active", null, null, null, null, null, "false",
							null, null, 2000, 0, true),
					Arrays.asList("hits", "hits"));

			// Every listed site gets an empty list first, so sites with no open alerts still have
			// an entry.
			reInitializeOtherSitesList(connectorDao.getSitesList());

			// Each hit's _source is converted to a Notification.
			List<Notification> unrecoveredAlertsList = JSONConverter.INSTANCE.getAllNodes(unreadAlerts, "_source",
					Notification.class);

			for (Notification notification : unrecoveredAlertsList) {
				// Down alerts are keyed by instance ID or site name, and a later alert with the
				// same key replaces the earlier ID; types matched by none of the three branches
				// are ignored.
				if ("Instance unavailable".equals(notification.getType())) {
					raisedInstanceDownAlerts.put(notification.getInstanceId(), notification.getAlertId());
				} else if ("Site unavailable".equals(notification.getType())) {					
					raisedSiteDownAlerts.put(notification.getSiteName(), notification.getAlertId());					
				} else if (otherSiteRelatedAlertTypes.contains(notification.getType())) {
					// A site that is no longer listed gets its list here.
					otherSiteRelatedAlertsRaised.computeIfAbsent(notification.getSiteName(), k -> new ArrayList<Notification>())
							.add(notification);
				}
			}
		} catch (Exception e) {
			// The recover flag is set even after a failure, so the read is not retried and the
			// maps keep whatever was added before the error.
			LOG.error("Error while reading all unread alerts", e);
		}
	}
	
	/**
	 * For each monitored site, takes the threshold of the last alert config of type "connector" (0
	 * if there is none), passes it in both threshold arguments together with the site's open
	 * alerts to the connector DAO, and raises and stores a non-empty result.
	 */
	private void triggerOtherAlertsForSites() {
		try {
			List<StaticListItem> sitesList = connectorDao.getSitesList();
			
			// Ensures that every listed site has a list, so the lookup below gives a list rather
			// than null for listed sites.
			reInitializeOtherSitesList(sitesList);
			
			for (StaticListItem site : sitesList) {
				if (isMonitoringEnabledForSite(site)) {
					List<AlertConfig> alertConfigs = getAlertConfigs(site);
					double busyConnectionsThreshold = 0;
					// A later connector config overwrites an earlier one. Example: connector
					// configs with thresholds 5 and then 8 give 8.
					for (AlertConfig config : alertConfigs) {
						if ("connector".equals(config.getType())) {
							busyConnectionsThreshold = config.getThreshold();
						}
					}
					
					List<Notification> alertsForSite = connectorDao.checkOtherAlertsForSite(site.getSite_name(), otherSiteRelatedAlertsRaised.get(site.getSite_name()), busyConnectionsThreshold, busyConnectionsThreshold);
					// An empty result leaves the site's stored list untouched.
					if (alertsForSite.size() > 0) {
						raiseOtherSiteRelatedAlerts(site.getSite_name(), alertsForSite);
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Error while triggering other alerts for site", e);
		}
	}

	/**
	 * Adds an empty list for each site name that has no entry yet; existing lists, and entries for
	 * sites no longer listed, are kept.
	 */
	private void reInitializeOtherSitesList(List<StaticListItem> sitesList) {
		for (StaticListItem site : sitesList) {
			if (otherSiteRelatedAlertsRaised.get(site.getSite_name()) == null) {
				otherSiteRelatedAlertsRaised.put(site.getSite_name(), new ArrayList<Notification>());
			}						
		}
	}
	
	/**
	 * Chooses the alert settings key from the first non-null of cluster, group and instance ID,
	 * using it only when alert settings exist under it, and otherwise uses "default". Example:
	 * cluster ID "c1" with no settings falls back to "default" even if settings exist for the
	 * site's group. When "default" is chosen, an entry under "default" must exist, or the final
	 * lookup throws and triggerOtherAlertsForSites logs the error.
	 */
	private List<AlertConfig> getAlertConfigs(StaticListItem item) {
		String globalFilter = "default";
		if (item.getCluster_id() != null) {
			if (GlobalConfig.INSTANCE.getAlertSettings().get(item.getCluster_id()) != null) {
				globalFilter = item.getCluster_id();
			}
		} else if (item.getGroup_id() != null) {
			if (GlobalConfig.INSTANCE.getAlertSettings().get(item.getGroup_id()) != null) {
				globalFilter = item.getGroup_id();
			}
		} else if (item.getInstance_id() != null) {
			if (GlobalConfig.INSTANCE.getAlertSettings().get(item.getInstance_id()) != null) {
				globalFilter = item.getInstance_id();
			}
		} else {
			LOG.info(Messages.getString("CFHeartBeatAlertTask.0"));
		}
		return GlobalConfig.INSTANCE.getAlertSettings().get(globalFilter).getAlertSettings();
	}
	
	private boolean otherAlertsRaisedForSite(String siteName) {
		return otherSiteRelatedAlertsRaised.containsKey(siteName);
	}
	
	/**
	 * Raises a site down alert for each monitored site that has no open down alert and that the
	 * connector DAO reports as not up; exceptions are not caught here and leave run.
	 */
	private void triggerAlertsForInactiveSites() {
		List<StaticListItem> sitesList = connectorDao.getSitesList();
		for (StaticListItem site : sitesList) {
			if (isMonitoringEnabledForSite(site)) {
				if (!isSiteDownAlertRaised(site.getSite_name())) {
					if (!connectorDao.checkSiteUp(site.getSite_name())) {
						raiseSiteDownAlert(site.getSite_name());
					}
				}
			}
				
		}
	}

	/**
	 * Looks up monitor settings by cluster ID, else instance ID, else "default"; group IDs are not
	 * considered. A key with no settings falls back to "default", and if that is missing too,
	 * monitoring counts as enabled. Example: cluster "c1" with no settings and a "default" entry
	 * with monitoring off gives false.
	 */
	private boolean isMonitoringEnabledForSite(StaticListItem site) {
		String filter = "default";
		if (site.getCluster_id() != null) {
			filter = site.getCluster_id();
		}
		else if (site.getInstance_id() != null) {
			filter = site.getInstance_id();	
		}
		if (GlobalConfig.INSTANCE.getMonitorSettings().get(filter) == null) {
			filter = "default";
			if (GlobalConfig.INSTANCE.getMonitorSettings().get(filter) == null){
				return true;
			}
		}
		return GlobalConfig.INSTANCE.getMonitorSettings().get(filter).isMonitoringEnabled();
	}

	/*
	 * Reads all sites
	 */
	private void readAllSites() {
		// Runs first in each pass, before any step reads the site list; a failure is logged and
		// the pass continues.
		try {
			connectorDao.readAllSites();
		} catch (Exception e) {
			LOG.error("Error while reading site list", e);
		}
	}

	/*
	 * Raises green alerts for nodes/sites that were down and are up again
	 */
	private void raiseGreenAlerts() {
		try {
			// An instance counts as back when its last heartbeat is newer than now minus
			// ACTIVE_INSTANCE_CHECK_DURATION. Example: if the duration were 60000 ms and now were
			// 1,000,000, a heartbeat at 950,000 would be up and one at 930,000 would not.
			long thresholdTime = System.currentTimeMillis() - DaoConstants.ACTIVE_INSTANCE_CHECK_DURATION;
			// Check the previous alerts raised and send another global alert
			// for instances
			if (raisedInstanceDownAlerts.size() > 0) {
				// Entries are removed through the iterator so the map can shrink while it is
				// walked; removing through the map itself would make the next call to next throw
				// ConcurrentModificationException.
				for (Iterator<String> it = raisedInstanceDownAlerts.keySet().iterator(); it.hasNext();) {
					String instanceId = it.next();
					
					// Get the last heartbeat time stamp of this instance
					Long lastHeartBeat = alertsDao.checkInstanceUp(instanceId);

					// A heartbeat without a time stamp counts as down.
					if (lastHeartBeat != null && thresholdTime < lastHeartBeat) {
						// The up alert is raised with the old alert ID as its related ID, then the
						// down alert is marked Inactive, then the entry is removed. If any of
						// these throws, the outer catch ends the whole recovery step and the entry
						// stays, so the instance is checked again in the next pass.
						UUID previousAlertRaised = raisedInstanceDownAlerts.get(instanceId);
						// Raise instance up alert
						raiseInstanceUpAlert(instanceDao.getInstance(instanceId), previousAlertRaised);
						// Mark instance down alert as inActive
						alertsDao.updateAlert(previousAlertRaised.toString(), null, "Inactive");
						// Remove this instance from the map
						it.remove();
					}
				}
			}

			// Check the previous alerts raised and send another global alert
			// for site
			if (raisedSiteDownAlerts.size() > 0) {
				for (Iterator<String> it = raisedSiteDownAlerts.keySet().iterator(); it.hasNext();) {
					String siteName = it.next();
					// Sites have no heartbeat time, so the connector DAO's up check decides, and
					// the down alert is updated with false rather than null as the second
					// argument.
					if (connectorDao.checkSiteUp(siteName)) {
						UUID previousAlertRaised = raisedSiteDownAlerts.get(siteName);
						// Raise site up alert
						raiseSiteUpAlert(siteName, raisedSiteDownAlerts.get(siteName));
						// Mark site down alert as inActive
						alertsDao.updateAlert(previousAlertRaised.toString(), false, "Inactive");
						// Remove this site from the map
						it.remove();
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Error while reading all green alerts", e);
		}
	}

	/**
	 * Builds an Active, unread recovery notification with a fresh alert ID, putting the site name
	 * in the instance ID field, and hands it to the alerts DAO.
	 */
	private void raiseSiteUpAlert(String siteName, UUID uuid) {
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setInstanceId(siteName);
		notification.setCriterion("Site available");
		notification.setMessage(Messages.getString("CFHeartBeatAlertTask.1")+ siteName
				+ Messages.getString("CFHeartBeatAlertTask.2"));
		notification.setName(Messages.getString("CFHeartBeatAlertTask.3"));
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setType("recovery");
		notification.setRecoveryAlert(true);

		alertsDao.raiseAlert(notification);	
	}

	/*
	 * Checks for inactive nodes and raises instance down alerts
	 */
	private void triggerAlertsForInactiveNodes() {
		// Raises a down alert for each node that the alerts DAO reports as inactive, when
		// monitoring is on for it and no down alert is open for its instance ID; a null list means
		// nothing to do.
		try {
			// Capture a list of all nodes that are "down"
			List<InstanceHeartbeat> inactiveNodesHeartBeat = alertsDao.readHeartBeatForInactiveNodes();
			if (inactiveNodesHeartBeat != null) {
				for (InstanceHeartbeat instanceHeartbeat : inactiveNodesHeartBeat) {
					if (isMonitoringEnabledForInstance(instanceHeartbeat)) {
						// Raise the alert only when the corresponding
						// instance_down alert is not already raised
						if (!isInstanceDownAlertRaised(instanceHeartbeat.getInstanceId())) {
							raiseInstanceDownAlert(instanceHeartbeat);
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Error while triggering alerts for inactive nodes", e);
		}
	}

	/**
	 * Uses the same lookup rule as the site check, taking the cluster ID, else the instance ID,
	 * else "default", and counting monitoring as enabled when neither the chosen key nor "default"
	 * has settings.
	 */
	private boolean isMonitoringEnabledForInstance(InstanceHeartbeat instanceHeartbeat) {
		String filter = "default";
		if (instanceHeartbeat.getClusterId() != null) {
			filter = instanceHeartbeat.getClusterId();
		}
		else if (instanceHeartbeat.getInstanceId() != null) {
			filter = instanceHeartbeat.getInstanceId();	
		}
		if (GlobalConfig.INSTANCE.getMonitorSettings().get(filter) == null) {
			filter = "default";
			if (GlobalConfig.INSTANCE.getMonitorSettings().get(filter) == null){
				return true;
			}
		}
		return GlobalConfig.INSTANCE.getMonitorSettings().get(filter).isMonitoringEnabled();
	}

	private void raiseSiteDownAlert(String siteName) {
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setSiteName(siteName);
		notification.setCriterion("Site unavailable");
		notification
				.setMessage(Messages.getString("CFHeartBeatAlertTask.4") + siteName + Messages.getString("CFHeartBeatAlertTask.5"));
		notification.setName(Messages.getString("CFHeartBeatAlertTask.6"));
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setType("Site unavailable");

		alertsDao.raiseAlert(notification);
		// The ID is recorded only after raiseAlert returns, and its presence stops the inactive
		// site check from raising another alert until the recovery step removes it.
		raisedSiteDownAlerts.put(siteName, notification.getAlertId());
	}
	
	/**
	 * An "update" entry marks its related alert Inactive and is dropped. Any other entry flagged
	 * to raise is raised once and has its flag cleared, and recovery alerts are dropped after
	 * that. The entries left are the open alerts, which replace the site's stored list and are
	 * passed back on the next check.
	 */
	private void raiseOtherSiteRelatedAlerts(String siteName, List<Notification> alertsForSite) {		
		for (Iterator<Notification> it = alertsForSite.iterator(); it.hasNext();) {
			Notification notification = it.next();
			if (!"update".equals(notification.getType())) {
				if (notification.isToRaise()) {
					alertsDao.raiseAlert(notification);
					notification.setToRaise(false);
				}
				if (notification.isRecoveryAlert()) {					
					it.remove();
				}
			} else {
				alertsDao.updateAlert(notification.getRelatedAlertId().toString(), null, "Inactive");
				it.remove();
			}
		}
		otherSiteRelatedAlertsRaised.put(siteName, alertsForSite);
	}

	private void raiseInstanceDownAlert(InstanceHeartbeat heartBt) {
		String instanceId = heartBt.getInstanceId();
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setInstanceId(instanceId);
		notification.setCriterion("Instance unavailable");
		notification.setMessage(Messages.getString("CFHeartBeatAlertTask.instance_down_message", instanceId));
		notification.setName("Instance unavailable");
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setType("Instance unavailable");
		notification.setSendMail(true);
		notification.setMailSubject("Instance unavailable");
		notification.setMailBody(constructMailBody(notification.getMessage(), heartBt));
		notification.setClusterId(heartBt.getClusterId());
		notification.setGroupId(heartBt.getGroupName());
		notification.setDisplayName("Instance unavailable");

		alertsDao.raiseAlert(notification);
		// Recording the ID under the instance ID makes later passes skip this instance until the
		// recovery step sees a fresh heartbeat.
		raisedInstanceDownAlerts.put(instanceId, notification.getAlertId());
	}

	/**
	 * Starts from the message and adds a Cluster line when a cluster ID is set and a Group line,
	 * showing the group name, when a group ID is set, each after a platform line separator.
	 * Example: cluster "c1" and no group give the message, a line break and "Cluster: c1".
	 */
	private String constructMailBody(String message, InstanceHeartbeat heartBt) {
		StringBuilder mailBody = new StringBuilder(message);
		if (heartBt.getClusterId() != null) {
			mailBody.append(System.lineSeparator());
			mailBody.append("Cluster: " + heartBt.getClusterId());
		}
		if (heartBt.getGroupId() != null) {
			mailBody.append(System.lineSeparator());
			mailBody.append("Group: " + heartBt.getGroupName());
		}
		return mailBody.toString();
	}

	/**
	 * Links the recovery alert to the down alert through relatedAlertId and mails it with the same
	 * body layout as the down alert. A null heartbeat from getInstance makes this throw;
	 * raiseGreenAlerts catches that, and the instance's entry stays in place.
	 */
	private void raiseInstanceUpAlert(InstanceHeartbeat heartBt, UUID relatedAlertId) {
		String instanceId = heartBt.getInstanceId();
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setInstanceId(instanceId);
		notification.setCriterion("Instance available");
		notification.setMessage(Messages.getString("CFHeartBeatAlertTask.instance_up_message", instanceId));
		notification.setName("Instance available");
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setType("recovery");
		notification.setRelatedAlertId(relatedAlertId);
		notification.setSendMail(true);
		notification.setMailSubject("Instance available");
		notification.setMailBody(constructMailBody(notification.getMessage(), heartBt));
		notification.setClusterId(heartBt.getClusterId());
		notification.setGroupId(heartBt.getGroupName());
		notification.setDisplayName("Instance available");

		alertsDao.raiseAlert(notification);
	}

	private boolean isInstanceDownAlertRaised(String instanceId) {
		return raisedInstanceDownAlerts.containsKey(instanceId);
	}

	private boolean isSiteDownAlertRaised(String siteName) {
		return raisedSiteDownAlerts.containsKey(siteName);
	}
}
