/*
 * Exposes JAX-RS POST endpoints under /update that change the baseline, and optionally the health
 * configuration, of clusters, standalone instances, apps, sites, datasources and groups. Each
 * endpoint takes its identifiers and art_baseline as query parameters, and takes the health
 * configuration, where it accepts one, as the request body. A missing required identifier is
 * rejected with PMTGenericException; otherwise the call goes to one of the four DAOs created in
 * field initializers. Only the datasource endpoint builds its update body here, through getJson;
 * the others hand baseline and health config to the DAO as received.
 */
package com.adobe.pms.service.update;

import com.adobe.pms.Messages;
import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.dao.SiteDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import java.util.HashMap;
import java.util.Map;

@Path("/update")
@Api(value = "update", description = "update baseline in   app/cluster/instance page service")
public class EntityUpdateServiceImpl implements EntityUpdateService {

    /**
     * Each DAO is looked up by key from DaoFactory once per service object, when it is
     * constructed. The cast assumes the factory returns the matching type for each key.
     */
    SiteDao siteDao = (SiteDao) DaoFactory.getDao("site");

    ClusterDao clusterDao = (ClusterDao) DaoFactory.getDao("cluster");

    InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");

    GroupDao groupDao = (GroupDao) DaoFactory.getDao("group");

    @Override
    @Path("/cluster")
    @POST
    @ApiOperation(value = "cluster", notes = "update a cluster")
    @Produces(MediaType.APPLICATION_JSON)
    public JsonNode updateCluster(@QueryParam("cluster_id") String clusterId,
            @QueryParam("art_baseline") long baseline, String healthConfig) throws PMTGenericException {
        // Only null is rejected, so an empty cluster_id still reaches the DAO. art_baseline is a
        // primitive long, so under JAX-RS an absent parameter arrives as 0 rather than failing.
        if (clusterId == null) {
            throw new PMTGenericException("");
        }
        // No JSON body is built here; clusterDao receives the id, baseline and health config
        // string directly.
        return clusterDao.updateCluster(clusterId, baseline, healthConfig);
    }

    /**
     * Builds a partial-update body. Fields under "doc" are merged into the stored document, and
     * doc_as_upsert inserts the document when none exists. For baseline 500 and no health config
     * the result is {"doc":{"art_baseline":500},"doc_as_upsert":true}.
     */
    public String getJson(long baseline, String healthConfig) {
        Map<String, Object> docMap = new HashMap<>();
        Map<String, Object> baselineMap = new HashMap<>();
        // The baseline is always written under doc. The health config is added only when non-null,
        // so with the partial merge a null value leaves any stored health_config as it is.
        baselineMap.put("art_baseline", baseline);
        if (healthConfig != null) {
            baselineMap.put("health_config", JSONConverter.INSTANCE.toJson(healthConfig));
        }
        docMap.put("doc", baselineMap);
        docMap.put("doc_as_upsert", true);
        return JSONConverter.INSTANCE.toJsonString(docMap);
    }

    @Override
    @Path("/instance")
    @POST
    @ApiOperation(value = "instance", notes = "update a standalone instance")
    @Produces(MediaType.APPLICATION_JSON)
    public JsonNode updateStandaloneInstance(@QueryParam("instance_id") String instanceId,
            @QueryParam("art_baseline") long baseline, String healthConfig) throws PMTGenericException {
        if (instanceId == null) {
            throw new PMTGenericException("");
        }
        return instanceDao.updateInstance(instanceId, baseline, healthConfig);
    }

    @Override
    @Path("/app")
    @POST
    @ApiOperation(value = "app", notes = "update an app")
    @Produces(MediaType.APPLICATION_JSON)
    public JsonNode updateApplication(@QueryParam("global_filter") String globalFilter,
            @QueryParam("app_name") String appName, @QueryParam("art_baseline") long baseline, String healthConfig)
            throws PMTGenericException {
        // Only app_name is required; global_filter may be null and is forwarded as is. App updates
        // go through clusterDao, not a separate DAO.
        if (appName == null) {
            throw new PMTGenericException("");
        }
        return clusterDao.updateApplication(globalFilter, appName, baseline, healthConfig);
    }

    @Override
    @Path("/site")
    @POST
    @ApiOperation(value = "site", notes = "update a site")
    @Produces(MediaType.APPLICATION_JSON)
    public JsonNode updateSite(@QueryParam("cluster_id") String clusterId,
            @QueryParam("time_interval") String timeInterval, @QueryParam("site_id") String siteId,
            @QueryParam("art_baseline") long baseline, String healthConfig)
            throws PMTGenericException {
        // Both cluster_id and site_id are required and are checked in this order, so a request
        // missing both fails on the cluster check.
        if (clusterId == null) {
            throw new PMTGenericException("");
        }
        if (siteId == null) {
            throw new PMTGenericException("");
        }
        return siteDao.updateSite(clusterId, siteId, baseline, healthConfig);
    }

    @Override
    @Path("/datasource")
    @POST
    @ApiOperation(value = "app", notes = "update a datasource")
    @Produces(MediaType.APPLICATION_JSON)
    public JsonNode updateDatasource(@QueryParam("global_filter") String globalFilter,
            @QueryParam("data_source_name") String dataSourceName, @QueryParam("art_baseline") long baseline)
            throws PMTGenericException {
        // Datasource updates accept no health config.
        if (dataSourceName == null) {
            throw new PMTGenericException("");
        }
        // getJson(baseline, null) yields a body with only art_baseline; for baseline 300 that is
        // {"doc":{"art_baseline":300},"doc_as_upsert":true}.
        return clusterDao.updateDatasource(globalFilter, dataSourceName, getJson(baseline, null));
    }

    @Override
    @Path("/group")
    @POST
    @ApiOperation(value = "group", notes = "update a group")
    @Produces(MediaType.APPLICATION_JSON)
    public JsonNode updateGroup(@QueryParam("group_id") String groupId, @QueryParam("art_baseline") long baseline,
            String healthConfig) throws PMTGenericException {
        if (groupId == null) {
            // Unlike the other endpoints, this error carries a message looked up by key from the
            // Messages bundle.
            throw new PMTGenericException(Messages.getString("EntityUpdateServiceImpl.4"));
        }
        return groupDao.updateGroupNodes(groupId, baseline, healthConfig);
    }
}
