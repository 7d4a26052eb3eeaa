/*
 * Exposes REST endpoints under /ext that report external-service usage for a cluster, group or
 * instance over a time window. Both endpoints validate their query parameters the same way and
 * throw PMTGenericException with message-bundle text when a check fails. They require the time
 * bounds and interval, plus at least one scope id. The overview endpoint chains three DAO calls,
 * each feeding the next, while the detail endpoint delegates to a single DAO call. Both share the
 * extDao obtained from DaoFactory when the class is instantiated.
 */
package com.adobe.pms.service.ext;

import com.adobe.pms.bean.Bucket;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.ExternalServicesDao;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Controller for all external services page related API's
 * 
 */

@Path("/ext")
@Api(value = "ext", description = "service for External services")
public class ExternalServiceImpl implements ExternalService 
{

	/**
	 * Looked up from DaoFactory under the key "external_services" and cast when this class is
	 * instantiated; both endpoints use this one DAO.
	 */
	ExternalServicesDao extDao = (ExternalServicesDao)DaoFactory.getDao("external_services");
	
	/**
	 * REST API to get Overview of List of all External Services used against each node 
	 * 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Path("/overview")
	@GET
	@Override
	@ApiOperation(value = "overview", notes = "get overview of all external services")	
	@Produces("application/json")
	public List getAllExternalServicesOverview(	@QueryParam("cluster_id")String clusterId, 
			 						@QueryParam("group_id")String groupId, 
			 						@QueryParam("instance_id")String instanceId, 
			 						@QueryParam("min_time")String minTime, 
			 						@QueryParam("max_time")String maxTime,
			 						@QueryParam("time_interval")String timeInterval) 
			 								throws PMTGenericException
	{
		// Time bounds and interval are all required, and a missing one throws before any DAO call
		// is made.
		if( minTime == null || maxTime == null || timeInterval== null )				
			throw new PMTGenericException(Messages.getString("ExternalServiceImpl.0"));
		
		// At least one scope id is needed; the cluster, group and instance ids are otherwise
		// passed on unchanged, nulls included.
		if(clusterId==null && instanceId == null && groupId== null)									
			throw new PMTGenericException(Messages.getString("ExternalServiceImpl.1"));
	
		List<Bucket> externalServicesLoad = extDao.getExternalServicesList(clusterId, groupId, instanceId, minTime, maxTime);
		
		// The buckets are flattened into a list of maps first because the overview query takes
		// that list, so these three calls must run in this order.
		List<Map<String,String>> externalServicesList = extDao.extractListFromBuckets(externalServicesLoad);
				
		JsonNode externalServiceOverviewStats = extDao.getExternalServicesOverview(clusterId, groupId, instanceId, 
				minTime, maxTime, timeInterval, externalServicesList);
		
		// Returns a raw two-element list, buckets first and overview stats second, which callers
		// read by position; the raw return type is why the rawtypes and unchecked warnings are
		// suppressed.
		return Arrays.asList(externalServicesLoad,externalServiceOverviewStats);
	}

	/**
	 * REST API to get details about a particular external service used by the cluster/group/node configured
	 * 
	 */
	@Path("/detail")
	@GET
	@Override
	@ApiOperation(value = "detail", notes = "get details for one particular external service")	
	@Produces("application/json")
	public JsonNode getExternalServiceDetail(@QueryParam("cluster_id")String clusterId,
			 								 @QueryParam("group_id")String groupId, 
			 								 @QueryParam("instance_id")String instanceId,
			 								 @QueryParam("external_service_name")String externalServiceName,
			 								 @QueryParam("min_time")String minTime, 
			 								 @QueryParam("max_time")String maxTime, 
			 								 @QueryParam("time_interval")String timeInterval) 
			 										 throws PMTGenericException
	{				
		if( minTime == null || maxTime == null || timeInterval== null )				
			throw new PMTGenericException(Messages.getString("ExternalServiceImpl.2"));
		
		if(clusterId==null && instanceId == null && groupId== null)									
			throw new PMTGenericException(Messages.getString("ExternalServiceImpl.3"));
		
		// externalServiceName is not checked here, so a null name reaches the DAO as is.
		JsonNode externalServiceDetail = extDao.calculateExternalServiceDetail(clusterId, groupId, 
				instanceId, externalServiceName, minTime, maxTime, timeInterval);
			
		return externalServiceDetail;
	}
	
}
