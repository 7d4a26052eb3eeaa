/*
 * Converts between JSON text and Java objects through one shared Jackson ObjectMapper, set up once
 * in a static block, so every method, static or on INSTANCE, uses the same snake_case field
 * mapping. Most readers parse text, walk a path of field names and array indexes with getJsonNode,
 * then turn the node, or each array element, into a bean through getAllNodes or treeToValue.
 * Single-document readers take the bean from the _source field. Failures are mostly logged at
 * debug level and become null, an empty string, -1, 0 or a shorter list rather than being thrown.
 */
package com.adobe.pms.es.client;

import com.adobe.pms.bean.Bucket;
import com.adobe.pms.bean.Cluster;
import com.adobe.pms.bean.Group;
import com.adobe.pms.bean.Instance;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.Notification;
import com.adobe.pms.bean.StaticListItem;
import com.adobe.pms.bean.TopologyCluster;
import com.adobe.pms.bean.TopologyGroup;
import com.adobe.pms.bean.TopologyInstance;
import com.adobe.pms.bean.User;
import com.adobe.pms.settings.AlertConfig;
import com.adobe.pms.settings.GenericSettings;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum JSONConverter {
    /**
     * Sole enum constant, so instance methods are called as JSONConverter.INSTANCE.method; the
     * static methods need no instance.
     */
    INSTANCE;

    /**
     * Field of a single-document response that holds the stored document.
     */
    private static final String _SOURCE = "_source";

    /**
     * Static and shared by all methods; getMapper returns this same object, so any setting changed
     * through it changes every conversion here.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    final static Logger LOG = LogManager.getLogger(JSONConverter.class);

    static {
        // Fields are read and written directly, including private ones with no getters or setters.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // camelCase field names map to snake_case JSON keys, e.g. clusterId to cluster_id and
        // timeStamp to time_stamp.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        // Keys with no matching field are ignored instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A bean with no properties is written as {} instead of throwing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Null fields are left out of written JSON.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Reads the array under the top-level alert_config key and sorts it by AlertConfig's natural
     * order. Any failure, including a missing alert_config key (get returns null, so toString
     * throws), ends in the catch and returns null, not an empty list.
     */
    public static List<AlertConfig> toAlertSettings(String json) {
        List<AlertConfig> alertSettings = null;
        try {

            JsonNode jsonConfig = mapper.readValue(json, JsonNode.class);
            alertSettings = mapper.readValue(jsonConfig.get("alert_config").toString(), 
                            new TypeReference<List<AlertConfig>>() {});
            Collections.sort(alertSettings);

        } catch (Exception ex) {

            LOG.debug("error while parsing alert settings ", ex);

        }
        return alertSettings;
    }

    public String toJsonString(Object obj) {

        // Stays empty if serialization fails, so callers get an empty string, never null; a null
        // obj is written as the text null.
        String json = "";
        try {

            json = mapper.writeValueAsString(obj);

        } catch (JsonProcessingException ex) {

            LOG.debug("error while parsing json ", ex);

        }
        return json;
    }

    public JsonNode toJson(String json) { 
        // Any parse failure, including null input, is logged and returns null.
        try {

            return mapper.readValue(json, JsonNode.class);

        } catch (Exception ex) {
            LOG.debug("error while deserializing json", ex);
            return null;
        }
    }

    /**
     * Expects a single-document response and maps the object under _source to Cluster; a mapping
     * failure is logged and returns null. Null input returns null before any parsing.
     */
    public Cluster toClusterObject(String json) {

        if(json == null)
            return null;
        
        JsonNode jsonNode = getJsonNode(json, null);

        Cluster cluster = null;

        try {

            cluster = mapper.treeToValue(jsonNode.get(_SOURCE), Cluster.class);

        } catch (JsonProcessingException ex) {

            LOG.debug("error while deserializing cluster", ex);

        }

        return cluster;

    }

    /**
     * Same steps as toClusterObject, for an InstanceHeartbeat.
     */
    public InstanceHeartbeat toInstanceHeartBeatObject(String json) {

        if(json == null)
            return null;
        
        JsonNode jsonNode = getJsonNode(json, null);

        InstanceHeartbeat instance = null;

        try {

            instance = mapper.treeToValue(jsonNode.get(_SOURCE), InstanceHeartbeat.class);
            
        } catch (JsonProcessingException ex) {

            LOG.debug("error while deserializing heartbeat", ex);

        }

        return instance;

    }
    
    /**
     * Same steps as toClusterObject, for a StaticListItem.
     */
    public StaticListItem toStaticItem(String json) {

        if(json == null)
            return null;
        
        JsonNode jsonNode = getJsonNode(json, null);

        StaticListItem staticItem = null;

        try {

            staticItem = mapper.treeToValue(jsonNode.get(_SOURCE), StaticListItem.class);
            
        } catch (JsonProcessingException ex) {

            LOG.debug("error while deserializing staticitem", ex);

        }

        return staticItem;

    }

    /**
     * Same steps as toClusterObject, for a Group.
     */
    public Group toGroupObject(String json) {

        if(json == null)
            return null;
        
        JsonNode jsonNode = getJsonNode(json, null);

        Group group = null;

        try {

            group = mapper.treeToValue(jsonNode.get(_SOURCE), Group.class);

        } catch (JsonProcessingException ex) {

            LOG.debug("error while deserializing group", ex);

        }

        return group;

    }

    /**
     * Returns -1 when the JSON cannot be parsed or has no _source.time_stamp, as for a document
     * that was not found. A non-numeric time_stamp reads as 0.
     */
    public static long getTimeStampFromInstance(String json) {
        Long timeStamp = (long) -1;
        try {

            LOG.debug(json);
            JsonNode jsonNode = mapper.readValue(json,JsonNode.class);
            // path, unlike get, returns a missing node instead of null, so this chain cannot throw
            // even when _source is absent.
            JsonNode timeStampNode = jsonNode.path(_SOURCE).path("time_stamp");
            if (!timeStampNode.isMissingNode()) {
                timeStamp = timeStampNode.asLong();
            }

        } catch (IOException ex) {

            LOG.debug("error while deserializing intance", ex);
        }

        return timeStamp;
    }

    /**
     * Walks path, then maps each array element there, or its handle child when handle is set, to a
     * Cluster. Example: path [hits, hits] with handle _source reads hits.hits[0]._source,
     * hits.hits[1]._source and so on; a path that does not resolve gives an empty list.
     */
    public List<Cluster> toClustersList(String json, List<Object> path, String handle) {

        JsonNode jsonNode = getJsonNode(json, path);

        List<Cluster> allClustersConnected = getAllNodes(jsonNode, handle, Cluster.class);

        return allClustersConnected;

    }

    /**
     * Same as toClustersList, producing Group objects.
     */
    public List<Group> toGroupsList(String json, List<Object> path, String handle) {

        JsonNode jsonNode = getJsonNode(json, path);

        List<Group> allGroups = getAllNodes(jsonNode, handle, Group.class);

        return allGroups;
    }

    /**
     * Parses json, then steps through path: a String element selects an object field, an Integer
     * element an array index, and an element of any other type is skipped. The loop stops once a
     * step yields null, so a missing key returns null instead of throwing; unparseable or null
     * text also returns null, with only the stack trace array logged.
     */
    public JsonNode getJsonNode(String json, List<Object> path) {
        JsonNode jsonNode = null;

        try {

            jsonNode = mapper.readValue(json, JsonNode.class);

        } catch(Exception e) {
            LOG.debug(e.getStackTrace());
        }

        if(path != null) {

            for (int i = 0; i < path.size() && jsonNode != null; i++) {

                if (path.get(i) instanceof String)
                    jsonNode = jsonNode.get((String) path.get(i));
                else if (path.get(i) instanceof Integer)
                    jsonNode = jsonNode.get(((Integer) path.get(i)).intValue());
            }
        }

        return jsonNode;

    }

    /**
     * Same path walk as getJsonNode, on an already parsed tree; a null node or a missing step
     * gives null.
     */
    public JsonNode getJsonNodeFromJsonNode(JsonNode jsonNode, List<Object> path) {
        
        if(path != null) {

            for (int i = 0; i < path.size() && jsonNode != null; i++) {

                if (path.get(i) instanceof String)
                    jsonNode = jsonNode.get((String) path.get(i));
                else if (path.get(i) instanceof Integer)
                    jsonNode = jsonNode.get(((Integer) path.get(i)).intValue());
            }
        }


        LOG.debug("json node : "+ jsonNode);
        return jsonNode;

    }
    
    /**
     * Reads elements by index from 0 until get(i) returns null, which ends an array at its size;
     * an object or value node returns null at index 0 and so yields an empty list. An element that
     * fails to convert is logged and skipped, so the list can be shorter than the array: with
     * three elements where the second fails, the first and third end up at positions 0 and 1.
     */
    public <T> List<T> getAllNodes(JsonNode jsonNode, String handle, Class<T> type) {

        List<T> list = new ArrayList<T>();

        int i = 0;

        if(jsonNode == null)
            return list;

        while(jsonNode.get(i) != null) {

            try {

                if(handle!=null)
                    list.add(mapper.treeToValue(jsonNode.get(i).get(handle), type));
                else
                    list.add(mapper.treeToValue(jsonNode.get(i), type));

            } catch(Throwable ex) {
                LOG.debug("error during list deserialization", ex);
            }

            i++;
        }

        return list;
    }
    
    /**
     * Converts one node with no path walk; a null node or a conversion failure gives null.
     */
    public <T> T getOneNode(JsonNode jsonNode , Class<T> type) {
        
        if(jsonNode == null)
            return null;
        
        T obj;
        try {
            obj = mapper.treeToValue(jsonNode , type);
        } catch (JsonProcessingException ex) {
            LOG.debug("error while deserialization", ex);
            return null;
        }
        return obj;
        }

    /**
     * Same as toClustersList, producing Instance objects.
     */
    public List<Instance> toInstancesList(String allNodesConnectedJson, List<Object> path, String handle) {

        JsonNode jsonNode = getJsonNode(allNodesConnectedJson, path);

        List<Instance> instancesInCluster = getAllNodes(jsonNode, handle, Instance.class);

        LOG.debug("instances in cluster " + instancesInCluster);

        return instancesInCluster;

    }

    /**
     * If the node at path has a total field, returns that value read as an Integer, e.g. {total:
     * 42} gives 42; otherwise counts array elements, e.g. [a, b, c] gives 3. This walk has no null
     * guard, so a missing step, a null path or unparseable text throws, is caught, and returns 0.
     */
    public int getNumberOfRecords(String json, List<Object> path) {

        LOG.debug(path);
        int count = 0;
        try {
            JsonNode jsonNode = mapper.readValue(json, JsonNode.class);

            LOG.debug(jsonNode);

            if (jsonNode == null)
                return 0;

            for (int i = 0; i < path.size(); i++) {

                if (path.get(i) instanceof String)
                    jsonNode = jsonNode.get((String) path.get(i));
                else if (path.get(i) instanceof Integer)
                    jsonNode = jsonNode.get(((Integer) path.get(i)).intValue());
            }

            LOG.debug(jsonNode);

            if (jsonNode.get("total") != null)
                return mapper.treeToValue(jsonNode.get("total"), Integer.class);


            while (jsonNode.get(count) != null)
                count++;

        }catch (Exception e){
            LOG.debug(e);
        }

        return count;
    }

    /**
     * Same as toClustersList, producing InstanceHeartbeat objects.
     */
    public List<InstanceHeartbeat> toInstanceHeartBeatList(String standaloneInstancesHeartbeat, List<Object> path,
            String handle) {

        JsonNode jsonNode = getJsonNode(standaloneInstancesHeartbeat, path);

        List<InstanceHeartbeat> instanceHeartBeatList = getAllNodes(jsonNode, handle, InstanceHeartbeat.class);

        return instanceHeartBeatList;
    }

    /**
     * Maps each array element at path directly to a Bucket, with no handle child.
     */
    public List<Bucket> toBucketsList(String responseJson, List<Object> path) {

        JsonNode jsonNode = getJsonNode(responseJson, path);

        List<Bucket> bucketsList = getAllNodes(jsonNode, null, Bucket.class);

        return bucketsList;

    }

    /**
     * A non-null value is stored as its toString text, so getNode("size", 10) gives {"size":"10"},
     * with the number as a string; a null value gives {"size":null}.
     */
    public JsonNode getNode(String key, Object value) {
        //hack to use mapper for creating object node
        ObjectNode obj = mapper.createObjectNode();

        if(value != null)
            obj.put(key, value.toString());
        else
            obj.putNull(key);

        return obj;

    }

    public ArrayNode getArrayNode() {

        ArrayNode obj = mapper.createArrayNode();
        return obj;
    }

    /**
     * Reads three lists from the same buckets (the request child as TopologyCluster, cf_overhead
     * as raw JSON, key as a String) and joins them by position. This needs every bucket to yield
     * an entry in all three lists. Example: a bucket {key: c1, request: {...}, cf_overhead: {...}}
     * gives a TopologyCluster of type cluster with clusterId c1.
     */
    public List<TopologyCluster> toTopologyClustersList(String json, List<Object> path, String handle) {
        JsonNode jsonNode = getJsonNode(json, path);
        List<TopologyCluster> clusters = getAllNodes(jsonNode, "request", TopologyCluster.class);
        List<JsonNode> cfOverheadForClusters = getAllNodes(jsonNode, "cf_overhead", JsonNode.class);
        List<String> clusterIds = getAllNodes(jsonNode, "key", String.class);
        if(clusters != null) {
            for (int i = 0; i < clusters.size(); i++) {
                clusters.get(i).setType("cluster");
                clusters.get(i).setClusterId(clusterIds.get(i));
                clusters.get(i).setCfOverhead(cfOverheadForClusters.get(i));
            }
        }
        return clusters;
    }

    /**
     * Same positional join as toTopologyClustersList, with type group and the key set as groupId.
     */
    public List<TopologyGroup> toTopologyGroupsList(String json, List<Object> path, String handle) {
        JsonNode jsonNode = getJsonNode(json, path);
        List<TopologyGroup> groups = getAllNodes(jsonNode, "request", TopologyGroup.class);
        List<JsonNode> cfOverheadForGroups = getAllNodes(jsonNode, "cf_overhead", JsonNode.class);
        List<String> groupIds = getAllNodes(jsonNode, "key", String.class);
        if(groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                groups.get(i).setType("group");
                groups.get(i).setGroupId(groupIds.get(i));
                groups.get(i).setCfOverhead(cfOverheadForGroups.get(i));
            }
        }
        return groups;
    }

    /**
     * Same positional join, with type node and the key set as instanceId.
     */
    public List<TopologyInstance> toTopologyInstancesList(String json, List<Object> path, String handle) {
        JsonNode jsonNode = getJsonNode(json, path);
        List<TopologyInstance> instances = getAllNodes(jsonNode, "request", TopologyInstance.class);
        List<JsonNode> cfOverheadForInstances = getAllNodes(jsonNode, "cf_overhead", JsonNode.class);
        List<String> instanceIds = getAllNodes(jsonNode, "key", String.class);
        if(instances != null) {
            for (int i = 0; i < instances.size(); i++) {
                instances.get(i).setType("node");
                instances.get(i).setInstanceId(instanceIds.get(i));
                instances.get(i).setCfOverhead(cfOverheadForInstances.get(i));
            }
        }
        return instances;
    }

    /**
     * Returns the shared static mapper itself.
     */
    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Takes an already parsed hit, writes its _source back to text and reads that as a
     * Notification. A null node or a missing _source throws inside the try and returns null.
     */
    public Notification toNotification(JsonNode jsonNode) {
        try {
            return mapper.readValue(jsonNode.get(_SOURCE).toString(), Notification.class);
        } catch (Exception ex) {
            LOG.debug("error while deserializing json", ex);
            return null;
        }
    }

    /**
     * Maps the whole document to GenericSettings without unwrapping _source; unlike the other
     * readers, it catches Throwable and logs at error level before returning null.
     */
    public GenericSettings toGenericObject(String json){
        GenericSettings genericSettings = null;
        try {

            JsonNode jsonConfig = mapper.readValue(json, JsonNode.class);

            genericSettings = mapper.treeToValue(jsonConfig, GenericSettings.class);
        } catch (Throwable ex) {

            LOG.error("exception while deserializing Json", ex);

        }

        return genericSettings;
    }

    
    /**
     * Builds an aggregation response with no data: {aggregations: {db_stats:
     * {average_execution_time: {value: null}, datasources: {buckets: []}},
     * external_services_stats: {average_execution_time: {value: null}, list: {buckets: []}}}}.
     */
    public JsonNode getDummyDbExternalStats() {
        ObjectNode root = mapper.createObjectNode();
        
        ObjectNode aggregations = root.putObject("aggregations");
        
        ObjectNode dbStats = aggregations.putObject("db_stats");
        
        ObjectNode averageExecutionTime = dbStats.putObject("average_execution_time");
        // set with a null value stores a JSON null, so the key is present with value null.
        averageExecutionTime.set("value", null);
        
        ObjectNode dataSources = dbStats.putObject("datasources");
        dataSources.putArray("buckets");
      
        ObjectNode extStats = aggregations.putObject("external_services_stats");
        // The same ObjectNode is placed under both db_stats and external_services_stats, so a
        // later change through either parent shows in both.
        extStats.set("average_execution_time",averageExecutionTime);
        
        ObjectNode extList = extStats.putObject("list");
        extList.putArray("buckets");
        
        return root;
    }

    /**
     * Same steps as toClusterObject, for a User.
     */
    public User toUserObject(String json) {
        if(json == null)
            return null;
        
        JsonNode jsonNode = getJsonNode(json, null);

        User user = null;

        try {

            user = mapper.treeToValue(jsonNode.get(_SOURCE), User.class);

        } catch (JsonProcessingException ex) {

            LOG.debug("error while deserializing user", ex);

        }

        return user;
    }
    
    /**
     * Reads json straight into cls; null input or a parse failure gives null, and the caller must
     * cast the Object result.
     */
    public static Object stringToObject(String json, Class cls) {
        Object o = null;
        if(json != null) {
            try {
                o = mapper.readValue(json, cls);
            } catch (IOException e) {
                LOG.debug("error while parsing json string for class=", cls, e);
            }
        }
        return o;
    }
}
