package com.adobe.pms.dao;

import com.adobe.pms.bean.Bucket;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Fetches and formats Elastic search data, according to the rendering requirements of the UI.
 */
public class ExternalServicesDao extends AbstractDao {


    /**
     * The instance is created lazily by getInstance, since the constructor is private.
     */
    private static ExternalServicesDao instance = null;

    private ExternalServicesDao() {
    	
    }

    public static ExternalServicesDao getInstance() {
        if (instance == null) {
            instance = new ExternalServicesDao();
        }
        return instance;
    }
 /**
  * calculate data for external service detail page
  * @param clusterId
  * @param groupId
  * @param instanceId
  * @param minTime
  * @param maxTime
  * @param timeInterval 
  * @param externalServiceName 
  * @return JsonNode
  */
    public JsonNode calculateExternalServiceDetail(String clusterId, String groupId, String instanceId, String externalServiceName, String minTime, String maxTime, 
    		String timeInterval) {
    	// At most one of these gets the service name; the rest stay null. An unmatched name leaves
    	// all of them null, and a null name makes the switch throw NullPointerException.
    	String cfmail = null, cfldap = null, cffeed = null, cfftp = null, cfhttp = null, cfpop = null, cffile = null, cfinvoke = null, cfsharepoint = null;
    	/* Check which external service call has to be filtered
    	 * and assign external service name to respective external field.
    	 */
		switch(externalServiceName) {
		case "cfmail":
			cfmail = externalServiceName;
			break;
		case "cfldap":
			cfldap = externalServiceName;
			break;
		case "cffeed":
			cffeed = externalServiceName;
			break;
		case "cfftp":
			cfftp = externalServiceName;
			break;
		case "cfhttp":
			cfhttp = externalServiceName;
			break;
		case "cfpop":
			cfpop = externalServiceName;
			break;
		case "cffile":
			cffile = externalServiceName;
			break;
		case "cfinvoke":
			cfinvoke = externalServiceName;
			break;
		case "cfsharepoint":
			cfsharepoint = externalServiceName;
			break;	
		}
        // Names and values are matched by position, so both lists must keep the same order and
        // length.
        String query = QueryBuilder.getQuery("external-service-detail-page",
        Arrays.asList("cluster_id", "group_id", "instance_id", "external_service_name", "min_time", "max_time", "time_interval", "cfmail", "cfldap", "cffeed", "cfftp", "cfhttp", "cfpop", "cffile", "cfinvoke", "cfsharepoint"),
        Arrays.asList(clusterId, groupId, instanceId, externalServiceName, minTime, maxTime, timeInterval, cfmail, cfldap, cffeed, cfftp, cfhttp, cfpop, cffile, cfinvoke, cfsharepoint));
        return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
    }
    /**
     * Returns external services summary for external service page
     *
     * @param clusterId
     * @param groupId
     * @param instanceId
     * @param minTime
     * @param maxTime
     * @param timeInterval
     * @param externalServicesList
     * @return JsonNode
     */
    
    public JsonNode getExternalServicesOverview(String clusterId, String groupId, String instanceId, String minTime, String maxTime, 
    		String timeInterval, List<Map<String, String>> externalServicesList) {
        // This variant takes object values, because externalServicesList is a list of maps rather
        // than a string.
        String query = QueryBuilder._getQuery("external-services-overview-page",
            Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval", "external_services_list"),
            Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, externalServicesList));
            return makeQuery(getIndex(minTime, maxTime), "request", query, "-aggregations.timeseries.buckets.external_services_list.metrics.buckets.all,aggregations");
    }
 
    
    /**
     * Returns the external services found in the given time range
     *
     * @param clusterId
     * @param groupId
     * @param instanceId
     * @param minTime
     * @param maxTime
     * @return List<Bucket>
     */
    public List<Bucket> getExternalServicesList(String clusterId, String groupId, String instanceId, String minTime, String maxTime) {
    	
        String query = QueryBuilder.getQuery("all-external-services-list",
            Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time"),
            Arrays.asList(clusterId, groupId, instanceId, minTime, maxTime));
         // The raw response string is kept so it can be turned into buckets from
         // aggregations.external_services.list.buckets.
         String externalServices = _makeQuery(getIndex(minTime, maxTime), "request", query, null);
         return JSONConverter.INSTANCE.toBucketsList(externalServices, Arrays.asList("aggregations", "external_services", "list", "buckets"));
        }
}
