package com.adobe.pms.service.alerts;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.ws.rs.core.Response;

public interface AlertsService {

	/**
	 * Get Alert details for specific alert id.
	 * 
	 * @param alertId
	 * @return
	 * @throws PMTGenericException 
	 */
	public JsonNode getAlertDetail(String alertId) throws PMTGenericException;

	/**
	 * Update the Alert status to read/unread.
	 * 
	 * @param alertId
	 * @param read
	 * @return
	 * @throws PMTGenericException 
	 */
	public Response updateAlert(String alertId, Boolean read, String userName) throws PMTGenericException;

	/**
	 * Retrieve last 10 unread alerts for particular cluster.
	 * 
	 * @param alert_type
	 * @param cluster_name
	 * @param read
	 * @return
	 * @throws PMTGenericException 
	 */
	public List<JsonNode> getLastTenUnreadAlertsForCluster(String alert_type, String node, 
			String cluster_name, Boolean read, String userName) throws PMTGenericException;

	/**
	 * get Alerts
	 * 
	 * @param alert_type
	 * @param cluster_name
	 * @param severity
	 * @param startTime
	 * @param endTime
	 * @return
	 * @throws PMTGenericException
	 */
	public JsonNode getAlerts(String alert_type, String node, String cluster_name, String severity, String readStatus, String startTime,
			String endTime, String userName, String instanceId, String sortField, String sortOrder, Integer pageNumber, Integer pageSize)
	throws PMTGenericException;
	
	
	/**
	 * delete all entries in the alert index
	 * 
	 * @return
	 * @throws PMTGenericException
	 */
	
	public JsonNode deleteAllAlert()
	throws PMTGenericException;
	
	/**
	 * delete a list of alerts
	 * @param alert_ids
	 * @return
	 * @throws PMTGenericException
	 */
	public JsonNode deleteAlert(List<String> alert_ids)
	throws PMTGenericException;
	
	
}
