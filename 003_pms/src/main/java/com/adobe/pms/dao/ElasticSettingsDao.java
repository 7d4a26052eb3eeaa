/*
 * Runs Elasticsearch admin work through the request helpers inherited from AbstractDao: snapshot
 * repositories, taking and restoring snapshots, deleting indices, paging through request-data
 * indices, and storing the archive and index-delete settings. A restore closes the target indices,
 * restores them, reopens them, and on success starts a scheduled polling task. Two fields hold
 * that task's scheduler and future, and stopPolling depends on them being set first. Each settings
 * update writes GlobalConfig first, then the misc_data configuration document, and on an OK status
 * cancels and reschedules the matching task on PerformanceManagementServer.
 */
package com.adobe.pms.dao;

import com.adobe.pms.PerformanceManagementServer;
import com.adobe.pms.bean.ElasticDataSnapshot;
import com.adobe.pms.bean.ElasticSearchIndex;
import com.adobe.pms.es.client.ClientConstants;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.scheduler.ElasticDataRestorePollingTask;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.ArchiveSettings;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.settings.IndexDeleteSettings;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * All instances share state through the static singleton and the two restore-polling fields, so
 * callers are expected to go through getInstance.
 */
public class ElasticSettingsDao extends AbstractDao {

    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static ElasticSettingsDao instance;
    /**
     * Set by scheduleElasticDataRestoreTask and used by stopPolling. Both restore fields stay null
     * until a schedule has been made, so stopPolling must come after it.
     */
    private ScheduledFuture<?> elasticDataRestoreFuture;
    private ScheduledExecutorService elasticDataRestoreScheduler;

    /**
     * Picks out names starting with "request-data-", a 13-character prefix. getSnapshots relies on
     * that length when it calls substring(13), and getIndicesToProcess uses the same filter.
     */
    Predicate<String> requestDataIndexFilter = new Predicate<String>(){

        @Override
        public boolean test(String index) {
            String prefix = "request-data-";
            return index.startsWith(prefix);
        }

    };

    public static ElasticSettingsDao getInstance() {
        if (instance == null) {
            instance = new ElasticSettingsDao();
        }

        return instance;
    }

    /**
     * previousIndex becomes the first path segment of both requests. The replica change is sent
     * through call before the forcemerge is sent through callAsynch.
     */
    public void forceMergeIndex(String previousIndex) {
        // Set the replica of the older index to 0
        String replicaSetting = "{ \"number_of_replicas\": 0 }";

        // First change the index settings to 0 replica.
        call(previousIndex, "_settings", replicaSetting, "PUT");

        // Now trigger a forcemerge on the index
        callAsynch(Arrays.asList(previousIndex, "_forcemerge?max_num_segments=1"), "", null);
    }

    public Response createRepository(String pathToRepository, String repoName) {
        // The odd-run check only runs when the path contains a backslash. C:\data has a run of one
        // and is rejected; C:\\data has a run of two and passes to the query builder.
        if (pathToRepository.contains("\\") && containsOddBackSlashes(pathToRepository)) {
            throw new IllegalArgumentException(Messages.getString("ElasticSettingsDao.illegal_path_format"));
        }
        String body = QueryBuilder.getCreateRepositoryQuery(pathToRepository);
        return call("_snapshot", repoName, body, "PUT");
    }

    /**
     * Walks the string one run of consecutive backslashes at a time and stops at the first run of
     * odd length. For a\\\b the run is 3, so it returns true; for a\\b the run is 2, so it returns
     * false. A null path counts as odd.
     */
    private boolean containsOddBackSlashes(String path) {
        if (path == null) {
            return true;
        }
        int len = path.length();
        int pos = 0;
        while (pos < len) {
            int runLength = 0;
            if (path.charAt(pos) == '\\') {
                for (; pos < len && path.charAt(pos) == '\\'; pos++) {
                    runLength++;
                }
            } else {
                pos++;
            }
            // For any other character, runLength stays 0, so this check can only trip right after
            // a backslash run.
            if (runLength % 2 != 0) {
                return true;
            }
        }
        return false;
    }

    public void takeSnapShot(String repoName, String snapshotName, String minTime, String maxTime) {
        // Resolves the index list for the time range through the inherited getIndex, then hands
        // off to the overload that takes an explicit index string.
        String indices = getIndex(minTime, maxTime);
        takeSnapShot(repoName, snapshotName, indices);
    }

    public void takeSnapShot(String repoName, String snapshotName, String indices) {
        String body = QueryBuilder.getTakeSnapshotQuery(indices);
        // The index string goes both into the snapshot body and into the third argument of
        // callAsynch.
        callAsynch(Arrays.asList("_snapshot", repoName, snapshotName), body, indices);
    }

    public Map<String, Object> getAllSnapshots() {
        return JSONConverter.INSTANCE.getOneNode(getRequest("_snapshot", "_all", ""), HashMap.class);
    }

    public List<ElasticDataSnapshot> getSnapshots(String repo) { 
        // Takes only the "snapshots" array of the _snapshot/<repo>/_all response and maps each
        // element to an ElasticDataSnapshot.
        JsonNode response = JSONConverter.INSTANCE.getJsonNode(_getRequest("_snapshot", repo, "_all"), Arrays.asList("snapshots"));
        List<ElasticDataSnapshot> snapshots = JSONConverter.INSTANCE.getAllNodes(response, null, ElasticDataSnapshot.class);
        for (ElasticDataSnapshot snapshot : snapshots) {
            List<String> snapshotIndices = snapshot.getIndices();
            // All names share the same prefix, so the lexical sort orders them by suffix. The
            // first and last entries then set the archive start and end.
            List<String> requestDataIndices = snapshotIndices.stream().filter(requestDataIndexFilter).sorted().collect(Collectors.toList());
            if (requestDataIndices != null && !requestDataIndices.isEmpty()) {
                // substring(13) removes the "request-data-" prefix and keeps the suffix. Snapshots
                // with no request-data index keep their archive dates unset.
                snapshot.setArchiveStartDate(requestDataIndices.get(0).substring(13)); // date part of first index
                snapshot.setArchiveEndDate(requestDataIndices.get(requestDataIndices.size() - 1).substring(13)); // date part of last index
            }
        }

        // sort snapshots on end time, newest first
        snapshots.sort(new Comparator<ElasticDataSnapshot>() {
            @Override
            public int compare(ElasticDataSnapshot s1, ElasticDataSnapshot s2) {
                // Only the sign of the long difference is used, with no cast to int, so large gaps
                // cannot overflow into the wrong order. A larger end time sorts first.
                long diff = s1.getEndTimeInMillis() - s2.getEndTimeInMillis();
                if (diff > 0) {
                    return -1;
                } else if (diff < 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return snapshots;
    }

    public Response restoreSnapshot(String repoName, String snapshotName, String indicesString) {
        // Any active recovery, even one started elsewhere, makes this return an error without
        // touching the indices.
        if (!isRestoreAlreadyRunning()) {
            String body =  QueryBuilder.getRestoreQuery(indicesString);
            Response response = Response.status(Status.INTERNAL_SERVER_ERROR).build();
            try {
                // Elasticsearch will not restore over an open index, so the targets are closed
                // first. ignore_unavailable lets names that do not exist yet go through.
                call(Arrays.asList(indicesString, "_close?ignore_unavailable=true"), "", "POST");
                response = call(Arrays.asList("_snapshot", repoName, snapshotName, "_restore"), body, "POST");

                if (response.getStatus() == ClientConstants.STATUS_OK) {
                    response = Response.status(Status.OK).entity(
                            JSONConverter.INSTANCE.getNode("message", Messages.getString("ElasticSettingsDao.restore_successful"))).build();
                    // Polling starts only after Elasticsearch has accepted the restore request.
                    // Completion is tracked by the scheduled task, not here.
                    scheduleElasticDataRestoreTask(repoName, snapshotName);
                } else {
                    response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(
                            JSONConverter.INSTANCE.getNode("error", Messages.getString("ElasticSettingsDao.restore_failed"))).build();
                }
            } finally {
                // Reopening sits in finally, so it runs after a failed status or a thrown
                // exception too. If an exception is thrown, it still propagates after the reopen.
                call(Arrays.asList(indicesString, "_open?ignore_unavailable=true"), "", "POST");
            }
            return response;
        } else {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(
                    JSONConverter.INSTANCE.getNode("error", Messages.getString("ElasticSettingsDao.another_restore_running"))).build();
        }
    }

    private boolean isRestoreAlreadyRunning() {
        String response = pollESForRecoveryStatus();
        // The cat request is filtered to active recoveries only, so any output at all means a
        // restore is running.
        if (response.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public void scheduleElasticDataRestoreTask(String repoName, String snapshotName) {
        // Each call builds a new one-thread scheduler and overwrites both fields, so stopPolling
        // reaches only the most recent one. The daemon thread does not keep the JVM alive.
        elasticDataRestoreScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Elasticsearch Data Restore Task");
                thread.setDaemon(true);
                return thread;
            }
        });
        // The first poll runs 10 seconds after scheduling, then every 60 seconds until stopPolling
        // cancels it.
        elasticDataRestoreFuture = elasticDataRestoreScheduler.scheduleAtFixedRate(new ElasticDataRestorePollingTask(repoName, snapshotName),
                10, 60, TimeUnit.SECONDS);
    }

    public void stopPolling() {
        // cancel(true) interrupts a poll that is running, then shutdownNow stops the executor's
        // thread.
        this.elasticDataRestoreFuture.cancel(true);
        this.elasticDataRestoreScheduler.shutdownNow();
    }

    public Boolean deleteRepo(String repoName) throws PMTGenericException {
        // The three arguments form the path segments for deleteDocument. deleteIndex passes nulls
        // for the second and third, so only the index name is used.
        return deleteDocument("_snapshot", repoName, "");
    }

    public Boolean deleteIndex(String indexName) throws PMTGenericException {
        return deleteDocument(indexName, null, null);
    }

    public Boolean deleteSnapshot(String repoName, String snapshotName) throws PMTGenericException {
        return deleteDocument("_snapshot", repoName, snapshotName);
    }

    // Updates index deletion settings and reschedules the auto-delete task
    public Response setIndexDeleteSettings(Boolean enabled, int interval, int daysToRetainData) throws PMTGenericException {
        // Keep the lastRun stored in Global Config
        long lastRun  = GlobalConfig.INSTANCE.getIndexDeleteSettings().getLastRun();
        // GlobalConfig is updated before the store write. If the write fails, the exception is
        // thrown but the in-memory settings already hold the new values.
        GlobalConfig.INSTANCE.setIndexDeleteSettings(new IndexDeleteSettings(enabled, lastRun, daysToRetainData, interval));
        String deletionSettingsJson = QueryBuilder.getIndexDeleteSettingsQuery(enabled, interval, daysToRetainData, lastRun);
        // A partial _update of the stored index_delete_settings document, carrying over the
        // lastRun kept from GlobalConfig.
        Response response = call(Arrays.asList("misc_data", "configuration", "index_delete_settings", "_update"), deletionSettingsJson, "POST");
        if (response.getStatus() == ClientConstants.STATUS_OK) {
            // Interval can change, so cancel existing schedule if any, then update the scheduler
            PerformanceManagementServer.autoDeleteScheduler.cancel(true);
            // Runs only after the old schedule was cancelled, so the new interval takes effect
            // without a second task running.
            PerformanceManagementServer.scheduleAutoDeleteTask();
            return response;
        }
        else
            throw new PMTGenericException(Messages.getString("ElasticSettingsDao.index_delete_setting_update_failed"));
    }

    // Stores the given index deletion settings as they are, including lastRun
    public void setIndexDeleteSettings(IndexDeleteSettings indexDeleteSettings) {
        GlobalConfig.INSTANCE.setIndexDeleteSettings(indexDeleteSettings);
        String deletionSettingsJson = QueryBuilder.getIndexDeleteSettingsQuery(indexDeleteSettings.isEnabled(), indexDeleteSettings.getInterval(), 
                indexDeleteSettings.getDaysToRetainData(), indexDeleteSettings.getLastRun());
        // The response is not checked here, and no task is rescheduled.
        call(Arrays.asList("misc_data", "configuration", "index_delete_settings", "_update"), deletionSettingsJson, "POST");
    }

    // Updates archive settings and reschedules the archive task
    public Response setArchiveSettings(Boolean enabled, int archiveInterval, int daysToRetainData, String repoName) throws PMTGenericException {
        // Keep the lastRun stored in Global Config
        long lastRun  = GlobalConfig.INSTANCE.getElasticArchiveSettings().getLastRun();
        // Same order as the index-delete setter: memory first, then the store, then cancel and
        // reschedule only on an OK status.
        GlobalConfig.INSTANCE.setElasticArchiveSettings(new ArchiveSettings(enabled, lastRun, daysToRetainData, archiveInterval, repoName));            
        String archiveSettingsJson = QueryBuilder.getArchiveSettingsQuery(enabled, archiveInterval, daysToRetainData, repoName, lastRun);
        Response response = call(Arrays.asList("misc_data", "configuration", "archive_settings", "_update"), archiveSettingsJson, "POST");
        if (response.getStatus() == ClientConstants.STATUS_OK) {
            // Interval can change, so cancel the archive task's schedule, then schedule it again
            PerformanceManagementServer.elasticScheduler.cancel(true);
            PerformanceManagementServer.scheduleElasticIndexTask();
            return response;
         }
        else
            throw new PMTGenericException(Messages.getString("ElasticSettingsDao.archive_setting_update_failed"));
    }

    // Stores the given archive settings as they are, including lastRun
    public void setArchiveSettings(ArchiveSettings settings) throws PMTGenericException {
        GlobalConfig.INSTANCE.setElasticArchiveSettings(settings);
        String archiveSettingsJson = QueryBuilder.getArchiveSettingsQuery(settings.isEnabled(), settings.getInterval(), 
                settings.getDaysToRetainData(), settings.getRepoName(), settings.getLastRun());
        // As with the other settings overload, the store response is ignored and the schedule is
        // left alone.
        call(Arrays.asList("misc_data", "configuration", "archive_settings", "_update"), archiveSettingsJson, "POST");
     }

    // If daysToRetainData = N, returns all request-data indices except the newest N + 1, comma separated
    public String getIndicesToProcess(int daysToRetainData) {
        // Index names come from the keys of the _aliases response, which has one top-level key per
        // index.
        Map<String, Object> allIndices = JSONConverter.INSTANCE.getOneNode(getRequest("_aliases"), HashMap.class);
        if (allIndices != null) {
            Set<String> indices = allIndices.keySet();
            List<String> requestDataIndices = indices.stream().filter(requestDataIndexFilter).sorted().collect(Collectors.toList());
            int totalNumberOfIndices = requestDataIndices.size();
            /* Note: requestDataIndices may not be continuous or some indices may be missing.
             * Older indices are chosen by the total # of request-data indices.
             */    
            if (totalNumberOfIndices < daysToRetainData + 1) {          
                // With N days to keep, having N+1 or fewer indices leaves nothing to process.
                // Exactly N+1 also yields an empty string through subList(0, 0).
                return "";
            } else {
                // With 10 indices and N = 3, this takes subList(0, 6): the six lexically first
                // names, joined with commas.
                return requestDataIndices.subList(0, totalNumberOfIndices - daysToRetainData - 1).stream().collect(Collectors.joining(","));
            }
         } else {
             return "";
         }
    }

    public JsonNode getAllRepos() {
        return getRequest("_snapshot");
    }

    public JsonNode getArchiveSettings() {
        // Reads the document that both setArchiveSettings overloads write to.
        return getRequest("misc_data", "configuration", "archive_settings");
    }
    
    public JsonNode getIndexDeleteSettings() {
        return getRequest("misc_data", "configuration", "index_delete_settings");
    }

    /**
     * Example Response which can be processed by the caller:
     *
     * curl "http://localhost:9200/_cat/recovery?h=i,bp&active_only=true"
     * t_20161027 15.0%
     *
     * curl "http://localhost:9200/_cat/recovery?h=i,per"
     * t_20161027 index 0s  snapshot repository[my_backup] snapshot[backup] files [79/91] 0s  0s   0 20482   0.0% 0.0% 20482 38437868 0 0.0% 38437868
     *
     * @return active recoveries, one per line; empty if none
     */
    public String pollESForRecoveryStatus() {
        // The second argument carries the query string. h=i,bp asks for the index name and bytes
        // percent, and active_only drops finished recoveries.
        return _call(Arrays.asList("_cat", "recovery"), "?h=i,bp&active_only=true", "GET");
}

    public List<ElasticSearchIndex> getAllIndices(int pageNumber, int pageSize, String sortField){
        List<ElasticSearchIndex> indicesList = new ArrayList<ElasticSearchIndex>();
        List<ElasticSearchIndex> allIndicesList = getRequestIndicesList();
        // pageNumber is zero-based. With 25 indices and pageSize 10: page 0 gives items 0 to 9,
        // page 2 gives the last 5, and page 3 skips 30 and returns an empty list.
        int skipRecords = pageNumber * pageSize;

        // "date" reverses the lexical order of index names. Any other value keeps the store-size
        // order from getRequestIndicesList.
        if("date".equals(sortField)){
            allIndicesList = allIndicesList.stream()
                    .sorted((idx1, idx2) -> idx2.getIndex().compareTo(idx1.getIndex()))
                    .collect(Collectors.toList());
        }

        // only when the skip does not exceed the number of items
        if(allIndicesList.size() >= skipRecords){
            //check last page request and take items as per page size
            if(allIndicesList.size() > (((pageNumber + 1) * pageSize))){
                // The end bound equals skipRecords + pageSize, which means a full page.
                indicesList = allIndicesList.subList(skipRecords, pageNumber*pageSize+pageSize);
            } else {
                int remainingSize = (allIndicesList.size() - skipRecords);
                // Shrinks the page to what remains. When skipRecords equals the size, this
                // produces an empty subList.
                pageSize = remainingSize < pageSize ? remainingSize : pageSize;
                indicesList = allIndicesList.subList(skipRecords, skipRecords + pageSize);
            }
        }
        return indicesList;
    }

    /**
     * Collects list of indices, that are having request data and are not empty. Meta data indices are not
     * considered through this method
     * @return List<ElasticSearchIndex> containing above specified indices
     */
    private List<ElasticSearchIndex> getRequestIndicesList(){
        // h=index,ss,dc selects the name, store size and document count, s=store.size sorts by
        // store size, and format=json lets the response be read straight into ElasticSearchIndex
        // objects.
        String indicesResponse = _call(Arrays.asList("_cat", "indices"), "?h=index,ss,dc&s=store.size&format=json", "GET");

        List<ElasticSearchIndex> indexes = new ArrayList<ElasticSearchIndex>();
        if (indicesResponse != null) {
            try {
                // A parse failure is logged and leaves the list empty.
                indexes = JSONConverter.INSTANCE.getMapper().readValue(indicesResponse, new TypeReference<List<ElasticSearchIndex>>() {
                });
            } catch (IOException e) {
                LOG.error("Exception occurred while reading the index list", e);
            }
        }

        // Keeps request-data indices that hold at least one document. A parse failure or a null
        // response gives an empty result.
        return indexes.stream()
                .filter(i -> i.getIndex().startsWith("request-data-") && i.getDc() != 0)
                .collect(Collectors.toList());
        }

}
