/*
 * Serves the admin-only /updatepmt hotfix workflow: it reads a remote update manifest, downloads
 * and checksum-verifies an update jar into the hf-updates folder, launches that jar or its
 * uninstaller as a separate java process, and stores update settings. checkUpdates decides what
 * may be downloaded or installed. Its result is cached in static fields for one minute per
 * manifest URL, and updateSettings clears that cache. download reports its progress through the
 * static percentComplete counter, which clients poll with getCompletionPercentage. checkPMTUpdates
 * owns one static scheduler for the update mail task and rebuilds it whenever the settings are
 * saved.
 */
package com.adobe.pms.service.updatepmt;

import com.adobe.pms.bean.ProxyInfo;
import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.UpdateInfo;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.mail.UpdateMailTask;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.utils.CommonUtil;
import com.adobe.pms.utils.UpdateUtil;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Apis for update functionality
 */
@Path("/updatepmt")
public class UpdateServiceImpl implements UpdateService {

    /**
     * Shared object returned by getInstance, created on its first call.
     */
    private static UpdateServiceImpl instance = null;

    /**
     * Progress of the current download in percent. It is 0 at start and rises while bytes arrive.
     * It is set to -1 when the target path is rejected or the checksum fails, and to 100 once the
     * file is verified. It is static, so every caller sees the same value.
     */
    private static AtomicInteger percentComplete = new AtomicInteger(0);

    /**
     * Manifest cache. The three volatile fields are written together by checkUpdates and read
     * without a lock. A hit needs a non-null list, the same resolved URL and an age below 60 000
     * ms.
     */
    private static final long MANIFEST_CACHE_TTL_MS = 60_000L;
    private static volatile List<UpdateInfo> cachedUpdates;
    private static volatile long cachedUpdatesAt;
    private static volatile String cachedUpdatesUrl;

    /**
     * At most one scheduler for the mail task. checkPMTUpdates shuts down the previous one before
     * creating a new one.
     */
    private static ScheduledExecutorService updateExecutorService;

    public static UpdateServiceImpl getInstance() {
        if (instance == null) {
            instance = new UpdateServiceImpl();
        }
        return instance;
    }

    /**
     * This method downloads the update to hf-updates location
     */
    @Override
    @RolesAllowed("ADMIN")
    public synchronized Response download(final UpdateInfo requestedUpdate) {
        // Progress is reset first so that a poller does not see the previous download's 100 or -1
        // while this download starts.
        percentComplete.set(0);
        if (requestedUpdate == null || CommonUtil.isStringEmpty(requestedUpdate.getId())) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The request supplies only an id. The download link, file name and expected checksum all
        // come from the manifest, which may be cached, so none of them is taken from the request
        // body.
        UpdateInfo updateInfo = UpdateUtil.findUpdateById(checkUpdates(), requestedUpdate.getId());
        if (updateInfo == null || CommonUtil.isStringEmpty(updateInfo.getDownloadLink())
                || !UpdateUtil.isSafeUpdateToken(updateInfo.getFileName())) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        UpdateConfig updateConfig = UpdateUtil.getUpdateSettings();
        // Proxy settings come from the same update config that locates the manifest.
        ProxyInfo proxy = UpdateUtil.getProxyInfoFromUpdateConfig(updateConfig);

        HttpResponse httpResponse = UpdateUtil.downloadContent(updateInfo.getDownloadLink().trim(), proxy);

        final String filePath;
        try {
            // resolveJarUnderUpdatesRoot throws IOException for a name it will not place under the
            // updates root; the request then ends with 400 and progress -1.
            filePath = UpdateUtil.resolveJarUnderUpdatesRoot(updateInfo.getFileName());
        } catch (IOException invalidUpdateTarget) {
            percentComplete.set(-1);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        FileOutputStream fileop = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // Creating the directory and file and opening the stream run inside doPrivileged, so
            // they use this code's own permissions when a security manager is active.
            fileop = AccessController.doPrivileged(new PrivilegedExceptionAction<FileOutputStream>() {

                @Override
                public FileOutputStream run() throws Exception {
                    File downloadedFile = new File(filePath);
                    File downloadDir = downloadedFile.getParentFile();
                    // mkdir creates only the last directory level and its result is not checked,
                    // so a failed creation shows up as an exception from createNewFile.
                    if (!downloadDir.exists()) {
                        downloadDir.mkdir();
                    }
                    //Create download file if not exists
                    if (!downloadedFile.exists()) {
                        downloadedFile.createNewFile();
                    }
                    return new FileOutputStream(downloadedFile);
                }

            });

            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                float downloadedBytes = 0;
                // Size is in whole kilobytes. For example, a 204 800-byte body gives 200, and once
                // 100 KB has been read the loop sets percentComplete to 50.
                float size = (int) (httpResponse.getEntity().getContentLength() / 1024);
                InputStream contentStream = entity.getContent();
                bis = new BufferedInputStream(contentStream);
                bos = new BufferedOutputStream(fileop);
                byte[] data = new byte[1024];
                int currRead = 0;
                int percent = 0;
                while ((currRead = bis.read(data)) != -1) {
                    bos.write(data, 0, currRead);
                    // Progress counts fractional kilobytes, so a final read of 512 bytes still
                    // adds 0.5.
                    downloadedBytes += currRead / 1024.0f;
                    percent = (int) ((downloadedBytes / size) * 100);
                    percentComplete.set(percent);
                }
                // On this success path the streams are closed here; on failure the catch block
                // closes them.
                bis.close();
                bos.close();
                fileop.close();
            }

            java.nio.file.Path path = Paths.get(filePath);
            if (!Files.exists(path)) {
                return Response.serverError().build();
            }

        } catch (Exception e) {
            // On any failure the partly written file is deleted, so a truncated jar is not left
            // behind, even when closing the streams fails as well.
            try {
                if (fileop != null) {
                    fileop.close();
                    if (bos != null) {
                        bos.close();
                    }
                }
            } catch (IOException e1) {
                // The buffered bytes cannot reach the closed file; it is deleted below all the same.
            }
            try {
                Files.deleteIfExists(Paths.get(filePath));
            } catch (IOException e1) {
                return Response.serverError().build();
            }
            return Response.serverError().build();
        }
        try {
            //validate the checksum
            String checksum = UpdateUtil.getChecksum(filePath);
            // The checksum must equal the manifest value exactly, since String.equals is
            // case-sensitive. A mismatch deletes the jar, sets progress to -1 and answers with the
            // non-standard status 420.
            if (!checksum.equals(updateInfo.getChecksum())) {
                Files.delete(Paths.get(filePath));
                percentComplete.set(-1);
                return Response.status(420).build(); //invalid checksum
            }
        } catch (Exception e) {
            return Response.serverError().build();
        }

        // UpdateUtil.writeToPropertiesFile runs only after a verified download. Progress reaches
        // 100 last, so a poller that sees 100 knows the jar is in place.
        UpdateUtil.writeToPropertiesFile();
        percentComplete.set(100);
        return Response.ok().build();
    }

    /**
     * This method installs hotfix package
     */
    @Override
    @RolesAllowed("ADMIN")
    public Response install(final UpdateInfo updateInfo) {
        final String pmtHome = UpdateUtil.getPMTHome();
        final String location = pmtHome + File.separator + "hf-updates";

        // The file name must pass the token check and must also appear in the current manifest.
        // This calls checkUpdates, which may fetch the manifest over the network when the cache
        // has expired.
        if (updateInfo == null
                || !UpdateUtil.isSafeUpdateToken(updateInfo.getFileName())
                || !isKnownUpdateFile(updateInfo.getFileName())) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        String jarPath;
        try {
            jarPath = UpdateUtil.resolveJarUnderUpdatesRoot(updateInfo.getFileName());
        } catch (IOException invalidUpdateTarget) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        String propertiesFilePath = location + File.separator + "hotfix.properties";

        String javaHome = UpdateUtil.getJavaHome();
        try {
            // The installer is started as a separate java process in silent mode with
            // hotfix.properties. The method returns right after start and does not wait for the
            // process to finish.
            new ProcessBuilder(javaHome, "-jar", jarPath, "-i", "silent", "-f", propertiesFilePath).start();
            return Response.ok("{\"Msg\":\"Interrupted by Hotfix\"}").build();

        } catch (IOException e) {
            return Response.serverError().build();
        }
    }

    /**
     * This method checks for latest updates from a given url
     */
    @Override
    @RolesAllowed("ADMIN")
    public List<UpdateInfo> checkUpdates() {
        // An empty configured URL falls back to the default URL. The cache is keyed by this
        // resolved URL, so a different URL misses even an unexpired entry.
        UpdateConfig updateConfig = UpdateUtil.getUpdateSettings();
        String url = updateConfig.getUrl();
        if (CommonUtil.isStringEmpty(url)) {
            url = updateConfig.getDefaultUrl();
        }
        // The volatile list is read once into a local, so the check and the return use the same
        // list even if another thread replaces it.
        List<UpdateInfo> cached = cachedUpdates;
        if (cached != null && url.equals(cachedUpdatesUrl)
                && (System.currentTimeMillis() - cachedUpdatesAt) < MANIFEST_CACHE_TTL_MS) {
            return cached;
        }
        ProxyInfo proxy = UpdateUtil.getProxyInfoFromUpdateConfig(updateConfig);
        HttpResponse httpResponse = UpdateUtil.downloadContent(url, proxy);
        List<UpdateInfo> availableUpdates = null;
        try {
            // On IOException availableUpdates stays null. It is still passed to
            // filterRelevantUpdates and that result is returned without caching, so the next call
            // fetches again.
            availableUpdates = UpdateUtil.convertXmlToUpdateInfo(httpResponse.getEntity().getContent());
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<UpdateInfo> relevantUpdates = UpdateUtil.filterRelevantUpdates(availableUpdates);
        if (availableUpdates != null) {
            // Only a parsed manifest is cached. It is wrapped as unmodifiable because the same
            // list is shared by every caller for up to a minute.
            List<UpdateInfo> snapshot = Collections.unmodifiableList(relevantUpdates);
            cachedUpdates = snapshot;
            cachedUpdatesAt = System.currentTimeMillis();
            cachedUpdatesUrl = url;
            return snapshot;
        }
        return relevantUpdates;
    }

    /**
     * Clearing all three fields forces the next checkUpdates to fetch the manifest with the saved
     * settings.
     */
    private static void invalidateManifestCache() {
        cachedUpdates = null;
        cachedUpdatesUrl = null;
        cachedUpdatesAt = 0;
    }

    /**
     * This method provides the current level installed of PMT
     */
    @Override
    @RolesAllowed("ADMIN")
    public UpdateInfo getUpdateLevel() {
        // Reads installed_updates.xml under hf-updates. A missing file, or one with no entries,
        // yields null.
        String installedUpdatesFile = UpdateUtil.getPMTHome() + File.separator
                + "hf-updates" + File.separator + "installed_updates.xml";
        File hfLocation = new File(installedUpdatesFile);
        UpdateInfo latestInstalled = null;
        try {
            if (hfLocation.exists()) {
                FileInputStream inputStream = new FileInputStream(hfLocation);
                List<UpdateInfo> updateInfos = UpdateUtil.convertXmlToUpdateInfo(inputStream);
                // The entry with the highest numeric build number wins, and on a tie the first one
                // listed is kept. For example, builds 12, 15, 15 select the first 15. Starting at
                // 0 means builds numbered 0 or below are never chosen, and a non-numeric build
                // number throws NumberFormatException out of the method.
                Integer latestBuildNo = 0;
                if (updateInfos != null && updateInfos.size() > 0) {

                    for (UpdateInfo update : updateInfos) {
                        Integer buildNo = Integer.valueOf(update.getBuildNo());
                        if (buildNo > latestBuildNo) {
                            latestInstalled = update;
                            latestBuildNo = buildNo;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return latestInstalled;
    }

    /**
     * This method uninstalls the given installed hotfix of PMT
     */
    @Override
    @RolesAllowed("ADMIN")
    public Response uninstall(String id) {
        String pmtHome = UpdateUtil.getPMTHome();
        String javaHome = UpdateUtil.getJavaHome();
        // The id must pass the token check and match an entry returned by getInstalledUpdates
        // before the uninstaller jar is resolved from it under the updates root.
        if (!UpdateUtil.isSafeUpdateToken(id) || !isInstalledUpdate(id)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        try {
            String uninstaller = UpdateUtil.resolveJarUnderUpdatesRoot(id, "uninstall", "uninstaller.jar");
            String propertiesFilePath = pmtHome + File.separator + "hf-updates"
                    + File.separator + "hotfix.properties";
            Process proc = new ProcessBuilder(javaHome, "-jar", uninstaller, "-i", "silent", "-f",
                    propertiesFilePath).start();
            try {
                // Unlike install, uninstall blocks until the uninstaller process exits and then
                // reports success.
                proc.waitFor();
                return Response.ok("{\"Msg\":\"Interrupted by Hotfix\"}").build();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers can see it; control then falls
                // through to the installed-level check below.
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            return Response.serverError().build();
        }
        // This point is reached only when the wait was interrupted. Success is then reported only
        // if the latest installed update is no longer this id.
        UpdateInfo updateLevel = getUpdateLevel();
        // The id comparison ignores case.
        if (updateLevel != null && updateLevel.getId() != null && id.equalsIgnoreCase(updateLevel.getId())) {
            return Response.serverError().build();
        }
        return Response.ok().build();
    }

    /**
     * This method updates the settings for automatic updates
     */
    @Override
    @RolesAllowed("ADMIN")
    public Response updateSettings(UpdateConfig updateConfig) {
        // A fresh GenericSettings holding only the update config is sent as a doc_as_upsert
        // partial update under the "default" key. encryptGenericSettingsPassword runs before
        // serialization, so the body carries its result.
        GenericSettings genericSettings = new GenericSettings();
        genericSettings.setUpdateConfig(updateConfig);
        CommonUtil.encryptGenericSettingsPassword(genericSettings, "default");
        Map<String, Object> doc = new HashMap<>();
        doc.put("doc", genericSettings);
        doc.put("doc_as_upsert", true);

        String body = JSONConverter.INSTANCE.toJsonString(doc);

        Response response = ServiceFactory.getConfigService().setGenericConfigurationData(body, "default");

        // The cache is cleared after saving because the manifest URL may have changed. The mail
        // schedule is then rebuilt from the new settings, and the config service's response is
        // returned.
        invalidateManifestCache();
        checkPMTUpdates();
        return response;
    }

    /**
     * This method fetches the settings for automatic updates
     */
    @Override
    @RolesAllowed("ADMIN")
    public UpdateConfig getUpdateSettings() {
        return ServiceFactory.getConfigService().getGenericConfigurationData("default").getUpdateConfig();
    }

    /**
     * This method fetches the download path for hotfixes
     */
    @Override
    @RolesAllowed("ADMIN")
    public String getDownloadPath() {
        // The returned path ends with a separator. getInstalledUpdates adds another one before
        // updates.xml, and File accepts the doubled separator.
        return UpdateUtil.getPMTHome() + File.separator + "hf-updates" + File.separator;
    }

    /**
     * This method returns the list of updates installed
     */
    @Override
    @RolesAllowed("ADMIN")
    public List<UpdateInfo> getInstalledUpdates() {
        List<UpdateInfo> updates = new ArrayList<>();
        String updateFileLoc = this.getDownloadPath() + File.separator + "updates.xml";
        File updatesFile = new File(updateFileLoc);
        // A missing or empty updates.xml gives an empty list, and so does a FileNotFoundException.
        // The parser's result may be null, which isInstalledUpdate checks for.
        if (updatesFile.exists() && updatesFile.length() != 0) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(updateFileLoc);
                updates = UpdateUtil.convertXmlToUpdateInfo(inputStream);
            } catch (FileNotFoundException e) {
            }
        }
        return updates;
    }

    @Override
    @RolesAllowed("ADMIN")
    public int getCompletionPercentage() {
        // Clients poll this while a download runs; see percentComplete for the possible values.
        return percentComplete.get();
    }

    @Override
    @RolesAllowed("ADMIN")
    public boolean fileExists(String path) {
        try {
            // Only the last segment of the given path is used, so any directory part is ignored
            // and the lookup is always made under the updates root.
            String fileName = new File(path).getName();
            if (!UpdateUtil.isSafeUpdateToken(fileName)) {
                return false;
            }
            return new File(UpdateUtil.resolveJarUnderUpdatesRoot(fileName)).exists();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    @RolesAllowed("ADMIN")
    public String ping() {
        return "pong-updated";
    }

    private boolean isKnownUpdateFile(final String fileName) {
        List<UpdateInfo> updates = checkUpdates();
        if (updates == null) {
            return false;
        }
        for (UpdateInfo update : updates) {
            // Null entries are skipped, and names must match exactly, including case.
            if (update != null && fileName.equals(update.getFileName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isInstalledUpdate(final String id) {
        List<UpdateInfo> updates = getInstalledUpdates();
        if (updates == null) {
            return false;
        }
        for (UpdateInfo update : updates) {
            // Ids are compared exactly here, while uninstall's later check ignores case.
            if (update != null && id.equals(update.getId())) {
                return true;
            }
        }
        return false;
    }

    public void checkPMTUpdates() {
        UpdateConfig updateConfig = UpdateUtil.getUpdateSettings();
        boolean sendMail = false;

        // Mail scheduling needs periodic checks turned on and both a sender and a recipient set;
        // otherwise any existing scheduler is shut down.
        if (updateConfig != null && Boolean.valueOf(updateConfig.getCheckPeriodically())
                && !CommonUtil.isStringEmpty(updateConfig.getFromEmail())
                && !CommonUtil.isStringEmpty(updateConfig.getToEmail())) {
            sendMail = true;
        }

        if (sendMail) {
            if (updateExecutorService != null) {
                // shutdown lets a task that is already running finish but stops further runs. A
                // new single-thread scheduler then replaces the old one.
                updateExecutorService.shutdown();
            }

            UpdateMailTask updateMailTask = new UpdateMailTask();
            updateExecutorService = Executors.newScheduledThreadPool(1);
            // The first run starts immediately and then repeats every getInterval() days. An
            // interval of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
            updateExecutorService.scheduleAtFixedRate(updateMailTask, 0, updateConfig.getInterval(), TimeUnit.DAYS);
        } else if (updateExecutorService != null) {
            updateExecutorService.shutdown();
        }
    }
}
