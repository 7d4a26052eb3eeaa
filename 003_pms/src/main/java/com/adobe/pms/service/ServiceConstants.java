/*
 * Collects the string and numeric constants shared by the service layer: REST path segments,
 * query-parameter and JSON field names, role names, Elasticsearch index and type names, and
 * response filter paths. Because the class extends CommonConstants, code that statically imports
 * it, as SettingsService does, sees both sets of names. Several constants here hold the same
 * literal, and values are matched by their text. Changing one name's value does not move its twin,
 * and a literal written out elsewhere, such as "configuration" or "default" in
 * ColdFusionConfiguration, has to be kept in step by hand.
 */
package com.adobe.pms.service;

import com.adobe.pms.CommonConstants;

public class ServiceConstants extends CommonConstants {

	/**
	 * Begins with a slash like the ENDPOINT_ values, so joining it to one of them, for example
	 * PMS_CONTEXT_PATH + ENDPOINT_ALERTS, gives "/pms/alerts" with no extra separator.
	 */
	public static final String PMS_CONTEXT_PATH = "/pms";
	public static final String ADMIN_ROLE = "ADMIN";
	public static final String DEVELOPER_ROLE = "DEVELOPER";
	public static final String DUMMY_PASSWORD = "********";

	public static final String SITE = "site";
	public static final String APP = "app";
	public static final String APP_NAME = "app_name";

	public static final String VERSION_INFO = "about";
	/**
	 * Holds the same text as SETTINGS_ALERTS_RESOURCE, and ES_INDEX_ALERTS and ALERTS hold it
	 * without the slash.
	 */
	public static final String ENDPOINT_ALERTS = "/alerts";
	public static final String ENDPOINT_DB = "/db";
	public static final String ENDPOINT_HOME = "/home";
	public static final String ENDPOINT_OVERVIEW = "/overview";
	public static final String ENDPOINT_DETAIL = "/detail";
	public static final String ENDPOINT_ARCHIVE = "/archive";
	public static final String ENDPOINT_CREATE_REPO = "/create-repo";
	public static final String ENDPOINT_ARCHIVE_SETTINGS = "/archive-settings";
	public static final String ENDPOINT_GET_ARCHIVE_SETTINGS = "/get-archive-settings";
	public static final String ENDPOINT_DELETE_REPO = "/delete-repo";
    public static final String ENDPOINT_DELETE_SNAPSHOT = "/delete-snapshot";
    public static final String ENDPOINT_DELETE_INDEX = "/delete-index";
	public static final String ENDPOINT_SNAPSHOTS = "/snapshots";
	public static final String ENDPOINT_REPOS = "/repos";
	public static final String ENDPOINT_INDICES = "/indices";
	public static final String ENDPOINT_RESTORE = "/restore";

	public static final String ENDPOINT_LOGIN_TYPE = "/logintype";
	public static final String ENDPOINT_REMOVE = "/remove";
	public static final String ENDPOINT_URL = "/url";
	public static final String ENDPOINT_CODE_PROFILER = "/code-profiler";
	public static final String ENDPOINT_START = "/start";
	public static final String ENDPOINT_CHECK = "/check";
	public static final String ENDPOINT_METADATA = "/metadata";
	public static final String ENDPOINT_RESULTS = "/results";
	public static final String ENDPOINT_STOP = "/stop";
	public static final String ENDPOINT_HISTORY = "/history";
	public static final String ENDPOINT_DELETE_RECORD = "/delete-record";
	public static final String ENDPOINT_CLEAR = "/clear";
	public static final String ENDPOINT_EXPORT_RESULT = "/export-result";
	public static final String ENDPOINT_LIST = "/list";
	public static final String ENDPOINT_EXECUTION = "/execution";
	public static final String ENDPOINT_UPDATE = "/update";

	public static final String ENDPOINT_NODES = "/nodes";
	public static final String ENDPOINT_APPLICATIONS = "/applications";
	public static final String ENDPOINT_CLUSTER = "/cluster";
	/**
	 * Shares its value with ENDPOINT_DELETE_ALL, so a path built from either gives the same
	 * segment.
	 */
	public static final String ENDPOINT_ALL = "/all";
	public static final String ENDPOINT_DATASOURCE = "/datasource";
	public static final String ENDPOINT_QUERY = "/query";
	public static final String ENDPOINT_EXT = "/ext";
	public static final String ENDPOINT_SERVICE = "/service";
	public static final String ENDPOINT_APP = "/app";
	public static final String ENDPOINT_REST = "/rest";
	public static final String ENDPOINT_SOAP = "/soap";
	public static final String ENDPOINT_RPC = "/rpc";
	public static final String ENDPOINT_RESTAPP = "/restapp";
	public static final String ENDPOINT_SITES = "/sites";
	public static final String ENDPOINT_CONNECTOR = "/connector";
	public static final String ENDPOINT_SITE = "/site";
	public static final String ENDPOINT_INSTANCE = "/instance";
	public static final String ENDPOINT_CLUSTER_INSTANCE = "/cluster-instance";
	public static final String ENDPOINT_GROUP_INSTANCE = "/group-instance";
	public static final String ENDPOINT_TEMPLATE = "/template";
	public static final String ENDPOINT_JVM = "/jvm";
	public static final String ENDPOINT_CF = "/cf";
	public static final String ENDPOINT_SYSTEM = "/system";
	public static final String ENDPOINT_SYSTEM_INFO = "/system-info";
	public static final String ENDPOINT_REQUEST = "/request";
	public static final String ENDPOINT_THREAD_DUMP = "/thread-dump";
	public static final String ENDPOINT_GC = "/gc";
	public static final String ENDPOINT_HEAP_DUMP = "/heap-dump";
	public static final String ENDPOINT_THREAD_DUMP_RESULTS = "/thread-dump-results";
	public static final String ENDPOINT_THREAD_DUMP_EXPORT = "/thread-dump-export";
	public static final String ENDPOINT_THREAD_DUMP_HISTORY = "/thread-dump-history";
	public static final String ENDPOINT_HEAP_DUMP_HISTORY = "/heap-dump-history";
	public static final String ENDPOINT_HEALTH = "/health";
	public static final String ENDPOINT_CACHING = "/caching";
	public static final String ENDPOINT_SETTINGS = "/settings";
	public static final String ENDPOINT_USER = "/user";
	/**
	 * SettingsService maps both a GET and a POST to this path, and the HTTP method decides which
	 * one runs.
	 */
	public static final String SETTINGS_GENERAL_RESOURCE = "/general";

	/**
	 * Holds the same text as DOCUMENT_MONITORING_CONFIGURATION and ES_TYPE_MONITORSETTINGS, plus a
	 * leading slash.
	 */
	public static final String SETTINGS_CONFIGURATION_RESOURCE = "/monitor_settings";
	/**
	 * A prefix of the six discovery paths that follow. SettingsService binds both a PUT and a GET
	 * to this bare path.
	 */
	public static final String DISCOVERY_ENABLE = "/discovery";
	public static final String DISCOVERY = "/discovery/nodes";
	public static final String SETUP_MONITORING = "/discovery/monitor";
	public static final String SETUP_MONITORING_MULTI = "/discovery/multimonitor";
	/**
	 * Extends SETUP_MONITORING_MULTI by one segment. The status GET and the multi-node POST differ
	 * in both that segment and the HTTP method.
	 */
	public static final String MONITORING_STATUS = "/discovery/multimonitor/status";
	public static final String SETUP_MONITORING_SINGLE = "/discovery/singlemonitor";
	public static final String ADD_NODE_MANUAL = "/discovery/addnode";
	public static final String SETTINGS_ELASTIC = "/elastic_settings";
	public static final String SETTINGS_MAIL_RESOURCE = "/mail";
	public static final String SETTINGS_ALERTS_RESOURCE = "/alerts";
	public static final String SETTINGS_RESET_PMT = "/reset-pmt";
	/**
	 * Nested under SETTINGS_ALERTS_RESOURCE. A GET and a PUT in SettingsService share it.
	 */
	public static final String SETTINGS_ALERTS_ES_HEALTH = "/alerts/eshealth";
	public static final String USER_LOGIN_RESOURCE = "/login";
	public static final String USER_LOGOUT_RESOURCE = "/logout";
	public static final String USER_STATUS_RESOURCE = "/status";
	public static final String USER_THEME_RESOURCE = "/theme";
	public static final String USER_CHANGEPASSWORD_RESOURCE = "/changepassword";
	/**
	 * This value and the next three match ENDPOINT_ADD, ENDPOINT_GET and ENDPOINT_DELETE, paired
	 * by name: add, modify is the only one without a twin, then delete and get.
	 */
	public static final String ADD_USER_RESOURCE = "/add";
	public static final String MODIFY_USER_RESOURCE = "/modify";
	public static final String DELETE_USER_RESOURCE = "/delete";
	public static final String GET_USERS_RESOURCE = "/get";
	public static final String HOME_PAGE_CONSTANT_INSTANCES = "instances";
	/**
	 * Same literal as ES_INDEX_CONFIGURATION. When filter is "restore", ColdFusionConfiguration
	 * passes this same text, written out, to deleteDocument.
	 */
	public static final String INDEX_SETTINGS = "configuration";
	public static final String DOCUMENT_MONITORING_CONFIGURATION = "monitor_settings";
	public static final String DOCUMENT_GENERIC_SETTINGS = "generic_settings";
	public static final String DOCUMENT_ALERT_SETTINGS = "alert_settings";

	/**
	 * Same as ES_ID_DEFAULT. In pingActiveCFNodes, id "default" takes the same branch as "global"
	 * but also replaces filter with "default". With id "default" and filter "restore", the global
	 * document is deleted first, and then every active node is updated with filter "default".
	 */
	public static final String ID_DEFAULT = "default";
	public static final String TEMPLATE_ID = "template_id";
	public static final String TIME_STAMP = "time_stamp";
	public static final String PATH_PARAM_CLUSTER_ID = "{cluster_id}";
	public static final String CLUSTER_ID = "cluster_id";
	public static final String GROUP_ID = "group_id";
	public static final String READ = "read";
	public static final String SITE_ID = "site_id";
	public static final String INSTANCE_ID = "instance_id";
	public static final String GLOBAL_FILTER = "global_filter";
	public static final String USERNAME = "username";
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String FORCE = "force";
	public static final String ALERT_ID = "alert_id";
	public static final String PATH_PARAM_INSTANCE_ID = "{instance_id}";
	public static final String PATH_PARAM_SITE_ID = "{site_id}";
	public static final String PATH_PARAM_DATA_SOURCE_NAME = "{data_source_name}";
	public static final String PATH_PARAM_APPLICATION_NAME = "{application_name}";

	public static final String DATA_SOURCE_NAME = "data_source_name";
	public static final String DATA_SOURCES_LIST = "data_sources_list";
	public static final String EXTERNAL_SERVICES_LIST = "external_services_list";
	/**
	 * Shares its value with APPS_LIST, so the two names are interchangeable wherever the text is
	 * compared.
	 */
	public static final String APPLICATIONS_LIST = "apps_list";
	public static final String NODES_LIST = "nodes_list";
	public static final String SITES_LIST = "sites_list";
	public static final String INSTANCES_LIST = "instances_list";
	public static final String REST_APPS_LIST = "rest_apps_list";
	public static final String EXTERNAL_SERVICE_NAME = "external_service_name";

	public static final String ENDPOINT_GROUPS = "/groups";
	public static final String ENDPOINT_GROUP = "/group";
	public static final String ENDPOINT_GET = "/get";
	public static final String ENDPOINT_ADD = "/add";
	public static final String ENDPOINT_DELETE = "/delete";
	/**
	 * Despite its name, the value is the same "/all" as ENDPOINT_ALL.
	 */
	public static final String ENDPOINT_DELETE_ALL = "/all";
	public static final String GROUP = "group";
	public static final String GROUPLIST = "/grouplist";
	/**
	 * Unlike ES_INDEX_MISC_DATA, this value keeps a leading slash, so the two strings do not
	 * compare equal. TYPE_GROUP is likewise slash-prefixed.
	 */
	public static final String INDEX_GROUP = "/misc_data";
	public static final String TYPE_GROUP = "/group_config_data";
	public static final String MIN_TIME = "min_time";
	public static final String SITE_VIEW = "site_view";
	public static final String MAX_TIME = "max_time";
	public static final String APPS_LIST = "apps_list";
	public static final String PAGE_SIZE = "page_size";
	public static final String PAGE_NUMBER = "page_number";
	public static final String TIME_INTERVAL = "time_interval";
	public static final String EXTERNAL_SERVICES = "external_services";
	public static final String LOAD_BALANCED = "load_balanced";
	/**
	 * Same text as TRUE.
	 */
	public static final String QUERY_PARAM_LOAD_BALANCED_VALUE = "true";
	public static final String TIME_RANGE = "time_range";
	/**
	 * In Elasticsearch date-math syntax this means thirty days before the current time.
	 */
	public static final String QUERY_PARAM_TIME_RANGE_VALUE = "now-30d";
	public static final String THRESHOLD_TIME = "threshold_time";
	public static final String CRITERIA = "criteria";
	public static final String TYPE = "type";
	public static final String ALERT_STATE = "alert_state";
	public static final String QUERY_PARAM_UNREAD_COUNT = "unread_count";
	public static final String QUERY_PARAM_ALERTS_LIST_SIZE = "alerts_list_size";
	public static final String QUERY_PARAM_RESULT_SIZE = "result_size";

	public static final String ES_INDEX_ALERTS = "alerts";
	public static final String ES_INDEX_MISC_DATA = "misc_data";
	public static final String ES_INDEX_TOPOLOGY = "topology";
	public static final String ES_INDEX_CONFIGURATION = "configuration";
	/**
	 * The trailing wildcard makes this an index pattern that matches every index whose name begins
	 * with "request-data-".
	 */
	public static final String ES_INDEX_REQUEST_DATA = "request-data-*";

	public static final String ES_TYPE_CONFIG_DATA = "cluster_config_data";
	public static final String ES_TYPE_INSTANCE_HEARTBEAT = "instance-heartbeat";
	public static final String ES_TYPE_DATA = "data";
	public static final String ES_TYPE_CONNECTOR = "connector";
	public static final String ES_TYPE_REQUEST = "request";
	public static final String ES_TYPE_NON_REQUEST = "non-request";
	public static final String ES_TYPE_GENERIC = "generic";
	public static final String ES_TYPE_MONITORSETTINGS = "monitor_settings";

	public static final String ES_ID_CONFIG = "config_id";
	public static final String ES_ID_DEFAULT = "default";

	/**
	 * The only constant here that is not a String. Nothing in this class fixes its unit.
	 */
	public static final long ACTIVE_INSTANCE_CHECK_DURATION = 500000;

	public static final String ENDPOINT_TOPOLOGY = "/topology";
	public static final String ENDPOINT_DATA = "/data";
	public static final String ENDPOINT_DELETION = "/deletion";
	/**
	 * The name and the value differ. It pairs with ENDPOINT_GET_INDEX_DELETE_SETTINGS,
	 * "/get-settings", under the same deletion prefix.
	 */
	public static final String ENDPOINT_AUTO_DELETE = "/set-settings";
	public static final String ENDPOINT_GET_INDEX_DELETE_SETTINGS = "/get-settings";
	public static final String RUN_INDEX_DELETION_TASK = "/run-index-deletion-task";

	// Elastic search Type
	public static final String ES_TYPE_NOTIFIICATION = "notification";

	public static final String FORWARD_SLASH = "/";
	/**
	 * Each filter path is a comma-separated list of dotted paths into an aggregation response.
	 * Here the first keeps each timeseries bucket's key and the second keeps its
	 * site.avg-site-busy value.
	 */
	public static final String BUSY_CONNECTIONS_FILTER_PATH = "aggregations.timeseries.buckets.key,aggregations.timeseries.buckets.site.avg-site-busy";
	public static final String LOAD_FILTER_PATH = "aggregations.site.instances.buckets.key,aggregations.site.instances.buckets.avg-instance-load";
	public static final String SITE_LOAD_FILTER_PATH = "aggregations.sites.buckets.key,aggregations.sites.buckets.site-load";
	/**
	 * The two literals are joined when the class is compiled, so the break falls after "buckets."
	 * and the result reads "buckets.timeseries" with no space.
	 */
	public static final String SITE_BUSY_FILTER_PATH = "aggregations.sites.buckets.key,aggregations.sites.buckets." +
			"timeseries.buckets.key,aggregations.sites.buckets.timeseries.buckets.site.avg-site-busy";
	public static final String DB_OVERVIEW_STATS_PATH = "aggregations.db.datasources.buckets,aggregations.timeseries.buckets.queries.datasources.buckets,aggregations.timeseries.buckets.key";
	public static final String AGGREGATIONS_PATH = "aggregations";
	public static final String INSTANCE_SYSTEM_DATA = "aggregations.timeseries.buckets,aggregations.system_info.hits.hits._source.system_data";
	/**
	 * The slash inside "requests_with_error/timeout" is part of an aggregation name; only dots and
	 * commas separate segments and paths.
	 */
	public static final String INSTANCE_REQUEST_DATA_PATH = "aggregations.timeseries.buckets,aggregations.response_code_distribution.buckets,aggregations.requests_with_error/timeout.timed_out.buckets,aggregations.top_slow_requests.hits.hits._source,aggregations.top_slow_requests.hits.hits.sort";
	/**
	 * Identical to TOPOLOGY_SITES_PATH. In an Elasticsearch filter path, "**" matches any depth,
	 * so key and site_type are kept wherever they sit under aggregations.
	 */
	public static final String OVERVIEW_SITES = "aggregations.**.key,aggregations.**.site_type";
	public static final String OVERVIEW_TIMESERIES = "aggregations.timeseries";
	public static final String TOPOLOGY_SITES_PATH = "aggregations.**.key,aggregations.**.site_type";
	public static final String DATA_SOURCE_DETAIL_PATH = "aggregations.nodes.buckets.key,aggregations.nodes.buckets.queries.datasource,aggregations.timeseries.buckets.key,aggregations.timeseries.buckets.queries.datasource,aggregations.queries.datasource.slowest_queries.hits.hits._source,aggregations.queries.datasource.cached_queries.buckets,aggregations.queries.datasource.slowest_queries.hits.hits.sort,aggregations.applications.buckets.key,aggregations.applications.buckets.queries.datasource";

	/**
	 * The RESPONSE_ keys and PMS_REFRESH_INTERVAL are camelCase, while most other field names here
	 * use snake_case.
	 */
	public static final String RESPONSE_PMS_PORT = "pmsPort";
	public static final String PMS_REFRESH_INTERVAL = "refreshInterval";
	public static final String RESPONSE_PMS_HOST = "pmsHost";
	public static final String RESPONSE_HTTPS_ENABLED = "httpsEnabled";
	public static final String RESPONSE_ELASTIC_SEARCH_HOST = "elasticSearchHost";
	public static final String RESPONSE_ELASTIC_SEARCH_PORT = "elasticSearchPort";
	public static final String RESPONSE_SESSION_TIMEOUT = "sessionTimeout";
	public static final String RESPONSE_HTTPS_PORT = "httpsPort";
	public static final String RESPONSE_KEYSTORE_PATH = "keystorePath";
	public static final String RESPONSE_KEYSTORE_PASSWORD = "keystorePassword";
	public static final String RESPONSE_KEYSTORE_TYPE = "keystoreType";
	
	public static final String CLUSTER_APPLICATIONS_STATS = "cluster-applications-stats";
	public static final String APPLICATIONS = "applications";
	public static final String NODES = "nodes";
	public static final String APPLICATION_NAME = "application_name";
	/**
	 * These are Strings, not booleans, so compare them with equals.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";

	public static final String DATABASE = "database";
    public static final String ALERTS = "alerts";
    public static final String INSTANCE = "instance";
    public static final String TEMPLATE = "template";
    public static final String CONNECTOR = "connector";

    /**
     * Written as a number followed by a unit letter, the interval form Elasticsearch accepts. For
     * example, "1h" is one hour.
     */
    public static final String TIME_INTERVAL_DAY = "1d";
    public static final String TIME_INTERVAL_HOUR = "1h";
    public static final String TIME_INTERVAL_MINUTE = "1m";
    public static final String TIME_INTERVAL_SECOND = "1s";        
    public static final String ENDPOINT_UPDATE_PMT = "/updatepmt";
    /**
     * The path for getGenericConfiguration and setGenericConifguration. It differs from
     * ES_TYPE_GENERIC only by the slash.
     */
    public static final String GENERIC_SETTINGS_RESOURCE = "/generic";

}
