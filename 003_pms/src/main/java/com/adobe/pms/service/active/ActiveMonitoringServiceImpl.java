/*
 * Serves the GET endpoints under /active for watching and acting on running work on named nodes,
 * handing each call to InstanceDao after checking its query parameters. The list endpoints take a
 * nodes_list, make one DAO call per node and return the JsonNode results in input order. The
 * single-target endpoints need every parameter to be non-null, or they throw PMTGenericException
 * with a message from the Messages bundle. The only state is the DAO reference, set when the
 * resource object is built.
 */
package com.adobe.pms.service.active;

import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/active")
@Api(value="active",description="service for active monitoring")
public class ActiveMonitoringServiceImpl implements ActiveMonitoringService {
	
	/**
	 * The DAO is looked up once per resource instance under the key "instance" and shared by every
	 * endpoint method.
	 */
	InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");
	
	/*
	 * Active requests
	 */
	@GET
	@Path("/requests")
	@ApiOperation(value="requests", notes="get currently active requests")
	@Produces({MediaType.APPLICATION_JSON})
	public List<JsonNode> getActiveRequests(@QueryParam("nodes_list") List<String> nodesList) throws PMTGenericException{
		// A null list is rejected, but an empty list passes and gives an empty result list.
		if(nodesList == null){
			throw new PMTGenericException(Messages.getString("ActiveMonitoringServiceImpl.0")); //$NON-NLS-1$
		}
		List<JsonNode> activeRequests = new ArrayList<JsonNode>();
		// Results keep the order of nodesList, one entry per node, so ["a","b"] gives [result(a),
		// result(b)]. If a DAO call throws, the exception propagates and no partial list is
		// returned.
		for (String node : nodesList) {
			activeRequests.add(instanceDao.getActiveRequests(node));
		}
		return activeRequests;
	}

	/*
	 * Kill a request
	 */
	@GET
	@Path("/kill-request")
	@ApiOperation(value="kill-request", notes="kill one particular request")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode killRequest(@QueryParam("node") String node, @QueryParam("request_thread_name") String requestThreadName) throws PMTGenericException{
		// Both the node and the thread name are needed to target one request, and either being
		// null raises the exception instead of reaching the DAO.
		if(node != null && requestThreadName != null){			
			return instanceDao.killRequest(node, requestThreadName);
		}else{
			throw new PMTGenericException(Messages.getString("ActiveMonitoringServiceImpl.1")); //$NON-NLS-1$
		}

	}	
	
	/*
	 * Stack trace
	 */
	@GET
	@Path("/stack-trace")
	@ApiOperation(value="stack-trace", notes="take stack trace of a particular request")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode triggerStackTrace(@QueryParam("node") String node, @QueryParam("request_thread_name") String requestThreadName) throws PMTGenericException{
		// Uses the same validation and the same message key as killRequest, because both take the
		// same node and thread-name pair.
		if(node != null && requestThreadName != null){			
			return instanceDao.triggerStackTrace(node, requestThreadName);
		}else{
			throw new PMTGenericException(Messages.getString("ActiveMonitoringServiceImpl.1")); //$NON-NLS-1$
		}

	}
	
	/*
	 * CF Threads
	 */
	@GET
	@Path("/cf-threads")
	@ApiOperation(value="cf-threads", notes="get cfthreads")
	@Produces({MediaType.APPLICATION_JSON})
	public List<JsonNode> getActiveCFThreads(@QueryParam("nodes_list") List<String> nodesList) throws PMTGenericException{
		// Same pattern as getActiveRequests: null is rejected, and an empty list yields an empty
		// list.
		if(nodesList == null){
			throw new PMTGenericException(Messages.getString("ActiveMonitoringServiceImpl.2")); //$NON-NLS-1$
		}
		List<JsonNode> activeCFThreads = new ArrayList<JsonNode>();
		for (String node : nodesList) {
			activeCFThreads.add(instanceDao.getActiveCFThreads(node));
		}
		return activeCFThreads;
	}
	
	/*
	 * Active sql queries
	 */
	@GET
	@Path("/sql-queries")
	@ApiOperation(value="queries", notes="get active sql-queries")
	@Produces({MediaType.APPLICATION_JSON})
	public List<JsonNode> getActiveSqlQueries(@QueryParam("nodes_list") List<String> nodesList) throws PMTGenericException{
		// A null list is rejected, with its own message key.
		if(nodesList == null){
			throw new PMTGenericException(Messages.getString("ActiveMonitoringServiceImpl.3")); //$NON-NLS-1$
		}
		List<JsonNode> activeSqlQueries = new ArrayList<JsonNode>();
		for (String node : nodesList) {
			activeSqlQueries.add(instanceDao.getActiveSqlQueries(node));
		}
		return activeSqlQueries;
	}

	/*
	 * Kill a cf-thread
	 */
	@GET
	@Path("/kill-cf-thread")
	@ApiOperation(value="kill-cf-thread", notes="kill one particular cf thread")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode killCFThread(@QueryParam("node") String node, @QueryParam("cf_thread_name") String cfThreadName) throws PMTGenericException{
		// The thread is identified by cf_thread_name, not request_thread_name, and both values
		// must be present.
		if(node != null && cfThreadName != null){			
			return instanceDao.killCFThread(node, cfThreadName);
		}else{
			throw new PMTGenericException(Messages.getString("ActiveMonitoringServiceImpl.4")); //$NON-NLS-1$
		}

	}
	
	/*
	 * Memory Utilization for an instance
	 */
	@GET
	@Path("/memory")
	@ApiOperation(value="memory", notes="get memory footprint of instance")
	@Produces({MediaType.APPLICATION_JSON})
	public JsonNode getMemoryFootPrint(@QueryParam("node") String node, @QueryParam("scope") String scope) throws PMTGenericException{
		// The scope value is passed to the DAO unchecked apart from the null test.
		if(node != null && scope != null){
			return instanceDao.getMemoryFootPrint(node, scope);
		}else{
			throw new PMTGenericException(Messages.getString("ActiveMonitoringServiceImpl.5")); //$NON-NLS-1$
		}
	}
}
