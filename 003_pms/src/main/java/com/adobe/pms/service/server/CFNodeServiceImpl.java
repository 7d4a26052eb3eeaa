/*
 * Serves read and action requests about a single server instance as a JAX-RS resource mounted at
 * /instance, with each public method bound to a GET sub-path and its query parameters. Most
 * endpoints follow one pattern: take a start time, check that the required query parameters are
 * non-null, delegate to the instance or application DAO held in the fields, log the elapsed
 * milliseconds at debug level, and return the DAO result unchanged. Missing parameters raise
 * PMTGenericException in most endpoints, while thread-dump-results and health return an error JSON
 * node instead. The applications endpoint combines both DAOs into a three-part answer. Thread dump
 * export turns stored dump records into a downloadable text file through parseThreads, and heap
 * dumps are refused for instances whose recorded JDK is "ibm".
 */
package com.adobe.pms.service.server;

import com.adobe.pms.bean.ApplicationHealth;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.bean.ThreadDumpData;
import com.adobe.pms.dao.ApplicationDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class has the implementation for services used by PMT for getting
 * details for instances
 */

@Path("/instance")
@Api(value = "instance")
public class CFNodeServiceImpl implements CFNodeService {

    /**
     * Looked up from DaoFactory by the key "instance" once for each object of this class, when the
     * object is built; the cast throws ClassCastException at construction if the factory hands
     * back another type.
     */
    InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");

    /**
     * Fetched the same way under the key "application"; only the applications overview endpoint
     * uses it, for the application list and per-application health.
     */
    ApplicationDao applicationDao = (ApplicationDao) DaoFactory.getDao("application");

    /**
     * Shared by all objects of the class; in this code it only writes the debug timing lines.
     */
    final static Logger LOG = LogManager.getLogger(CFNodeServiceImpl.class);

    /**
     * Requires instance_id, min_time, max_time and time_interval; cluster_id and group_id may be
     * absent and reach the DAO as null. Values are passed as raw strings, so no format or range
     * check happens here.
     */
    @Override
    @Path("/jvm")
    @GET
    @ApiOperation(value = "get JVM stats for instance")
    @Produces("application/json")
    public List<JsonNode> getInstanceJVMData(@QueryParam("cluster_id") String clusterId,
            @QueryParam("group_id") String groupId, @QueryParam("instance_id") String instanceId,
            @QueryParam("min_time") String minTime, @QueryParam("max_time") String maxTime,
            @QueryParam("time_interval") String timeInterval)
            throws PMTGenericException {
        // The clock starts before validation, but a rejected request throws before any timing is
        // logged.
        long startTime = System.currentTimeMillis();
        if ((minTime == null) || (maxTime == null) || (timeInterval == null) ||(instanceId == null)) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.0"));//$NON-NLS-1$
        } else {
            List<JsonNode> response = instanceDao.getJVMData(clusterId, groupId, instanceId, minTime,
                    maxTime, timeInterval);
            LOG.debug("TIME TAKEN : /instance/jvm ");
            // Elapsed time is logged as a separate message after the label; a request starting at
            // 1000 ms and ending at 1250 ms logs 250.
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }
    }

    /**
     * Same required parameters as the JVM endpoint, but the DAO answer is a single JsonNode rather
     * than a list.
     */
    @Override
    @Path("/cf")
    @GET
    @ApiOperation(value = "get cf metrics for instance")
    @Produces("application/json")
    public JsonNode getInstanceCFMetrics(@QueryParam("cluster_id") String clusterId,
            @QueryParam("group_id") String groupId, @QueryParam("instance_id") String instanceId,
            @QueryParam("min_time") String minTime, @QueryParam("max_time") String maxTime,
            @QueryParam("time_interval") String timeInterval)
            throws PMTGenericException {
        long startTime = System.currentTimeMillis();
        if ((minTime == null) || (maxTime == null) || (timeInterval == null) ||(instanceId == null)) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.1"));//$NON-NLS-1$
        } else {
            JsonNode response = instanceDao.getCFMetrics(clusterId, groupId, instanceId, minTime,
                    maxTime, timeInterval);
            LOG.debug("TIME TAKEN : /instance/cf ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }
    }

    /**
     * Takes a time window and interval like the JVM and CF endpoints, which sets it apart from
     * /system-info.
     */
    @Override
    @Path("/system")
    @GET
    @ApiOperation(value = "get dynamic system info for instance")
    @Produces("application/json")
    public JsonNode getInstanceSystemData(@QueryParam("cluster_id") String clusterId,
            @QueryParam("group_id") String groupId, @QueryParam("instance_id") String instanceId,
            @QueryParam("min_time") String minTime,
            @QueryParam("max_time") String maxTime, @QueryParam("time_interval") String timeInterval)
            throws PMTGenericException {
        long startTime = System.currentTimeMillis();
        if ((minTime == null) || (maxTime == null) || (timeInterval == null) ||(instanceId == null)) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.2"));//$NON-NLS-1$
        } else {
            JsonNode response = instanceDao.getSystemData(clusterId, groupId, instanceId, minTime,
                    maxTime, timeInterval);
            LOG.debug("TIME TAKEN : /instance/system ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;

        }
    }

    /**
     * Only instance_id is needed here; no time window is passed to the DAO.
     */
    @Override
    @Path("/system-info")
    @GET
    @ApiOperation(value = "get static system info for instance")
    @Produces("application/json")
    public JsonNode getInstanceSystemInfo(@QueryParam("instance_id") String instanceId)
            throws PMTGenericException {
        long startTime = System.currentTimeMillis();
        if (instanceId == null) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.3"));//$NON-NLS-1$
        } else {
            JsonNode response = instanceDao.getSystemInfo(instanceId);
            LOG.debug("TIME TAKEN : /instance/system-info ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }
    }

    /**
     * Builds a list whose positions carry meaning: index 0 holds every application on the
     * instance, index 1 the DAO overview for the chosen subset, and index 2 a map from application
     * name to health. Callers reading the result by position depend on this order.
     */
    @Override
    @Path("/applications")
    @GET
    @Produces("application/json")
    @ApiOperation(value = "applications", notes = "get applications Overview for instance")
    public List<JsonNode> getInstanceApplicationsOverview(
            @QueryParam("instance_id") String instanceId, @QueryParam("min_time") String minTime,
            @QueryParam("max_time") String maxTime, @QueryParam("apps_list") List<String> appsList,
            @QueryParam("time_interval") String timeInterval) throws PMTGenericException {
        long startTime = System.currentTimeMillis();
        if ((minTime == null) || (maxTime == null) || (timeInterval == null)
                || (instanceId == null)) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.4"));//$NON-NLS-1$
        } else {
            List<JsonNode> response = new ArrayList<>();
            List<Map<String, String>> namedApplicationsList = new ArrayList<>();
            List<Map<String, String>> trimmedApplicationsList;
            List<String> appNames = new ArrayList<>();
            // Cluster and group are passed as null so the list is filtered by instance only.
            List<Map<String, String>> allApplicationsList = applicationDao.getApplicationsList(null,
                    null, instanceId);
            // Names are gathered so that requested applications can be checked against what the
            // instance actually runs.
            for (Map<String, String> app : allApplicationsList) {
                appNames.add(app.get("name"));
            }

            // The list of maps is turned into a JSON string and parsed back to obtain a JsonNode
            // for the response list.
            response.add(JSONConverter.INSTANCE
                    .toJson(JSONConverter.INSTANCE.toJsonString(allApplicationsList)));
            // Requested names are kept in request order only if the instance runs them, each as a
            // new map holding just "name". With apps_list [a, x] and instance apps [a, b] the
            // subset is [{name: a}]; if nothing matches, the subset is empty, and a name repeated
            // in apps_list is added once per repeat.
            if ((appsList != null) && (appsList.size() != 0)) {
                for (String app : appsList) {
                    if (appNames.contains(app)) {
                        Map<String, String> namedApp = new HashMap<>();
                        namedApp.put("name", app);
                        namedApplicationsList.add(namedApp);
                    }
                }
                trimmedApplicationsList = namedApplicationsList;
            } else {
                // With no apps requested, the first five applications from the DAO list are used;
                // 8 apps give the first 5, 3 give all 3, none gives an empty list. subList returns
                // a view backed by the DAO list, not a copy.
                trimmedApplicationsList = allApplicationsList.subList(0,
                        Math.min(5, allApplicationsList.size()));
            }
            JsonNode applicationsOverview = instanceDao.getApplicationsOverview(null, null,
                    instanceId, minTime, maxTime, timeInterval, trimmedApplicationsList);
            response.add(applicationsOverview);
            // A HashMap keyed by name, so a name appearing twice in the subset ends up as one
            // entry and the subset order is not kept.
            Map<String, ApplicationHealth> appNamesVsHealth = new HashMap<>();
            // An empty subset leaves the map empty, and index 2 of the response is then the JSON
            // form of an empty map.
            if (trimmedApplicationsList != null && trimmedApplicationsList.size() > 0) {
                for (Map<String, String> app : trimmedApplicationsList) {

                    String appName = app.get("name");
                    appNamesVsHealth.put(appName, applicationDao.getApplicationHealth(appName));
                }

            }
            response.add(JSONConverter.INSTANCE
                    .toJson(JSONConverter.INSTANCE.toJsonString(appNamesVsHealth)));
            LOG.debug("TIME TAKEN : /instance/applications ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }
    }

    /**
     * Besides the usual time window this also requires slow_request_count, which is forwarded as a
     * string.
     */
    @Override
    @Path("/request")
    @GET
    @ApiOperation(value = "get request data for instance")
    @Produces("application/json")
    public JsonNode getInstanceRequestData(@QueryParam("cluster_id") String clusterId,
            @QueryParam("group_id") String groupId, @QueryParam("instance_id") String instanceId,
            @QueryParam("min_time") String minTime, @QueryParam("max_time") String maxTime,
            @QueryParam("time_interval") String timeInterval,
            @QueryParam("slow_request_count") String slowRequestCount) throws PMTGenericException {
        long startTime = System.currentTimeMillis();
        if ((minTime == null) || (maxTime == null) || (timeInterval == null)
                || (instanceId == null) || (slowRequestCount == null)) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.5"));//$NON-NLS-1$
        } else {
            JsonNode response = instanceDao.getRequestData(clusterId, groupId, instanceId, minTime,
                    maxTime, timeInterval, slowRequestCount);
            LOG.debug("TIME TAKEN : /instance/request ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }
    }

    /**
     * Needs instance_id and type only; app_name, cluster_id and group_id are optional and no time
     * window is involved.
     */
    @Override
    @Path("/caching")
    @GET
    @ApiOperation(value = "get caching data for node")
    @Produces("application/json")
    public JsonNode getInstanceCachingData(@QueryParam("cluster_id") String clusterId,
            @QueryParam("group_id") String groupId, @QueryParam("instance_id") String instanceId,
            @QueryParam("type") String type, @QueryParam("app_name") String appName)
            throws PMTGenericException {
        long startTime = System.currentTimeMillis();
        if ((instanceId == null) || (type == null)) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.6"));//$NON-NLS-1$
        } else {
            JsonNode response = instanceDao.getCachingData(clusterId, groupId, instanceId, type,
                    appName);
            LOG.debug("TIME TAKEN : /instance/caching ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }
    }

    /**
     * Unlike the other endpoints, the clock starts only after validation has passed.
     */
    @Override
    @Path("/gc")
    @GET
    @ApiOperation(value = "invoke GC and return message.")
    @Produces("application/json")
    public JsonNode invokeGC(@QueryParam("instance_id") String instanceId)
            throws PMTGenericException {
        if (instanceId == null) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.7"));//$NON-NLS-1$
        } else {
            long startTime = System.currentTimeMillis();
            JsonNode response = instanceDao.invokeGC(instanceId);
            LOG.debug("TIME TAKEN : /instance/gc ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }

    }

    /**
     * Both instance_id and username must be present; the DAO result is returned unchanged.
     */
    @Override
    @Path("/thread-dump")
    @GET
    @ApiOperation(value = "take thread dump and return thread dump id.")
    @Produces("application/json")
    public JsonNode takeThreadDump(@QueryParam("instance_id") String instanceId,
            @QueryParam("username") String userName) throws PMTGenericException {
        long startTime = System.currentTimeMillis();

        if (instanceId == null || userName == null) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.8"));//$NON-NLS-1$
        } else {
            JsonNode response = instanceDao.takeThreadDump(instanceId, userName);
            LOG.debug("TIME TAKEN : /instance/thread-dump ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }

    }

    // Gets a nicely formatted result coming from a thread dump.
    @Override
    @Path("/thread-dump-export")
    @GET
    @ApiOperation(value = "take thread dump and return thread dump id.")
    @Produces("text/plain")
    public Response exportThreadDump(@QueryParam("thread_dump_id") String threadDumpId)
            throws PMTGenericException {
        // Reads stored records for the given id through _getThreadDumpResults, passing 400 and 0
        // in the positions where getThreadDumpResults takes page size and page number, with the
        // other filters left null. The raw string is then navigated and mapped below.
        long startTime = System.currentTimeMillis();
        // send to InstanceDAO
        String threadDumpString = instanceDao._getThreadDumpResults(threadDumpId, null, 400, 0,
                null, null);
        // Walks down the nested "hits" then "hits" path of the JSON text to reach the array of
        // matched records.
        JsonNode threadDumpNode = JSONConverter.INSTANCE.getJsonNode(threadDumpString,
                Arrays.asList("hits", "hits"));
        // The "_source" object of each record is mapped onto a ThreadDumpData for formatting.
        List<ThreadDumpData> threads = JSONConverter.INSTANCE.getAllNodes(threadDumpNode, "_source",
                ThreadDumpData.class);
        String threadDump = parseThreads(threads);
        Response.ResponseBuilder responseBuilder = Response.ok(threadDump);
        String fileName = "thread-dump-" + threadDumpId + ".txt";
        // Colons become hyphens so the name is usable as a file name on platforms that forbid
        // colons; id "a:b" gives "thread-dump-a-b.txt".
        fileName = fileName.replace(':', '-');
        LOG.debug("TIME TAKEN : /instance/thread-dump-export ");
        LOG.debug(System.currentTimeMillis() - startTime);
        // An attachment Content-Disposition makes browsers save the plain-text body as a file
        // instead of showing it.
        return responseBuilder.header("Content-Disposition", "attachment;filename=" + fileName)
                .build();
    }

    
    /**
     * Writes one block per thread: name, priority, state and group separated by tabs, then, only
     * when a stack trace is present, a new line starting with "at" and the trace, then a newline.
     * A null or empty list yields an empty string, and null field values print as the text "null"
     * through string concatenation.
     */
    private String parseThreads(List<ThreadDumpData> threads) {
      
        StringBuilder sb = new StringBuilder();
           if(threads!=null){
               for (ThreadDumpData thread : threads) {
                   sb.append("name : "+thread.getThreadName());
                   sb.append("\tpriority : "+thread.getPriority());
                   sb.append("\tstate : "+thread.getState());
                   sb.append("\tgroup : "+thread.getThreadGroupName());
                   if(thread.getThreadFullStackTrace()!=null){
                       sb.append("\n at  "+thread.getThreadFullStackTrace());
                   }
                   sb.append('\n');
               }
           }
        
        return sb.toString();
    }

    /**
     * After the null checks, the JDK check runs before the DAO call, so a refused instance never
     * gets a heap dump request.
     */
    @Override
    @Path("/heap-dump")
    @GET
    @ApiOperation(value = "take heap dump and return heap dump id.")
    @Produces("application/json")
    public JsonNode takeHeapDump(@QueryParam("instance_id") String instanceId,
            @QueryParam("username") String userName) throws PMTGenericException {
        long startTime = System.currentTimeMillis();

        if (instanceId == null || userName == null) {
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.9"));//$NON-NLS-1$
        } else {
            if(!isHeapDumpSupported(instanceId)){
                  throw new PMTGenericException(Messages.getString("HEAP_DUMP_NOT_SUPPORTED")); 
            }
            JsonNode response = instanceDao.takeHeapDump(instanceId, userName);
            LOG.debug("TIME TAKEN : /instance/heap-dump ");
            LOG.debug(System.currentTimeMillis() - startTime);
            return response;
        }

    }

    /**
     * Looks the instance up through the static InstanceDao.getInstance() accessor instead of the
     * instanceDao field. Only a JDK value exactly equal to "ibm" (case-sensitive) is refused;
     * "IBM", any other value or a null JDK all count as supported.
     */
    private boolean isHeapDumpSupported(String instanceId) {
        InstanceHeartbeat heartbeat = InstanceDao.getInstance().getInstance(instanceId);
        if ("ibm".equals(heartbeat.getJdk())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports problems as an error node in the response body instead of throwing. Missing
     * page_number and page_size default to 0, and the DAO takes pageSize before pageNumber, the
     * reverse of the parameter order here.
     */
    @Override
    @Path("/thread-dump-results")
    @GET
    @ApiOperation(value = "take thread dump ID as parameter and return analysis for the dump.")
    @Produces("application/json")
    public JsonNode getThreadDumpResults(@QueryParam("thread_dump_id") String threadDumpId,
            @QueryParam("overview") String overview,
            @DefaultValue("0") @QueryParam("page_number") Integer pageNumber,
            @DefaultValue("0") @QueryParam("page_size") Integer pageSize,
            @QueryParam("thread_state") String threadState,
            @QueryParam("thread_group_name") String threadGroupName) {

        // Returned as an ordinary response body, so the client sees the error only in the JSON
        // content.
        if (threadDumpId == null) {
            return JSONConverter.INSTANCE.getNode("error", Messages.getString("CFNodeServiceImpl.10"));//$NON-NLS-1$
        }

        // At least one of overview, thread_state or thread_group_name must be given; supplying any
        // single one is enough to pass.
        if (overview == null && threadGroupName == null && threadState == null) {
            return JSONConverter.INSTANCE.getNode("error", Messages.getString("CFNodeServiceImpl.11"));//$NON-NLS-1$
        }

        long startTime = System.currentTimeMillis();
        JsonNode response = instanceDao.getThreadDumpResults(threadDumpId, overview, pageSize,
            pageNumber, threadState, threadGroupName);
        LOG.debug("TIME TAKEN : /instance/thread-dump-results ");
        LOG.debug(System.currentTimeMillis() - startTime);
        return response;
    }

    /**
     * Forwards every parameter to the DAO directly, with no null check and no timing; page_number
     * and page_size have no default, so when absent they reach the DAO as null.
     */
    @Override
    @Path("/heap-dump-history")
    @GET
    @ApiOperation(value = "take instance ID as parameter and return history.")
    @Produces("application/json")
    public JsonNode getHeapDumpHistory(@QueryParam("username") String userName,
            @QueryParam("instance_id") String instanceId, @QueryParam("min_time") String minTime,
            @QueryParam("max_time") String maxTime,
            @QueryParam("page_number") Integer pageNumber,
            @QueryParam("page_size") Integer pageSize) {
        return instanceDao.getHeapDumpHistory(userName, instanceId, minTime, maxTime,
            pageNumber, pageSize);
    }

    /**
     * No parameter is required here; nulls in any of the four values go straight to the DAO, and
     * only the elapsed time is added.
     */
    @Override
    @Path("/thread-dump-history")
    @GET
    @ApiOperation(value = "take thread dump ID as parameter and return analysis over it.")
    @Produces("application/json")
    public JsonNode getThreadDumpHistory(@QueryParam("username") String userName,
            @QueryParam("instance_id") String instanceId, @QueryParam("min_time") String minTime,
            @QueryParam("max_time") String maxTime) {
        long startTime = System.currentTimeMillis();
        JsonNode response = instanceDao.getThreadDumpHistory(userName, instanceId, minTime, maxTime);
        LOG.debug("TIME TAKEN : /instance/thread-dump-history ");
        LOG.debug(System.currentTimeMillis() - startTime);
        return response;
    }
    
    
    /**
     * A missing instance_id produces an error node, while min_time and max_time are optional and
     * passed on even when null.
     */
    @Override
    @Path("/health")
    @GET
    @ApiOperation(value = "get health for instance")
    @Produces("application/json")
    public JsonNode calculateHealth(@QueryParam("instance_id") String instanceId,
            @QueryParam("min_time") String minTime, @QueryParam("max_time") String maxTime) {
        long startTime = System.currentTimeMillis();
        if (instanceId == null) {
            return JSONConverter.INSTANCE.getNode("error", Messages.getString("CFNodeServiceImpl.12"));//$NON-NLS-1$
        } else {
            // The DAO result object is written to a JSON string and parsed back into a JsonNode so
            // it can be returned as JSON.
            JsonNode response = JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(instanceDao.getInstanceHealth(instanceId, minTime,maxTime)));
                LOG.debug("TIME TAKEN : /instance/health ");
                LOG.debug(System.currentTimeMillis() - startTime);
                return response;
        }
    }

}
