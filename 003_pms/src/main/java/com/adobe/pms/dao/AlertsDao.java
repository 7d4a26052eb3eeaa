/*
 * Reads and writes alert notifications in the "alerts" index (type "notification") and instance
 * heartbeats in "misc_data" (type "instance-heartbeat"). Most methods fill a named QueryBuilder
 * template by binding a list of parameter names to a list of values by position, send the body
 * through the inherited AbstractDao helpers, and shape the reply with JSONConverter. Deletes
 * report failure as PMTGenericException with a localized message, and success as a one-field
 * {"message": ...} node. A single shared object is created on the first call to getInstance.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class AlertsDao extends AbstractDao {

    private static AlertsDao instance = null;
    
    private AlertsDao() {

    }

    public static AlertsDao getInstance() {
        if (instance == null) {
            instance = new AlertsDao();
        }

        return instance;
    }

    /**
     * alertsListSize serves twice, as the result_size text and, parsed, as the page size for page
     * 0; "10" gives from 0 and size 10, and a non-numeric value throws NumberFormatException.
     */
    public JsonNode getAlertsList(String clusterId, String groupId, String instanceId,String alertsListSize) {
        
        return getAlerts(null, null, null, null, alertsListSize, clusterId, groupId, instanceId, null, null, null,
                Integer.parseInt(alertsListSize), 0, null, null);
    }

    public JsonNode getUnreadAlertsCount(String clusterId, String groupId, String instanceId) {
        // Binds read to "false" and sets both result_size and page size to 0, so from and size are
        // both 0 and no alert documents are asked for.
        return getAlerts(null, null, null, null, Integer.toString(0), clusterId, groupId, instanceId, "false", null,
                null, 0, 0, null, null);
    }

    public JsonNode deleteAlert(List<String> alertIds) throws PMTGenericException {
        String query = QueryBuilder.getAlertsDeleteQuery(alertIds);
        // Uses the synchronous delete-by-query so the boolean reflects the finished deletion
        // before the message is built.
        boolean deleted = deleteByQuerySynch("alerts", "notification", query);
        if (!deleted) {
            throw new PMTGenericException(Messages.getString("AlertsDao.alert_deletion_failed"));
        }
        return JSONConverter.INSTANCE.getNode("message", Messages.getString("AlertsDao.alert_deletion_success"));
    }

    /**
     * Names and values are matched by position, so both lists must keep the same order. from =
     * pageSize * pageNumber with zero-based pages; for example, size 20 and page 3 give from 60.
     * Null arguments are passed through for filters that are not used; a null sort is time_stamp desc.
     */
    public JsonNode getAlerts(String timeStamp, String type, String alertState, String criteria, String alertListSize,
            String clusterId, String groupId, String instanceId, String read, String minTime, String maxTime,
            int pageSize, int pageNumber, String sortField, String sortOrder) {
        String query = QueryBuilder._getQuery("alerts-query",
                Arrays.asList("time_stamp", "type", "alert_state", "criteria", "result_size", "cluster_id", "group_id",
                        "instance_id", "read", "min_time", "max_time", "from", "size", "sort_field", "sort_order"),
                Arrays.asList(timeStamp, type, alertState, criteria, alertListSize, clusterId, groupId, instanceId,
                        read, minTime, maxTime, pageSize * pageNumber, pageSize, sortField, sortOrder));
        return makeQuery("alerts", "notification", query, null);
    }

    public JsonNode getAlertsForMail(String minTime, String maxTime, int size) {
        // Binds send_mail to true along with the time window and result size.
        String query = QueryBuilder._getQuery("alert-mail",
                Arrays.asList("min_time", "max_time", "size", "send_mail"),
                Arrays.asList(minTime, maxTime, size, true));
        LOG.debug("query to find alert for mail task " + query);
        return makeQuery("alerts", "notification", query, null);
    }

    /**
     * Same query template as getAlerts, but it also binds pms_alert and returns the raw response
     * string.
     */
    public String _getAlerts(String timeStamp, String type, String alertState, String criteria, String alertListSize,
            String clusterId, String groupId, String instanceId, String read, String minTime, String maxTime,
            int pageSize, int pageNumber, boolean pmsAlert) {
        // Unlike getAlerts, no sort field or order is bound here, and the response is returned
        // unparsed.
        String query = QueryBuilder._getQuery("alerts-query",
                Arrays.asList("time_stamp", "type", "alert_state", "criteria", "result_size", "cluster_id", "group_id",
                        "instance_id", "read", "min_time", "max_time", "from", "size", "pms_alert"),
                Arrays.asList(timeStamp, type, alertState, criteria, alertListSize, clusterId, groupId, instanceId,
                        read, minTime, maxTime, pageSize * pageNumber, pageSize, pmsAlert));
        return _makeQuery("alerts", "notification", query, null);
    }

    public JsonNode getAlertDetail(String id) {
        // Fetches one notification directly by its document id.
        return getRequest("alerts", "notification", id);
    }

    public Response updateAlert(String alertId, Boolean read, String alertState) {
        // alert_state is always part of the body, even when null; when read is null the body is
        // rebuilt with alert_state alone so the stored read flag is left unchanged.
        String query = QueryBuilder.getUpdateRequestBody(Arrays.asList("read", "alert_state"),
                Arrays.asList(read, alertState));
        if (read == null) {
            query = QueryBuilder.getUpdateRequestBody(Arrays.asList("alert_state"), Arrays.asList(alertState));
        }

        return update("alerts", "notification", alertId, query);
    }

    public Response updateAlert(Notification notf) {
        // Wrapping the notification as "doc" with doc_as_upsert true makes the update create the
        // alert document when no document with that id exists yet.
        Map root = new HashMap<>();
        root.put("doc", notf);
        root.put("doc_as_upsert", true);
        String json = JSONConverter.INSTANCE.toJsonString(root);
        LOG.debug("updating alert after sending mail notification " + json);
        return update("alerts", "notification", notf.getAlertId().toString(),
                JSONConverter.INSTANCE.toJsonString(root));
    }

    public Response updateAllAlerts() {
        // Applies one update-by-query, whose body comes from getAllAlertsUpdateQuery, across every
        // alert document.
        String updateAllAlertsBody = QueryBuilder.getAllAlertsUpdateQuery();
        return updateByQuery("alerts", "notification", updateAllAlertsBody);
    }

    public List<InstanceHeartbeat> readHeartBeatForInactiveNodes() {
        // The threshold is now minus ACTIVE_INSTANCE_CHECK_DURATION, and the configured data store
        // host and port are bound too; each hits.hits entry's _source in the raw response becomes
        // one InstanceHeartbeat.
        PMTConfig config = ServiceFactory.getConfigService().getPMSConfig();
        // nodes without a heartbeat in the last two minutes count as inactive
        String query = QueryBuilder._getQuery("active-inactive-nodes",
                Arrays.asList("threshold_time", "inactive", "es_host", "es_port"),
                Arrays.asList(System.currentTimeMillis() - DaoConstants.ACTIVE_INSTANCE_CHECK_DURATION, true,
                        config.getElasticSearchHost(), config.getElasticSearchPort()));
        String response = _makeQuery("misc_data", "instance-heartbeat", query, null);
        return JSONConverter.INSTANCE.toInstanceHeartBeatList(response, Arrays.asList("hits", "hits"),
                "_source");
    }

    public void raiseAlert(Notification notification) {
        // When the alert names an instance whose heartbeat record exists, its cluster id, group
        // name and group id are copied onto the alert, replacing whatever was there; otherwise
        // those fields are kept as given.
        if (notification.getInstanceId() != null) {
            InstanceHeartbeat iHeartbeat = InstanceDao.getInstance().getInstance(notification.getInstanceId());
            if (iHeartbeat != null) {
                notification.setClusterId(iHeartbeat.getClusterId());
                notification.setGroupName(iHeartbeat.getGroupName());
                notification.setGroupId(iHeartbeat.getGroupId());
            }
        }
        String alertBody = JSONConverter.INSTANCE.toJsonString(notification);
        // Upsert keyed by the alert id, so raising the same alert id again replaces the stored
        // document instead of adding a second one.
        ElasticSearchClient.INSTANCE.upsert("alerts", "notification", notification.getAlertId().toString(),
                alertBody);
    }
    
    /**
     * Returns the time_stamp from the instance's heartbeat _source, or 0 when the fetch yields no
     * response, so a caller can compare the result against the current time.
     */
    public Long checkInstanceUp(String instanceId) {
        String response = _getRequest("misc_data", "instance-heartbeat", instanceId);
        if (response == null) {
            return 0L;
        }
        return JSONConverter.INSTANCE.getOneNode(
                JSONConverter.INSTANCE.getJsonNode(response, Arrays.asList("_source", "time_stamp")),
                Long.class);
        
    }

    public JsonNode deleteAllAlert() throws PMTGenericException {
        // Same flow as deleteAlert, but the query comes from getAlertsDeleteAllQuery rather than
        // from a list of ids.
        String query = QueryBuilder.getAlertsDeleteAllQuery();
        boolean deleted = deleteByQuerySynch("alerts", "notification", query);
        if (!deleted) {
            throw new PMTGenericException(Messages.getString("AlertsDao.alert_deletion_failed"));
        }
        return JSONConverter.INSTANCE.getNode("message", Messages.getString("AlertsDao.alert_deletion_success"));
    }

}
