package com.adobe.pms.service;

import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.service.exception.PMTGenericException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColdFusionConfiguration {

	static final Logger LOG = LogManager.getLogger(ColdFusionConfiguration.class);
	static ClusterDao clusterDao = (ClusterDao) DaoFactory.getDao("cluster");
	static GroupDao groupDao = (GroupDao) DaoFactory.getDao("group");
	static InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");

	/**
	 * An id of global or default is checked before filter, so it overrides it; any other id whose
	 * filter is not cluster, group or node updates nothing.
	 */
	public static void pingActiveCFNodes(String filter, String id, String settingType) throws PMTGenericException {
		// For Global we need to iterate through all the nodes
		// For Group -> Iterate through the Group and reach out to each node
		// For Instance -> just one node
		if ("global".equals(id) || "default".equals(id)) {
            // Delete the restored data from configuration index
            if("restore".equals(filter)) {
                clusterDao.deleteDocument("configuration", settingType, "global");
            }
			if ("default".equals(id)) {
				// For id default the filter handed down becomes default, replacing restore or any
				// other value.
				filter = "default";
			}
			updateAllNodes(filter, settingType);
		} else if ("cluster".equals(filter)) {
			clusterDao.updateClusterNodes(id, settingType);
		} else if ("group".equals(filter)) {
			groupDao.updateGroupNodes(id, settingType);
		} else if ("node".equals(filter)) {
			instanceDao.updateNodeSettings(id, settingType, false, null);
		}
	}

	/**
	 * Every active instance gets the update; a null or empty list is a no-op.
	 */
	private static void updateAllNodes(String filter, String settingType) throws PMTGenericException {
		// Retrieve active nodes
		List<String> instances = clusterDao.getActiveInstances(null);
		// Update each of these nodes
		if (instances != null && instances.size() > 0) {
			for (String instance : instances) {
				instanceDao.updateNodeSettings(instance, settingType, true, filter);
			}
		}
	}
}
