package com.adobe.pms.service.alerts;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The alerts the server raises: list, last unread of a cluster, detail, read / unread and deletion.
 * An alert's type is its criterion (Instance unavailable, Instance available, Instance discovered,
 * High CPU usage, ...); its severity is the stored type field: "recovery" for a recovery, else the
 * kind of the problem (Instance unavailable, Datastore unhealthy, ...). The node is the instance id.
 */
@Path(ENDPOINT_ALERTS)
@Api(value = "alerts", description = "alerts raised by the server")
public class AlertsServiceImpl implements AlertsService {

	AlertsDao alertsDao = (AlertsDao) DaoFactory.getDao("alerts");

	@Override
	@GET
	@Path(ENDPOINT_DETAIL)
	@ApiOperation(value = "detail", notes = "one alert by id")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode getAlertDetail(@QueryParam("alertId") String alertId) throws PMTGenericException {
		JsonNode alert = alertId == null ? null : alertsDao.getAlertDetail(alertId);
		if (alert == null || !alert.path("found").asBoolean()) {
			throw new PMTGenericException(Messages.getString("AlertsServiceImpl.alert_not_found"));
		}
		return alert.get("_source");
	}

	/**
	 * The alert's state is kept as it is stored; without read, only that state is written back.
	 */
	@Override
	@POST
	@Path(ENDPOINT_UPDATE)
	@RolesAllowed(ADMIN_ROLE)
	@ApiOperation(value = "update", notes = "mark an alert read or unread")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateAlert(@QueryParam("alertId") String alertId, @QueryParam("read") Boolean read,
			@QueryParam("userName") String userName) throws PMTGenericException {
		JsonNode alert = getAlertDetail(alertId);
		return alertsDao.updateAlert(alertId, read, alert.path(ALERT_STATE).asText(null));
	}

	@Override
	@GET
	@Path(ENDPOINT_CLUSTER)
	@ApiOperation(value = "cluster", notes = "the last ten unread alerts of a cluster, newest first")
	@Produces(MediaType.APPLICATION_JSON)
	public List<JsonNode> getLastTenUnreadAlertsForCluster(@QueryParam("alert_type") String alert_type,
			@QueryParam("node") String node, @QueryParam("cluster_name") String cluster_name,
			@DefaultValue(FALSE) @QueryParam("read") Boolean read, @QueryParam("userName") String userName)
			throws PMTGenericException {
		List<JsonNode> alerts = new ArrayList<>();
		for (JsonNode hit : query(alertsDao.getAlerts(null, null, null, alert_type, null, cluster_name, null, node,
				read.toString(), null, null, 10, 0, null, null)).path("hits").path("hits")) {
			alerts.add(hit.get("_source"));
		}
		return alerts;
	}

	/**
	 * The datastore's answer: hits.total and the page of hits, newest first unless sortField /
	 * sortOrder say otherwise. Times are epoch ms; pages start at 0.
	 */
	@Override
	@GET
	@Path(ENDPOINT_LIST)
	@ApiOperation(value = "list", notes = "alerts by type, node, cluster, severity, read status and time, sorted and paged")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode getAlerts(@QueryParam("alert_type") String alert_type, @QueryParam("node") String node,
			@QueryParam("cluster_name") String cluster_name, @QueryParam("severity") String severity,
			@QueryParam("readStatus") String readStatus, @QueryParam("startTime") String startTime,
			@QueryParam("endTime") String endTime, @QueryParam("userName") String userName,
			@QueryParam("instanceId") String instanceId, @QueryParam("sortField") String sortField,
			@QueryParam("sortOrder") String sortOrder, @DefaultValue("0") @QueryParam("pageNumber") Integer pageNumber,
			@DefaultValue("10") @QueryParam("pageSize") Integer pageSize) throws PMTGenericException {
		return query(alertsDao.getAlerts(null, severity, null, alert_type, null, cluster_name, null,
				node != null ? node : instanceId, readStatus, startTime, endTime, pageSize, pageNumber, sortField, sortOrder));
	}

	@Override
	@DELETE
	@Path(ENDPOINT_DELETE_ALL)
	@RolesAllowed(ADMIN_ROLE)
	@ApiOperation(value = "all", notes = "delete every alert")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode deleteAllAlert() throws PMTGenericException {
		return alertsDao.deleteAllAlert();
	}

	/**
	 * No id would delete every alert (the delete query has no clause then): it fails as an unknown id does.
	 */
	@Override
	@DELETE
	@Path(ENDPOINT_DELETE)
	@RolesAllowed(ADMIN_ROLE)
	@ApiOperation(value = "delete", notes = "delete the alerts of the given ids")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode deleteAlert(@QueryParam("alert_ids") List<String> alert_ids) throws PMTGenericException {
		if (alert_ids == null || alert_ids.isEmpty()) {
			throw new PMTGenericException(com.adobe.pms.dao.Messages.getString("AlertsDao.alert_deletion_failed"));
		}
		return alertsDao.deleteAlert(alert_ids);
	}

	/** A query the datastore refused (a filter or sort it cannot take) comes back as null. */
	private JsonNode query(JsonNode answer) throws PMTGenericException {
		if (answer == null) {
			throw new PMTGenericException(Messages.getString("AlertsServiceImpl.query_failed"));
		}
		return answer;
	}
}
