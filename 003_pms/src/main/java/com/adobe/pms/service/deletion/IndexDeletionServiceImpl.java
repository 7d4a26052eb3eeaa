/*
 * Exposes index auto-deletion over HTTP. One endpoint stores the enabled flag, run interval and
 * retention days through the elastic settings DAO, a second reads them back, and a third runs the
 * deletion task at once and then restarts its schedule. Saving with enabled set to true triggers
 * that immediate run, so new settings apply without waiting for the next scheduled tick.
 */
package com.adobe.pms.service.deletion;

import com.adobe.pms.PerformanceManagementServer;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.ElasticSettingsDao;
import com.adobe.pms.scheduler.AutoIndexDeletionTask;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/deletion")
public class IndexDeletionServiceImpl implements IndexDeletionService {

	/**
	 * Looked up once per resource instance from the DAO factory by key and cast; every settings
	 * read and write here goes through it.
	 */
	ElasticSettingsDao elasticSettingsDao = (ElasticSettingsDao) DaoFactory.getDao("elastic_settings");

	@Override
	@Path("/set-settings")
	@GET
	@RolesAllowed("ADMIN")
	@ApiOperation(value = "set-settings", notes = "deleting data")
	@Produces(MediaType.APPLICATION_JSON)
	public Response setIndexDeletionSettings(@QueryParam("enabled") Boolean enabled,
			@QueryParam("interval") int interval, @QueryParam("daysToRetainData") int daysToRetainData)
			throws PMTGenericException {
		// A missing int query parameter arrives as 0 and a missing enabled flag as null, so this
		// rejects absent values as well as explicit zeros; negative numbers still pass.
		if (enabled == null || interval == 0 || daysToRetainData == 0) {
			throw new PMTGenericException("parameter enabled, interval, days_to_retain_data must be non-zero");
		}

		Response response = elasticSettingsDao.setIndexDeleteSettings(enabled, interval, daysToRetainData);
		// The result of the immediate run is ignored, so the DAO response is returned even when
		// the run reports false.
		if (enabled) {
			runAutoDeletiontTask();
		}
		return response;
	}

	@Override
	@Path("/get-settings")
	@GET
	@ApiOperation(value = "get-settings", notes = "index auto delete settings")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode getIndexDeletionSettings() throws PMTGenericException {
		return elasticSettingsDao.getIndexDeleteSettings();
	}

	@Override
	@Path("/run-index-deletion-task")
	@GET
	@RolesAllowed("ADMIN")
	@ApiOperation(value = "", notes = "run task now")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean runAutoDeletiontTask() throws PMTGenericException {
		// stops the scheduled run, executes the deletion task immediately, then schedules it again
		try {
			PerformanceManagementServer.autoDeleteScheduler.cancel(true);
			// Calling run directly executes the deletion on the request thread, so the response
			// waits until it finishes.
			new AutoIndexDeletionTask(true).run();
			PerformanceManagementServer.scheduleAutoDeleteTask();
			return true;
		} catch (Exception e) {
			// A failure in the cancel, run or reschedule step is reported to the caller only as
			// false, with no exception.
			return false;
		}
	}

}
