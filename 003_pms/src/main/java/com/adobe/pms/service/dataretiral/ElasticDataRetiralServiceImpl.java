/*
 * Exposes snapshot, repository, archive-settings and index management as JAX-RS endpoints under
 * /data, most of them limited to the ADMIN role. Each endpoint checks its query parameters and
 * then delegates to an ElasticSettingsDao obtained from DaoFactory. Results come back as the DAO's
 * own Response or JsonNode, or as a one-field "message" node built from localized strings. When
 * the DAO returns a false or null Boolean, the endpoint throws PMTGenericException instead.
 * Restoring depends on listing: restoreSnapshot first calls getAllSnapshots, which refills the
 * allSnapshots field, and then reads that field to find the snapshot's index list.
 */
package com.adobe.pms.service.dataretiral;

import com.adobe.pms.bean.ElasticDataSnapshot;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.ElasticSettingsDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("/data")
public class ElasticDataRetiralServiceImpl implements ElasticDataRetiralService {
    
    /**
     * Maps each repository name to that repository's snapshots. Each getAllSnapshots call replaces
     * the whole map and restoreSnapshot reads it; the field stays null until the first listing.
     */
    private Map<String, List<ElasticDataSnapshot>> allSnapshots = null;
    
    /**
     * Obtained once per instance from DaoFactory under the "elastic_settings" key; every endpoint
     * sends its storage work through it.
     */
    ElasticSettingsDao elasticSettingsDao = (ElasticSettingsDao) DaoFactory.getDao("elastic_settings");

    public static final String INDEX_NAME = "index_name";
    
    @Override
	@Path("/archive")
    @GET
    @RolesAllowed("ADMIN")
    @ApiOperation(value = "archive", notes = "archiving data")
    @Produces({"application/json"})
    public JsonNode takeSnapShot(@QueryParam("snapshot_name") String snapshotName,
    		@QueryParam("repo_name") String repoName, @QueryParam("min_time") String minTime, @QueryParam("max_time") String maxTime) throws PMTGenericException {
    	
        // A name passes only if lowercasing leaves it unchanged: "nightly-1" is accepted, while
        // "Nightly" or a missing name is rejected before the DAO is called.
        if(snapshotName == null || !snapshotName.equals(snapshotName.toLowerCase()))
        	throw new PMTGenericException(Messages.getString("ElasticDataRetiralServiceImpl.invalid_snapshot_name"));
        	
    	// The DAO's return value is ignored, so the reply only reports that the snapshot was
    	// triggered.
    	elasticSettingsDao.takeSnapShot(repoName, snapshotName, minTime, maxTime);
    	return JSONConverter.INSTANCE.getNode("message", Messages.getString("ElasticDataRetiralServiceImpl.successfully_triggered_snapshot"));
    }
    
    @Override
	@Path("/create-repo")
    @GET
    @RolesAllowed("ADMIN")
    @ApiOperation(value = "create-repo", notes = "create a repo")
    @Produces({"application/json"})
    public Response createRepo(@QueryParam("repo_path") String pathToRepository, @QueryParam("repo_name") String repoName) throws PMTGenericException {
    	
    	// The path and name reach the DAO without any checks, and its Response is returned as is.
    	return elasticSettingsDao.createRepository(pathToRepository, repoName);
    }
    
    @Override
	@Path("/archive-settings")
    @GET
    @RolesAllowed("ADMIN")
    @ApiOperation(value = "create-repo", notes = "archive settings")
    @Produces({"application/json"})
    public Response setArchiveSettings(@QueryParam("enabled") Boolean enabled, @QueryParam("interval") int interval, @QueryParam("days_to_retain_data") int daysToRetainData, @QueryParam("repo_name") String repoName) throws PMTGenericException {
    	
    	// JAX-RS supplies 0 for a missing primitive int query parameter, so these zero checks
    	// catch an absent interval or days_to_retain_data; an explicit 0 is refused in the same
    	// way.
    	if(enabled == null || repoName == null || interval == 0 || daysToRetainData == 0)
    		throw new PMTGenericException("parameter enabled, repo_name must be non-null, interval, days_to_retain_data must be non-zero");
    	
    	return elasticSettingsDao.setArchiveSettings(enabled, interval, daysToRetainData, repoName);
    }
    
    @Override
	@Path("/get-archive-settings")
    @GET
    @ApiOperation(value = "create-repo", notes = "archive settings")
    @Produces({"application/json"})
    public JsonNode getArchiveSettings() throws PMTGenericException {
    	return elasticSettingsDao.getArchiveSettings();
    }
    
    @Override
	@Path("/delete-repo")
    @GET
    @RolesAllowed("ADMIN")
    @ApiOperation(value = "delete-repo", notes = "delete a repo")
    @Produces({"application/json"})
    public JsonNode deleteRepo(@QueryParam("repo_name") String repoName) throws PMTGenericException {
    	
    	// A null result is treated like false, so both lead to the failure exception instead of an
    	// unboxing NullPointerException.
    	Boolean result = elasticSettingsDao.deleteRepo(repoName);
    	if(result != null && result)
    		return JSONConverter.INSTANCE.getNode("message", Messages.getString("ElasticDataRetiralServiceImpl.delete_repo_successful"));
    	
    	throw new PMTGenericException(Messages.getString("ElasticDataRetiralServiceImpl.delete_repo_failed"));
    }
    
    @Override
	@Path("/delete-snapshot")
    @GET
    @RolesAllowed("ADMIN")
    @ApiOperation(value = "delete-snapshot", notes = "delete a snapshot")
    @Produces({"application/json"})
    public JsonNode deleteSnapshot(@QueryParam("snapshot_name") String snapshotName,
    		@QueryParam("repo_name") String repoName) throws PMTGenericException {
    	
    	// The DAO takes the repository first and the snapshot second, which is the reverse of this
    	// method's parameter order.
    	Boolean result = elasticSettingsDao.deleteSnapshot(repoName, snapshotName);
    	if(result != null && result)
    		return JSONConverter.INSTANCE.getNode("message", Messages.getString("ElasticDataRetiralServiceImpl.delete_snapshot_successful"));
    	
    	throw new PMTGenericException(Messages.getString("ElasticDataRetiralServiceImpl.delete_snapshot_failed"));
    }
    
    @Override
    @Path("/indices")
    @DELETE
    @RolesAllowed("ADMIN")
    @ApiOperation(value = "indices", notes = "delete an index")
    @Produces({"application/json"})
    public JsonNode deleteIndex(@QueryParam(INDEX_NAME) String indexName) throws PMTGenericException {
    	
    	if(indexName == null) 
    		throw new PMTGenericException(Messages.getString("ElasticDataRetiralService.index_name_required"));
    	
    	// Only indices named with the "request-data-" prefix may be deleted: "request-data-x"
    	// passes, while "request-data" without the trailing dash, or any other index, is refused.
    	if(!indexName.startsWith("request-data-"))
    		throw new PMTGenericException(Messages.getString("ElasticDataRetiralService.delete_index_invalid"));

    	Boolean result = elasticSettingsDao.deleteIndex(indexName);
    	if(result != null && result)
    		return JSONConverter.INSTANCE.getNode("message", Messages.getString("ElasticDataRetiralServiceImpl.delete_index_successful"));
    	
    	throw new PMTGenericException(Messages.getString("ElasticDataRetiralServiceImpl.delete_index_failed"));
    }
    
    @Override
	@Path("/snapshots")
    @GET
    @ApiOperation(value = "snapshots", notes = "list all snapshots")
    @Produces({"application/json"})
    public JsonNode getAllSnapshots() throws PMTGenericException {
    	
    	// Builds a fresh map instead of editing allSnapshots, so the field is swapped only after
    	// every repository has been read; if the DAO throws partway, the old map stays in place.
    	Map<String, List<ElasticDataSnapshot>> snapshots = new HashMap<>();
    	Map<String, Object> allRepo = elasticSettingsDao.getAllSnapshots();
    	// Only the keys of the DAO's map are used, as repository names; each repository's snapshot
    	// list is then fetched with its own getSnapshots call.
    	Set<String> repoNames = allRepo.keySet();
    	for (String repo : repoNames){
    		snapshots.put(repo, elasticSettingsDao.getSnapshots(repo));
    	}
    	
    	this.allSnapshots = snapshots;
    	
        // Serializes the map to a JSON string and parses it back, giving an object keyed by
        // repository name whose values are arrays of snapshots.
        return JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(snapshots));
    }
    
    @Override
	@Path("/repos")
    @GET
    @ApiOperation(value = "repos", notes = "get all repo")
    @Produces({"application/json"})
    public JsonNode getAllRepos() throws PMTGenericException {

        return elasticSettingsDao.getAllRepos();
    }
    
    @Override
	@Path("/indices")
    @GET
	@RolesAllowed("ADMIN")
    @ApiOperation(value = "indices", notes = "get all indices")
    @Produces({"application/json"})
    public JsonNode getAllIndices(@QueryParam("page_number") Integer pageNumber, @QueryParam("page_size") Integer pageSize,
    		@QueryParam("sort_field") String sortField) throws PMTGenericException {
    	
		// Both paging values are required; sortField may be null and goes to the DAO unchanged.
		if (null == pageNumber || pageSize == null) 
			throw new PMTGenericException(Messages.getString("ElasticDataRetiralService.page_number_page_size_required"));
		
        // Like getAllSnapshots, this turns the DAO result into a JsonNode by a round trip through
        // a JSON string.
        return JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(elasticSettingsDao.getAllIndices(pageNumber, pageSize, sortField)));
    }
    
    @Override
	@Path("/restore")
    @GET
    @RolesAllowed("ADMIN")
    @ApiOperation(value = "snapshots", notes = "restore from a snapshot")
    @Produces({"application/json"})
    public Response restoreSnapshot(@QueryParam("snapshot_name") String snapshotName,
    		@QueryParam("repo_name") String repoName) throws PMTGenericException {
    	
    	// Called only to refresh allSnapshots so that the lookup below sees current repositories;
    	// the JsonNode it returns is discarded.
    	getAllSnapshots();
	    // An unknown repo_name gives null here and falls through to the failure exception.
	    List<ElasticDataSnapshot> snapshots = this.allSnapshots.get(repoName);
	    String indicesString = null;
	    if(snapshots != null){
	    	for (ElasticDataSnapshot snapshot : snapshots) {
	    	    // The first snapshot whose name matches exactly is used, and the loop stops there.
	    	    if (snapshot.getSnapshot().equals(snapshotName)) {
	    	        indicesString = getIndicesStringFromList(snapshot.getIndices());
	    	        break;
	    	    }
	    	}
	    	
	    	// indicesString stays null when no snapshot name matches, which also ends in the
	    	// failure exception.
	    	if (indicesString != null)
	    		return elasticSettingsDao.restoreSnapshot(repoName, snapshotName, indicesString);
	    }
	    	
    	throw new PMTGenericException(Messages.getString("ElasticDataRetiralServiceImpl.failed_to_restore"));
    }
    
    private String getIndicesStringFromList(List<String> indices){
    	// Joins with a comma and no spaces, so ["a", "b"] becomes "a,b" and a single index yields
    	// just its name.
    	return indices.stream().collect(Collectors.joining(","));
    }
}
