/*
 * Holds file-system paths derived from the pms.home system property, along with the property key
 * names used to look up server, keystore, multicast, alert-threshold and data store settings. The
 * path fields are computed once when the class is initialised, so pms.home must already be set by
 * then; otherwise string concatenation turns the missing value into the text "null" at the start
 * of each path. All fields are public static and none is final.
 */
package com.adobe.pms.config;

import java.io.File;

public final class Constants {
    
    /**
     * Stays null when pms.home is unset, unlike the derived paths below, which then start with
     * "null".
     */
    public static String PMS_HOME = System.getProperty("pms.home");
    
    /**
     * For example, with pms.home set to /srv/pms on a system whose separator is '/', this becomes
     * /srv/pms/wwwroot.
     */
    public static String WEBROOT  = System.getProperty("pms.home") + File.separator + "wwwroot";

    public static String PROPERTIES_FILE_PATH = System.getProperty("pms.home")
            + File.separator + "config" + File.separator + "application.properties";

    public static String SEED_FILE_PATH = System.getProperty("pms.home")
            + File.separator + "config" + File.separator + "seed.properties";
    
    public static String USERS_FILE_PATH = System.getProperty("pms.home")
            + File.separator + "config" + File.separator + "user.properties";
    
    /**
     * Key names, not values: the settings themselves are looked up under these keys elsewhere.
     */
    public static String PMS_HOST_NAME = "perfmontoolset.host";

    public static String PMS_HTTP_PORT = "perfmontoolset.httpPort";
    
    public static String PMS_SESSION_TIMEOUT = "perfmontoolset.sessiontimeout";
    
    public static String PMS_HTTPS_ENABLED = "perfmontoolset.httpsEnabled";
    
    public static String PMS_HTTPS_PORT = "perfmontoolset.httpsPort";
    
    public static String PMS_AJP_PORT= "perfmontoolset.ajpPort";
    
    public static String PMS_KEYSTORE_PATH = "keystore.path";
    
    public static String PMS_KEYSTORE_PASSWORD = "keystore.password";
    
    public static String PMS_KEYSTORE_TYPE = "keystore.type";
    
    /**
     * Keys for multicast enablement, group address, port and refresh interval.
     */
    public static String PMS_MULTICAST_ENABLE = "perfmontoolset.multicastenabled";
    
    public static String PMS_MULTICAST_HOST = "perfmontoolset.multicastgroupip";
    
    public static String PMS_MULTICAST_PORT = "perfmontoolset.multicastport";
    
    public static String PMS_REFRESH_INTERVAL= "perfmontoolset.refreshinterval";
    
    /**
     * Keys for the data store alert thresholds and for whether alerts go out by mail or to Slack.
     */
    public static String ES_CPU_UTILIZATION_PERCENT = "datastore.alertThreshold.cpu";
    
    public static String ES_MEMORY_UTILIZATION_PERCENT = "datastore.alertThreshold.memory";
    
    public static String ES_HEAP_UTILIZATION_PERCENT = "datastore.alertThreshold.heap";
    
    public static String ES_DISK_UTILIZATION_PERCENT = "datastore.alertThreshold.disk";
    
    public static String ES_SEND_EMAIL = "datastore.alertThreshold.mail";
    
    public static String ES_SEND_SLACK = "datastore.alertThreshold.slack";

    public static String ES_HOST_NAME = "datastore.host";

    public static String ES_HOST_PORT = "datastore.port";

    /**
     * Key names under which the default cluster and instance identifiers are looked up.
     */
    public static String DEFAULT_CLUSTER = "default.cluster";

    public static String DEFAULT_INSTANCE = "elasticsearch.instance";

}
