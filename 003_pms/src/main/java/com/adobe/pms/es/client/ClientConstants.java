/*
 * Holds the string and number constants used to build Elasticsearch requests: hyphenated lowercase
 * names, HTTP verbs, URL fragments, query parameters, index and type names, settings document
 * paths, and relative paths of JSON schema and data files. It extends CommonConstants, so members
 * of both are reachable through this one class name. The only values fixed at run time are the
 * paths built with File.separator, which follow the host's separator.
 */
package com.adobe.pms.es.client;

import com.adobe.pms.CommonConstants;

import java.io.File;

public class ClientConstants extends CommonConstants {
    /**
     * These hyphenated names are compile-time constants, so Java inlines their values into every
     * class that uses them; after a value changes, those classes must be recompiled.
     */
    public static final String TOPOLOGY_SITES_INFO = "topology-sites-info";
    public static final String ALERTS_FOR_CLUSTER = "alerts-for-cluster";
    public static final String TOPOLOGY_EXTERNAL_SERVICES_STATS = "topology-external-services-stats";
    public static final String TOPOLOGY_STANDALONE_INSTANCES = "topology-standalone-instances";
    public static final String INSTANCE_LEVEL_ART_THROUGHPUT = "instance-level-ART-throughput";
    public static final String TEMPLATE_ANALYTICS = "template-analytics";
    public static final String TEMPLATE_EXECUTION_DETAIL = "template-execution-detail";
    public static final String ACTIVE_NODES_IN_CLUSTER = "active-nodes-in-cluster";
    /**
     * The string values say "instances" while the constant names say "nodes". The values are what
     * get sent.
     */
    public static final String ALL_CLUSTER_NODES = "all-instances-in-cluster";
    public static final String ALL_GROUP_NODES = "all-instances-in-group";
    public static final String CONNECTOR_HOME_PAGE_BUSY_CONNECTIONS = "connector-home-page-busy-connections";
    public static final String CONNECTOR_HOME_PAGE_LOAD = "connector-home-page-load";
    public static final String CONNECTOR_PAGE_TIME_SERIES = "connector-page-time-series";
    public static final String SITE_DETAIL_PAGE_BUSY_CONNECTIONS = "site-detail-page-busy-connections";
    public static final String SITE_DETAIL_PAGE_LOAD = "site-detail-page-load";
    public static final String UNREAD_ALERTS_FOR_CLUSTER = "unread-alerts-for-cluster";
    public static final String TOPOLOGY_DB_STATS = "topology-db-stats";

    public static final String INSTANCE_JVM_DATA_TIMESERIES = "instance-jvm-data-timeseries";
    public static final String INSTANCE_JVM_THREADPOOLS = "instance-jvm-threadpools";
    public static final String INSTANCE_MEMORY_STATIC_DATA = "instance-memory-static-data";
    public static final String INSTANCE_CF_METRICS_TIMESERIES = "instance-cf-metrics-timeseries";
    public static final String INSTANCE_SYSTEM_DATA_TIMESERIES = "instance-system-data-timeseries";
    public static final String INSTANCE_REQUEST_DATA = "instance-request-data";
    public static final String INSTANCE_CACHING_DATA = "instance-caching-data";
    public static final String INSTANCE_HEALTH_SCORE = "instance-health-score";
    public static final String APPLICATION_HEALTH_SCORE = "application-health-score";
    public static final String GENERIC_LIST = "generic-list";

    public static final String HOME_PAGE_TIME_SERIES = "home-page-time-series";
    /**
     * The spelling is not uniform: HOME_PAGE_TIME_SERIES uses "time-series" while the cluster and
     * group variants use "timeseries", so a value cannot be derived from its constant name.
     */
    public static final String CLUSTER_OVERVIEW_TIME_SERIES = "cluster-overview-timeseries";
    public static final String CLUSTER_TOP_SLOW_REQUESTS = "cluster-top-slow-requests";
    public static final String GROUP_OVERVIEW_TIME_SERIES = "group-overview-timeseries";
    public static final String GROUP_TOP_SLOW_REQUESTS = "group-top-slow-requests";

    public static final String DB_OVERVIEW = "db-overview-page";
    public static final String DB_DATASOURCE_DETAIL = "db-datasource-detail-page";

    /**
     * Elasticsearch update-by-query body: the term query matches each document whose read field is
     * false, and the painless script sets read to true on it. It fits the UPDATE_BY_QUERY path
     * suffix below.
     */
    public static final String ALL_ALERTS_UPDATE_QUERY = "{" + " \"script\": { \"inline\": \"ctx._source.read=true\", \"lang\": \"painless\" }, "
            + "\"query\" : { \"term\" : {\"read\" : false}} }";

    /**
     * Key for System.getProperty, which yields the JVM's working directory; the PATH_TO_ constants
     * start with a separator so they can follow that value directly.
     */
    public static final String USER_DIR = "user.dir";
    /**
     * Because it uses File.separator, this reads \config\es\templates on Windows and
     * /config/es/templates elsewhere. It has no trailing separator, while PATH_TO_ES ends with
     * one, so a file name can follow PATH_TO_ES directly but needs a separator after
     * PATH_TO_TEMPLATES.
     */
    public static final String PATH_TO_TEMPLATES = File.separator + "config" + File.separator + "es" + File.separator + "templates";
    public static final String PATH_TO_ES = File.separator + "config" + File.separator + "es" + File.separator;
    public static final String PUT_METHOD = "PUT";
    public static final String DELETE_METHOD = "DELETE";
    /**
     * URL pieces use this fixed slash; File.separator would put a backslash into a URL on Windows.
     */
    public static final String FORWARD_SLASH = "/";
    public static final String UPDATE = "_update";
    /**
     * conflicts=proceed makes Elasticsearch count version conflicts and carry on rather than
     * abort; the delete variant also sends refresh=true, so deleted documents drop out of searches
     * at once.
     */
    public static final String UPDATE_BY_QUERY = "_update_by_query?conflicts=proceed";
    public static final String DELETE_BY_QUERY = "_delete_by_query?conflicts=proceed&refresh=true";
    public static final String GET_METHOD = "GET";
    public static final String CONFIG_URL = "configuration/generic/config_id";

    public static final String PRETTY = "pretty";
    public static final String TRUE = "true";
    public static final String ENDPOINT_CONFIGURATION = "/configuration";

    public static final String ENDPOINT_ALERTS = "/alerts";
    public static final String ENDPOINT_MISC_DATA = "/misc_data";
    public static final String ENDPOINT_DB = "/db";

    public static final String POST_METHOD = "POST";
    public static final String TEMPLATES = File.separator + "templates" + File.separator;
    /**
     * SEARCH_TEMPLATE ends in a slash so a further segment can follow; QUERY_SEARCH_TEMPLATE has
     * none, so it can end a path or take a query string.
     */
    public static final String SEARCH_TEMPLATE = "_search/template/";
    public static final String QUERY_SEARCH_TEMPLATE = "_search/template";
    /**
     * The leading character decides placement: ? starts a query string, e.g.
     * _search/template?ignore_unavailable=true, and & follows an existing parameter. Either way
     * Elasticsearch skips missing or closed indices instead of failing.
     */
    public static final String IGNORE_UNAVAILABLE = "?ignore_unavailable=true";
    public static final String AND_IGNORE_UNAVAILABLE = "&ignore_unavailable=true";
    public static final String SQL = "sql";
    public static final String TIME_TAKEN = "time_taken";
    public static final String TEMPLATE_PATH = "template_path";
    public static final String QUERY_NAME = "query_name";
    public static final String IS_CACHED = "is_cached";
    public static final String LINE_NUMBER = "line_no";
    public static final String TRANSACTION_URI = "uri";
    public static final String FUNCTION_NAME = "function";
    public static final String METHOD = "method";
    public static final String THREAD_NAME = "threadName";
    public static final String TIMEZONE_OFFSET = "timezone_offset";
    public static final String DATA_SOURCE_NAME = "data_source_name";
    public static final String CF_THREAD_NAME = "cfThreadName";
    public static final String HITCOUNT = "hitCount";
    public static final String FUNCTION_ONALERTSTART = "onAlertStart";
    public static final String FUNCTION_ONALERTEND = "onAlertEnd";
    public static final String REQUEST_TEMPLATE = "config/index_template_request.json";
    public static final String TEMPLATE_URL = "_template/request-template";
    public static final int STATUS_OK = 200;
    /**
     * Paths of the form index/type/id, e.g. index configuration, type generic_settings, id
     * default. The archive and index-delete settings sit in the misc_data index instead, and none
     * of these paths has a leading slash.
     */
    public static final String GENERIC_CONFIG_URL = "configuration/generic_settings/default";
    public static final String MONITOR_CONFIG_URL = "configuration/monitor_settings/default";
    public static final String ALERT_CONFIG_URL = "configuration/alert_settings/default";
    public static final String ARCHIVE_CONFIG_URL = "misc_data/configuration/archive_settings";
    public static final String INDEX_DELETE_CONFIG_URL = "misc_data/configuration/index_delete_settings";
    public static final String ES_CONFIG_SCHEMA = "config/elastic_config_schema.json";
    public static final String ES_ALERT_SCHEMA = "config/alert_schema.json";
    public static final String ES_MISC_SCHEMA = "config/misc_schema.json";
    public static final String THREAD_DUMP_SCHEMA = "config/thread_dump_schema.json";
    public static final String MONITOR_CONFIG_DATA = "config/monitor_config_data.json";
    public static final String ARCHIVE_CONFIG_DATA = "config/archive_config_data.json";
    public static final String INDEX_DELETE_CONFIG_DATA = "config/index_delete_config_data.json";
    public static final String GENERIC_CONFIG_DATA = "config/generic_config_data.json";
    public static final String ALERT_CONFIG_DATA = "config/alert_config_data.json";
    public static final String USERS_SCHEMA = "config/users_schema.json";

    /**
     * Index names carry no slash, while most type names start with one, so index + type
     * concatenates into a path: THREAD_DUMP_INDEX + THREAD_DUMP_TYPE gives thread_dumps/all_dumps.
     * USERS_TYPE has no slash and needs FORWARD_SLASH in between.
     */
    public static final String CONFIG_INDEX = "configuration";
    public static final String ALERT_DATA_INDEX = "alerts";
    public static final String THREAD_DUMP_INDEX = "thread_dumps";
    public static final String USERS_INDEX = "users";
    public static final String USERS_TYPE = "details";
    public static final String THREAD_DUMP_TYPE = "/all_dumps";
    public static final String THREAD_STACKTRACE_ROOT = "root";
    public static final String MISC_INDEX = "misc_data";
    public static final String MISC_CLUSTER_CONDIF_TYPE = "/cluster_config_data";
    public static final String INDEX_TYPE_REQUEST = "/request";
    /**
     * The same text with and without a leading slash; both end in a hyphen, so a suffix is
     * appended to form a full index name.
     */
    public static final String REQUEST_DATA_INDEX = "/request-data-";
    public static final String REQUEST_DATA_INDEX_PREFIX = "request-data-";
    public static final String INDEX_TYPE_NONREQUEST = "/non-request";
    public static final String ES_TYPE_PMT = "pmt";
    public static final String INDEX_TYPE_HEARTBEAT = "/instance-heartbeat";
    public static final String NAME = "name";
    public static final String TAG_STACK = "tag_stack";
    public static final String FILTER_PATH = "filter_path";
    public static final String ENDPOINT_SEARCH = "/_search";
}
