/*
 * Builds the JSON request bodies the client sends to Elasticsearch: search-template requests,
 * partial document updates, update-by-query and delete-by-query bodies, multi-get lists, and
 * snapshot, restore and repository settings. Most bodies are built as Jackson trees through the
 * private match and exists helpers and then serialized by JSONConverter. The rest are plain string
 * concatenation, so their arguments go into the JSON as given. The instance members list template
 * files and resolve paths under Constants.PMS_HOME. The static builders need no instance and keep
 * no state between calls.
 */
package com.adobe.pms.es.client;

import com.adobe.pms.config.Constants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryBuilder {

	
	/**
	 * Names of the plain files found in the templates folder when the object was built. The list
	 * is not refreshed afterwards, and the getter returns this same list, not a copy.
	 */
	private List<String> searchQueryTemplateNames;

	/**
	 * Scans the templates folder once. The folder must exist as a directory for listFiles to
	 * return an array that the loop can walk.
	 */
	public QueryBuilder()
	{
		searchQueryTemplateNames = new ArrayList<String>();
		
		
		File folder = new File(Constants.PMS_HOME + ClientConstants.PATH_TO_TEMPLATES);
		
		File[] listOfFiles = folder.listFiles();

	    // Subdirectories are skipped. The order is whatever listFiles returns, which is
	    // unspecified.
	    for (int i = 0; i < listOfFiles.length; i++) 
	    {
	      if (listOfFiles[i].isFile()) 
	      {
	        searchQueryTemplateNames.add(listOfFiles[i].getName());
	      }
	    }		
		
		
	}
	/**
	 * Resolves fileName against the ES folder under PMS_HOME by plain string joining, so the
	 * constant must supply any separator that is needed.
	 */
	public  Path getPath(String fileName) 
	{
		return Paths.get(Constants.PMS_HOME + ClientConstants.PATH_TO_ES + fileName);
	}

	public List<String> getSearchQueryTemplateNames()
	{
		return searchQueryTemplateNames;
	}

	

	/**
	 * Builds a search-template request: the template id plus a params map that pairs names and
	 * values by index. parameterValues must be at least as long as parameters, and any extra
	 * values are ignored. If a name repeats, the later value wins because the map keeps one entry
	 * per key.
	 */
	public static String getQuery(String templateId, List<String> parameters, List<String> parameterValues) {

		QueryTemplateBean retrievalTemplate = new QueryTemplateBean();
		retrievalTemplate.setId(templateId);
		Map<String, Object> params = new HashMap<String, Object>();
		// An empty parameters list gives an empty params map, not a missing one.
		for(int i=0; i<parameters.size(); i++)
		{
			params.put(parameters.get(i), parameterValues.get(i));
		}
		retrievalTemplate.setParams(params);
		

		return JSONConverter.INSTANCE.toJsonString(retrievalTemplate);

	}
	
	/**
	 * Same pairing as getQuery, but values may be any object, so numbers and booleans are
	 * serialized as JSON numbers and booleans instead of strings.
	 */
	public static String _getQuery(String templateId, List<String> parameters, List<Object> parameterValues) {

		QueryTemplateBean retrievalTemplate = new QueryTemplateBean();
		retrievalTemplate.setId(templateId);
		Map<String, Object> params = new HashMap<String, Object>();
		for(int i=0; i<parameters.size(); i++)
		{
			params.put(parameters.get(i), parameterValues.get(i));
		}
		retrievalTemplate.setParams(params);
		

		return JSONConverter.INSTANCE.toJsonString(retrievalTemplate);

	}

	/**
	 * Partial-update body. For example, params [read] with values [true] gives
	 * {"doc":{"read":true}}. The pairing rules are the same as in getQuery. A null value is sent as
	 * JSON null, which clears the field.
	 */
	public static String getUpdateRequestBody(List<String> params, List<? extends Object> paramValues) {
		Map<String, Object> body = new HashMap<String, Object>();
		
		// The nested map is created before the loop so that every field lands under the single
		// "doc" key.
		body.put("doc", new HashMap<String, Object>());

		for (int i = 0; i < params.size(); i++) {
			((Map<String, Object>) (body.get("doc"))).put(params.get(i), paramValues.get(i));
		}

		// valueToTree converts the nested maps into a JSON tree, so the output is valid JSON
		// whatever the field values are.
		return new ObjectMapper().valueToTree(body).toString();
	}

	/**
	 * Update-by-query body: the painless script sets read to true on every document whose read
	 * field is false.
	 */
	public static String getAllAlertsUpdateQuery() {
		return "{ \"script\": { \"inline\": \"ctx._source.read=true\", \"lang\": \"painless\" }," + " \"query\" : { \"term\" : {\"read\" : false}} }";
	}

	/**
	 * Delete-by-query body: each non-null id becomes a match clause, and every must clause has to
	 * hold. A null argument adds no constraint on that field.
	 */
	public static String getHardDeleteQuery(String clusterId, String groupId, String instanceId, String appName, String siteName, String profilingId) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootObject = mapper.createObjectNode();
		ObjectNode query = rootObject.putObject("query");
		ObjectNode bool = query.putObject("bool");
		ArrayNode mustArray = bool.putArray("must");
		
		if(clusterId != null) {
			mustArray.add(match(mapper, "cluster_id", clusterId));
		}
		if(instanceId != null) {
			mustArray.add(match(mapper, "instance_id", instanceId));
		}
		if(groupId != null) {
			mustArray.add(match(mapper, "group_id", groupId));
		}
		if(appName != null) {
			mustArray.add(match(mapper, "application_name", appName));
		}
		// siteName goes into a should array, matched against two fields, one of which must match.
		if(siteName != null) {
			ArrayNode shouldNode = bool.putArray("should");
			shouldNode.add(match(mapper, "req_map.XSite-name", siteName));
			shouldNode.add(match(mapper, "site_name", siteName));
			// Setting this to 1 means a document must match the site on at least one of the two
			// fields, on top of all the must clauses.
			bool.put("minimum_should_match", 1);
		}
		if(profilingId != null) {
			mustArray.add(match(mapper, "profiling_id", profilingId));
		}
		return JSONConverter.INSTANCE.toJsonString(rootObject);
	}

	/**
	 * Delete-by-query that uses only one id, chosen in the order cluster, then instance, then
	 * group. With all three null, the must array stays empty.
	 */
	public static String getRelativesDeleteQuery(String clusterId, String groupId, String instanceId) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootObject = mapper.createObjectNode();
		ObjectNode query = rootObject.putObject("query");
		ObjectNode bool = query.putObject("bool");
		ArrayNode mustArray = bool.putArray("must");
		if(clusterId != null) {
			mustArray.add(match(mapper, "cluster_id", clusterId));
		} else if(instanceId != null) {
			mustArray.add(match(mapper, "instance_id", instanceId));
			// For an instance, documents that also carry a cluster_id or a group_id are excluded,
			// so only entries that belong to the instance alone match.
			ArrayNode mustNotArray = bool.putArray("must_not");
			mustNotArray.add(exists(mapper, "cluster_id"));
			mustNotArray.add(exists(mapper, "group_id"));
		} else if(groupId != null) {
			mustArray.add(match(mapper, "group_id", groupId));
		}
		return JSONConverter.INSTANCE.toJsonString(rootObject);	
	}

	/**
	 * The match_all query selects every document in the target index.
	 */
	public static String getAlertsDeleteAllQuery() {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootObject = mapper.createObjectNode();
		ObjectNode query = rootObject.putObject("query");
		query.putObject("match_all");
		return JSONConverter.INSTANCE.toJsonString(rootObject);
	}

	/**
	 * Each id adds a should clause. With no must clause present, a document matching any one of
	 * the ids is selected. A null or empty list leaves the should array empty.
	 */
	public static String getAlertsDeleteQuery(List<String> alertIds) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootObject = mapper.createObjectNode();
		ObjectNode query = rootObject.putObject("query");
		ObjectNode bool = query.putObject("bool");
		ArrayNode shouldArray = bool.putArray("should");
		if(alertIds != null) {
			for (String id : alertIds) {
				shouldArray.add(match(mapper, "_id", id));
			}
		}
		return JSONConverter.INSTANCE.toJsonString(rootObject);
	}

	/**
	 * Returns {"match":{key:value}}. Each call makes a new node, so the same node is never shared
	 * between arrays.
	 */
	private static ObjectNode match(ObjectMapper mapper, String key, String value) {
		ObjectNode rootNode = mapper.createObjectNode();
		ObjectNode matchNode = rootNode.putObject("match");
		matchNode.put(key, value);
		return rootNode;
	}
	
	/**
	 * Returns {"exists":{"field":field}}, which matches documents where that field has a value.
	 */
	private static ObjectNode exists(ObjectMapper mapper, String field) {
		ObjectNode rootNode = mapper.createObjectNode();
		ObjectNode matchNode = rootNode.putObject("exists");
		matchNode.put("field", field);
		return rootNode;
	}

	/**
	 * Multi-get body with one entry per string, in the order given. For example, "idx#t#42" gives
	 * {"_index":"idx","_type":"t","_id":"42",...}.
	 */
	public static String getMGETQuery(List<String> documents) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootObject = mapper.createObjectNode();
		ArrayNode docs = rootObject.putArray("docs");
		for (String doc : documents) {
			docs.add(newDoc(mapper, doc));
		}
		return JSONConverter.INSTANCE.toJsonString(rootObject);
	}

	private static ObjectNode newDoc(ObjectMapper mapper, String doc) {
		// Each string must contain at least three #-separated parts, read as index, type and id.
		// Parts after the third are ignored.
		String []elements = doc.split("#");
		ObjectNode rootNode = mapper.createObjectNode();
		rootNode.put("_index", elements[0]);
		rootNode.put("_type", elements[1]);
		rootNode.put("_id", elements[2]);
		// Limits each returned document to these five source fields.
		rootNode.set("_source", mapper.createArrayNode().add("code_flow").add("url").add("time_stamp").add("response_time").add("query_params"));
		return rootNode;
	}

	/**
	 * Snapshot restore body. Missing indices are skipped, cluster state is not restored, and
	 * partial snapshots are accepted. indicesString is inserted as one JSON string.
	 */
	public static String getRestoreQuery(String indicesString) {
		return "{" +
				"\"ignore_unavailable\": true," +
				"\"include_global_state\": false, " +
				"\"partial\": true, " +
				"\"indices\": \"" + indicesString + "\" " +
			"}";
		
	}
	
	/**
	 * Snapshot creation body with the same index options as restore, but without partial.
	 */
	public static String getTakeSnapshotQuery(String indicesString) {
		return "{" +
				"\"ignore_unavailable\": true," +
				"\"include_global_state\": false, " +
				"\"indices\": \"" + indicesString + "\" " +
			"}";
		
	}

	/**
	 * Partial-update body for the archive settings. For example, (true, 7, 30, "r", 1000) gives
	 * {"doc":{"enabled":true,"repo_name":"r","interval":7,"last_run":1000,"days_to_retain_data":30}}.
	 * A null enabled is written as null.
	 */
	public static String getArchiveSettingsQuery(Boolean enabled, int archiveInterval, int daysToRetainData, String repoName, long currentTimeInMillis) {

		return "{ \"doc\" : { \"enabled\" : " + enabled + ", \"" + "repo_name" + "\" : " + "\"" + repoName + "\", \"" + 
				"interval" + "\" : " + archiveInterval +  ",  "
				+ "\"" + "last_run" + "\" : " + currentTimeInMillis +  	"," + "\"" + "days_to_retain_data" + "\" : " + daysToRetainData + "} }";
	}

	/**
	 * Same as the archive settings body but without repo_name.
	 */
	public static String getIndexDeleteSettingsQuery(Boolean enabled, int archiveInterval, int daysToRetainData, long currentTimeInMillis) {

		return "{ \"doc\" : { \"enabled\" : " + enabled + ",  \"" + 
				"interval" + "\" : " + archiveInterval +  ",  "
				+ "\"" + "last_run" + "\" : " + currentTimeInMillis +  	"," + "\"" + "days_to_retain_data" + "\" : " + daysToRetainData + "} }";
	}
	
	/**
	 * Repository registration body for a compressed shared file-system repository at the given
	 * location.
	 */
	public static String getCreateRepositoryQuery(String pathToRepository) {
		return "{" +
				"\"type\": \"fs\"," +
				"\"settings\": { \"compress\": true, \"location\": \"" + pathToRepository + "\" }" +
			" }";
	}

	/**
	 * Delete-by-query body that selects every document, the same as getAlertsDeleteAllQuery.
	 */
	public static String getPMTIdDeleteQuery(){
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootObject = mapper.createObjectNode();
		ObjectNode query = rootObject.putObject("query");
		query.putObject("match_all");
		return JSONConverter.INSTANCE.toJsonString(rootObject);
	}
}
