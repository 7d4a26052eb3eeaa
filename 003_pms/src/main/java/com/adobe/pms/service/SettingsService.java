/*
 * Declares the admin REST contract for settings: general, monitoring, mail, alert and generic
 * configuration, version and login-type queries, node discovery and monitoring setup, and the
 * Elasticsearch health alert. Each method binds an HTTP method to a path taken from
 * ServiceConstants, so several GET and POST or PUT pairs share one path and the HTTP method picks
 * the handler. Every method is annotated with ADMIN_ROLE. The set methods read name and
 * global_filter from the query string and the new values from the request body.
 */
package com.adobe.pms.service;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.bean.ESHealthAlertConfig;
import com.adobe.pms.discovery.ColdFusionNode;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GenericSettings;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * JAX-RS lets an implementing class inherit these method annotations, provided its own overriding
 * methods carry no JAX-RS annotations.
 */
public interface SettingsService {

	@GET
	@Path(SETTINGS_GENERAL_RESOURCE)
	@Produces("application/json")
	@RolesAllowed(ADMIN_ROLE)
	public String getGeneralSettingsPageInformation() throws JsonProcessingException;

	/**
	 * The JSON body arrives as a raw String, and the method declares Jackson parse and mapping
	 * exceptions, which a malformed body can raise.
	 */
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path(SETTINGS_GENERAL_RESOURCE)
	@RolesAllowed(ADMIN_ROLE)
	public Response setGeneralSettingsPageInformation(String generalsettings)
			throws JsonParseException, JsonMappingException, IOException, PMTGenericException;

	@GET
	@Path(VERSION_INFO)
	@Produces("application/json")
	@RolesAllowed(ADMIN_ROLE)
	public Response getVersionInfo() throws PMTGenericException;

	@GET
	@Path(SETTINGS_CONFIGURATION_RESOURCE)
	@Produces("application/json")
	@RolesAllowed(ADMIN_ROLE)
	public Response getMonitoringConfiguration(@QueryParam("name") String name) throws PMTGenericException;

	@POST
	@Path(SETTINGS_CONFIGURATION_RESOURCE)
	@RolesAllowed(ADMIN_ROLE)
	public Response setMonitoringConfiguration(@QueryParam("name") String name, @QueryParam(GLOBAL_FILTER) String globalFilter,
			String userInputRequest) throws PMTGenericException;

	/**
	 * A missing name binds to global here, as in getGenericConfiguration and in the implementation
	 * of getMonitoringConfiguration; getAlertConifguration receives null.
	 */
	@GET
	@Path(SETTINGS_MAIL_RESOURCE)
	@RolesAllowed(ADMIN_ROLE)
	public String getMailConifguration(@QueryParam("name") @DefaultValue("global") String name) throws PMTGenericException;

	@POST
	@Path(SETTINGS_MAIL_RESOURCE)
	@RolesAllowed(ADMIN_ROLE)
	public Response setMailConifguration(@QueryParam("name") String name, @QueryParam(GLOBAL_FILTER) String globalFilter,
			String userInputRequest) throws PMTGenericException;

	@GET
	@Path(SETTINGS_ALERTS_RESOURCE)
	@RolesAllowed(ADMIN_ROLE)
	public Response getAlertConifguration(@QueryParam("name") String name) throws PMTGenericException;

	/**
	 * Adds an alert_id query parameter, which is null when absent, like name and global_filter.
	 */
	@POST
	@Path(SETTINGS_ALERTS_RESOURCE)
	@RolesAllowed(ADMIN_ROLE)
	public Response setAlertConifguration(@QueryParam("name") String name, @QueryParam(GLOBAL_FILTER) String globalFilter,
			String userInputRequest, @QueryParam(ALERT_ID) String alertId) throws PMTGenericException;

	@GET
	@Path(ENDPOINT_LOGIN_TYPE)
	@RolesAllowed(ADMIN_ROLE)
	public Response getLoginType();

	/**
	 * trackingenabled is a primitive boolean, so a request without it binds false.
	 */
	@GET
	@Path(DISCOVERY)
	@RolesAllowed(ADMIN_ROLE)
	@Produces("application/json")
	public Response getCFNode(@QueryParam("trackingenabled") boolean trackingEnabled) throws PMTGenericException;

	/**
	 * The port arrives as an unconverted String alongside host and j2eecontext.
	 */
	@POST
	@Path(SETUP_MONITORING)
	@RolesAllowed(ADMIN_ROLE)
	public Response setUpMonitoring(@QueryParam("host") String host, @QueryParam("port") String pmsPort,
			@QueryParam("j2eecontext") String j2eecontext) throws PMTGenericException;

	@POST
	@Path(SETUP_MONITORING_MULTI)
	@RolesAllowed(ADMIN_ROLE)
	public Response setUpMonitoringForMultipleNodes(List<ColdFusionNode> nodeList) throws PMTGenericException;

	/**
	 * Its path sits under the multi-node setup path, and this GET is told apart from that POST by
	 * the extra "/status" segment.
	 */
	@GET
	@Path(MONITORING_STATUS)
	@RolesAllowed(ADMIN_ROLE)
	@Produces("application/json")
	public Response getCFMonitoringCompletedTask() throws PMTGenericException;

	@POST
	@Path(SETUP_MONITORING_SINGLE)
	@RolesAllowed(ADMIN_ROLE)
	public Response addSingle(ColdFusionNode instance) throws PMTGenericException;

	@POST
	@Path(ADD_NODE_MANUAL)
	@RolesAllowed(ADMIN_ROLE)
	public Response addNodeManual(ColdFusionNode instance) throws PMTGenericException;

	/**
	 * enable is a primitive boolean, so a PUT without it passes false.
	 */
	@PUT
	@Path(DISCOVERY_ENABLE)
	@RolesAllowed(ADMIN_ROLE)
	@Produces("application/json")
	public Response autoDiscovery(@QueryParam("enable") boolean isEnabled) throws PMTGenericException;

	@GET
	@Path(DISCOVERY_ENABLE)
	@RolesAllowed(ADMIN_ROLE)
	@Produces("application/json")
	public Response discoverySatus();

	@PUT
	@Path(SETTINGS_ALERTS_ES_HEALTH)
	@RolesAllowed(ADMIN_ROLE)
	@Produces("application/json")
	@Consumes("application/json")
	public Response updateESHealthAlertConfig(ESHealthAlertConfig alertConfig);

	@GET
	@Path(SETTINGS_ALERTS_ES_HEALTH)
	@RolesAllowed(ADMIN_ROLE)
	@Produces("application/json")
	public Response getESHealthAlertConfig();


	@GET
	@Path(GENERIC_SETTINGS_RESOURCE)
	@RolesAllowed(ADMIN_ROLE)
	public Response getGenericConfiguration(@QueryParam("name") @DefaultValue("global") String name) throws PMTGenericException;

	@POST
	@Path(GENERIC_SETTINGS_RESOURCE)
	@RolesAllowed(ADMIN_ROLE)
	public Response setGenericConifguration(@QueryParam("name") String name, @QueryParam(GLOBAL_FILTER) String globalFilter,
			GenericSettings genericSettings) throws PMTGenericException;
	
}
