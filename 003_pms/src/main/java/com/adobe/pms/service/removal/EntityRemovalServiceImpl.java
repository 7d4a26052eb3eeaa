/*
 * Removes monitored entities over HTTP: sites, clusters, groups, standalone instances, instances
 * held by a cluster or group, and applications. Each GET endpoint first checks that its required
 * query parameters are present. When one is null it throws PMTGenericException with a message
 * looked up by key. Otherwise it passes the ids straight to the matching DAO and returns that
 * DAO's JSON unchanged. The DAO fields are resolved once when the resource is created and are
 * shared by all its methods.
 */
package com.adobe.pms.service.removal;

import com.adobe.pms.dao.ApplicationDao;
import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.DatabaseDao;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.dao.SiteDao;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/remove")
@Api(value = "remove", description = "remove a site/cluster/instance page service")
public class EntityRemovalServiceImpl implements EntityRemovalService {

	/**
	 * Each DAO is fetched from the factory by string key and cast to its interface; a key that
	 * maps to another type fails with ClassCastException while the resource is being constructed.
	 */
	SiteDao siteDao = (SiteDao) DaoFactory.getDao("site");
	ClusterDao clusterDao = (ClusterDao) DaoFactory.getDao("cluster");
	GroupDao groupDao = (GroupDao) DaoFactory.getDao("group");
	InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");
	DatabaseDao dbDao = (DatabaseDao) DaoFactory.getDao("database");
	ApplicationDao applicationDao = (ApplicationDao) DaoFactory.getDao("application");

	@Override
	@Path("/site")
	@GET
	@ApiOperation(value = "site", notes = "delete a site")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeSite(@QueryParam("site_id") String siteName,
			@QueryParam("global_filter") String globalFilter) throws PMTGenericException {
		// Only null is rejected, so an empty site_id still reaches the DAO; global_filter is
		// optional and may be forwarded as null.
		if (siteName == null) {
			throw new PMTGenericException(Messages.getString("EntityRemovalServiceImpl.0"));
		}
		return siteDao.removeSite(siteName, globalFilter);
	}

	@Override
	@Path("/cluster")
	@GET
	@ApiOperation(value = "app", notes = "delete a cluster")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeCluster(@QueryParam("cluster_id") String clusterId) throws PMTGenericException {
		// The same null-only check applies here, so an empty cluster_id is passed on to the DAO.
		if (clusterId == null) {
			throw new PMTGenericException(Messages.getString("EntityRemovalServiceImpl.1"));
		}
		return clusterDao.removeCluster(clusterId);
	}

	@Override
	@Path("/group")
	@GET
	@ApiOperation(value = "app", notes = "delete a group")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeGroup(@QueryParam("group_id") String groupId) throws PMTGenericException {
		if (groupId == null) {
			throw new PMTGenericException(Messages.getString("EntityRemovalServiceImpl.1"));
		}
		return groupDao.removeGroup(groupId);
	}

	@Override
	@Path("/instance")
	@GET
	@ApiOperation(value = "app", notes = "delete a standalone instance")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeStandaloneInstance(@QueryParam("instance_id") String instanceId) throws PMTGenericException {
		if (instanceId == null) {
			throw new PMTGenericException(Messages.getString("EntityRemovalServiceImpl.2"));
		}
		// Delegates to the instance DAO; cluster and group memberships are handled by the
		// cluster-instance and group-instance routes instead.
		return instanceDao.removeStandaloneInstance(instanceId);
	}

	@Override
	@Path("/cluster-instance")
	@GET
	@ApiOperation(value = "app", notes = "delete an instance from cluster")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeInstanceFromCluster(@QueryParam("cluster_id") String clusterId,
			@QueryParam("instance_id") String instanceId) throws PMTGenericException {
		// Both ids are required, and the request fails before any DAO call if either is null; both
		// two-id routes use the same message key.
		if (clusterId == null || instanceId == null) {
			throw new PMTGenericException(Messages.getString("EntityRemovalServiceImpl.3"));
		}
		return clusterDao.removeInstanceFromCluster(clusterId, instanceId);
	}

	@Override
	@Path("/group-instance")
	@GET
	@ApiOperation(value = "app", notes = "delete an instance from cluster")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeInstanceFromGroup(@QueryParam("group_id") String groupId,
			@QueryParam("instance_id") String instanceId) throws PMTGenericException {
		if (groupId == null || instanceId == null) {
			throw new PMTGenericException(Messages.getString("EntityRemovalServiceImpl.3"));
		}
		// Mirrors the cluster-instance route, with the group DAO in place of the cluster DAO.
		return groupDao.removeInstanceFromGroup(groupId, instanceId);
	}

	@Override
	@Path("/app")
	@GET
	@ApiOperation(value = "app", notes = "delete an app")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode removeApplication(@QueryParam("app_name") String appName,
			@QueryParam("global_filter") String globalFilter) throws PMTGenericException {
		if (appName == null) {
			throw new PMTGenericException(Messages.getString("EntityRemovalServiceImpl.4"));
		}
		// The in-memory entry is dropped first; if removeApplication then throws, that earlier
		// removal is not undone.
		applicationDao.removeApplicationFromMemory(appName);
		return applicationDao.removeApplication(appName, globalFilter);
	}
}
