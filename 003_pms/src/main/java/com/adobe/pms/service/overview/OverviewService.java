package com.adobe.pms.service.overview;

import com.adobe.pms.service.exception.PMTGenericException;

/**
 * Home page of the selected cluster, group or node.
 */
public interface OverviewService {

	public String getHomePageData(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval) throws PMTGenericException;
}
