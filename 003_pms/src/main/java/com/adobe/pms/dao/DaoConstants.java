/*
 * Holds the string and numeric constants that the DAO layer shares: REST endpoint suffixes,
 * request parameter names and defaults, Elasticsearch index and type names, response filter paths,
 * and kebab-case keys. No code runs here. The values are compile-time constants, so other classes
 * inline them and DaoFactory can use them as switch labels. Several groups echo each other: the
 * segment names inside the filter paths (timeseries, nodes, applications, datasources, queries,
 * external_services_list) have the same spelling as the standalone constants. Renaming one side
 * without the other breaks that match.
 */
package com.adobe.pms.dao;

import com.adobe.pms.CommonConstants;

/**
 * Extending CommonConstants makes the inherited static constants reachable through the
 * DaoConstants name too, so one import covers both sets.
 */
public class DaoConstants extends CommonConstants {
	/**
	 * SITE and CLUSTER are also DaoFactory switch labels, so changing either value changes the
	 * type string that selects SiteDao or ClusterDao.
	 */
	public static final String SITE = "site";
	public static final String SITES = "sites";
	public static final String HITS = "hits";
	public static final String CLUSTER = "cluster";
	/**
	 * Each endpoint suffix starts with a slash, so it can be appended directly onto a base path.
	 * Adding FORWARD_SLASH in front would produce a double slash.
	 */
	public static final String ENDPOINT_ALERTS = "/alerts";
	public static final String ENDPOINT_DB = "/db";
	public static final String ENDPOINT_HOME = "/home";
	public static final String ENDPOINT_OVERVIEW = "/overview";
	public static final String ENDPOINT_SITES = "/sites";
	public static final String ENDPOINT_CONNECTOR = "/connector";
	public static final String ENDPOINT_INSTANCE = "/instance";
	public static final String ENDPOINT_JVM = "/jvm";
	public static final String ENDPOINT_CF = "/cf";
	public static final String ENDPOINT_SYSTEM = "/system";
	public static final String ENDPOINT_REQUEST = "/request";

	/**
	 * Both fields hold "instances", so a comparison against either matches the same text; changing
	 * only one of them makes them differ.
	 */
	public static final String INSTANCES = "instances";
	public static final String HOME_PAGE_CONSTANT_INSTANCES = "instances";

	/**
	 * These are snake_case parameter and field names; the PATH_PARAM_ entries below are
	 * brace-wrapped forms of some of them.
	 */
	public static final String TEMPLATE_ID = "template_id";
	public static final String APPLICATIONS_LIST = "applications_list";
	public static final String SITE_ID = "site_id";
	public static final String SITE_NAME = "site_name";
	/**
	 * The braces mark path-template placeholders, so "{site_id}" stands for a path segment named
	 * site_id. SITE_ID holds the same name without braces.
	 */
	public static final String PATH_PARAM_INSTANCE_ID = "{instance_id}";
	public static final String PATH_PARAM_SITE_ID = "{site_id}";
	public static final String PATH_PARAM_DATA_SOURCE_NAME = "{data_source_name}";
	public static final String PATH_PARAM_APPLICATION_NAME = "{application_name}";
	public static final String NODES_LIST = "nodes_list";
	public static final String LOAD_BALANCED = "load_balanced";
	/**
	 * Query parameter defaults are kept as strings, so the load_balanced default is the text
	 * "true" and not a boolean.
	 */
	public static final String QUERY_PARAM_LOAD_BALANCED_VALUE = "true";
	public static final String TIME_RANGE = "time_range";
	/**
	 * In Elasticsearch date math, "now-30d" means thirty days before the moment the query runs, so
	 * the default window is the last 30 days.
	 */
	public static final String QUERY_PARAM_TIME_RANGE_VALUE = "now-30d";
	public static final String THRESHOLD_TIME = "threshold_time";
	public static final String THRESHOLD_BUSY_CONNECTIONS = "threshold_busy_connections";
	public static final String QUERY_PARAM_UNREAD_COUNT = "unread_count";
	public static final String QUERY_PARAM_ALERTS_LIST_SIZE = "alerts_list_size";
	public static final String RESULT_SIZE = "result_size";
	public static final String QUERY_PARAM_SLOWEST_QUERIES_COUNT = "slowest_queries_count";
	/**
	 * ES_INDEX_REQUEST_DATA ends in a wildcard, so a search against "request-data-*" covers every
	 * index whose name begins with "request-data-", not one single index.
	 */
	public static final String ES_INDEX_ALERTS = "alerts";
	public static final String ES_INDEX_MISC_DATA = "misc_data";
	public static final String ES_INDEX_TOPOLOGY = "topology";
	public static final String ES_INDEX_CONFIGURATION = "configuration";
	public static final String ES_INDEX_REQUEST_DATA = "request-data-*";
	public static final String ES_INDEX_CODE_PROFILER = "code_profiler";
	public static final String ES_INDEX_THREAD_DUMP = "thread_dumps";
	/**
	 * Type names can be joined to an index name with FORWARD_SLASH to form a path; for example,
	 * ES_INDEX_CONFIGURATION and ES_TYPE_SITES give "configuration/sites".
	 */
	public static final String ES_TYPE_CLUSTER = "cluster_config_data";
	public static final String ES_TYPE_APPLICATIONS = "applications";
	public static final String ES_TYPE_DATABASES = "databases";
	public static final String ES_TYPE_REST_APPLICATIONS = "rest_applications";
	public static final String ES_TYPE_HISTORY = "history";
	public static final String ES_TYPE_SITES = "sites";
	public static final String ES_TYPE_PROFILING_HISTORY = "profiling_history";
	public static final String ES_TYPE_MONITORING_SETTINGS = "monitor_settings";
	public static final String ES_TYPE_GENERIC_SETTINGS = "generic_settings";
	public static final String ES_TYPE_ALERT_SETTINGS = "alert_settings";
	public static final String ES_TYPE_GROUP = "group_config_data";
	/**
	 * "instance-heartbeat" uses a hyphen where most neighbouring type names use underscores, so it
	 * must be spelled exactly as written.
	 */
	public static final String ES_TYPE_INSTANCE_HEARTBEAT = "instance-heartbeat";
	public static final String THREAD_DUMP = "thread-dump";
	/**
	 * The leading hyphen means this text is appended to a preceding name. In Elasticsearch,
	 * "_source" returns only a document's stored source, without its metadata.
	 */
	public static final String SYSTEM_SOURCE_CONST = "-system/_source";
	public static final String ES_TYPE_DATA = "data";
	public static final String ES_TYPE_ALL_DUMPS = "all_dumps";
	public static final String ES_TYPE_HEAP_DUMPS = "heap_dumps";
	public static final String ES_TYPE_CONNECTOR = "connector";
	public static final String ES_TYPE_REQUEST = "request";
	public static final String ES_TYPE_NON_REQUEST = "non-request";
	public static final String ES_TYPE_GENERIC = "generic";
	public static final String ES_TYPE_NODE_SYSTEM_INFO = "node_system";
	public static final String ES_TYPE_NODE_MEMORY = "node_memory";
	public static final String ES_ID_CONFIG = "config_id";
	/**
	 * This field is declared long, unlike the string constants around it, so arithmetic with other
	 * long values stays in 64 bits.
	 */
	public static final long ACTIVE_INSTANCE_CHECK_DURATION = 120000L;
	public static final String ENDPOINT_TOPOLOGY = "/topology";
	public static final String ENDPOINT_DATA = "/data";
	/**
	 * Appended after an index or type path; size=10000 asks for up to 10000 hits in a single
	 * response, with no paging parameters.
	 */
	public static final String ES_API_SEARCH = "_search?size=10000";
	public static final String ES_TYPE_NOTIFIICATION = "notification";
	public static final String FORWARD_SLASH = "/";
	/**
	 * These use the Elasticsearch filter_path form: comma-separated dotted paths, where an entry
	 * starting with "-" removes that branch and the plain "aggregations" entry keeps the rest.
	 * LOAD_FILTER_PATH therefore returns the aggregations without the two nested "all" bucket
	 * lists. The concatenation only splits long literals, so the comma must stay at each join.
	 */
	public static final String LOAD_FILTER_PATH =
			"-aggregations.sites_load.sites.buckets.all," + "-aggregations.sites_health.sites.buckets.all,aggregations";
	public static final String BUSY_CONNECTIONS_FILTER_PATH =
			"-aggregations.timeseries.buckets.connector.sites.buckets.all,"
					+ "-aggregations.timeseries.buckets.request.sites.buckets.all,aggregations";
	public static final String SITE_BUSY_CONNECTIONS_FILTER_PATH =
			"-aggregations.timeseries.buckets.site.instances.buckets.all,aggregations";
	public static final String SITE_LOAD_FILTER_PATH = "-aggregations.site_health.site.instances.buckets.all,aggregations";
	public static final String EXT_OVERVIEW_FILTER_PATH =
			"-aggregations.timeseries.buckets.external_services_list.metrics.buckets.all,aggregations";
	public static final String APP_OVERVIEW_FILTER_PATH =
			"-aggregations.ART.timeseries.buckets.applications.buckets.all,aggregations";
	public static final String REST_OVERVIEW_FILTER_PATH =
			"-aggregations.timeseries.buckets.rest_applications.buckets.all,aggregations";
	/**
	 * Drops the nodes "all" bucket list under each timeseries bucket and keeps the rest of the
	 * aggregations; "nodes" matches NODES below.
	 */
	public static final String CLUSTER_NODES_LIST_FILTER_PATH =
			"-aggregations.timeseries.buckets.nodes.buckets.all,aggregations";
	/**
	 * Excludes two separate "all" bucket lists, one at the top level and one nested under
	 * timeseries, before keeping the rest of the aggregations.
	 */
	public static final String CLUSTER_APPLICATIONS_LIST_FILTER_PATH =
			"-aggregations.applications.buckets.all," + "-aggregations.timeseries.buckets.applications.buckets.all,"
					+ "aggregations";
	/**
	 * The "*" matches any single aggregation name at that level, so the db.datasources "all"
	 * bucket is removed under every top-level aggregation and not just one named branch.
	 */
	public static final String DB_OVERVIEW_FILTER_PATH =
			"-aggregations.timeseries.buckets.queries.datasources.buckets.all," + "-aggregations.*.db.datasources.buckets.all,"
					+ "aggregations";
	public static final String INSTANCE_CF_METRICS_FILTER_PATH =
			"-aggregations.timeseries.buckets.db_pool_stats.datasources.buckets.all,aggregations";
	/**
	 * This list has no "-" entries, so only all_server_cache, time_stamp and all_app_cache from
	 * each hit's _source are returned; everything else is stripped.
	 */
	public static final String INSTANCE_CACHING_DATA_FILTER_PATH =
			"hits.hits._source.all_server_cache," + "hits.hits._source.time_stamp,hits.hits._source.all_app_cache";
	public static final String INSTANCE_JVM_DATA_FILTER_PATH =
			"-aggregations.timeseries.buckets.thread_pool_list.names.buckets.all,aggregations";
	/**
	 * These are plain key names, and several of them match segment names used in the filter paths
	 * above.
	 */
	public static final String AGGREGATIONS = "aggregations";
	public static final String MEMORY = "memory";
	public static final String DOCUMENT = "document";
	public static final String TOTAL_SYSTEM_MEMORY = "total_system_memory";
	public static final String PREVIOUS_MEMORY = "previous_memory";
	public static final String DB = "db";
	public static final String QUERIES = "queries";
	public static final String QUERY_NAMES = "query_names";
	public static final String REST = "rest";
	public static final String DATASOURCES = "datasources";
	/**
	 * This is an include-only list: each entry names a branch to keep, and anything not listed is
	 * removed from the response.
	 */
	public static final String INSTANCE_SYSTEM_DATA = "aggregations.timeseries.buckets,aggregations.system_info.hits.hits._source.system_data";
	/**
	 * The "/" inside "requests_with_error/timeout" is part of the name text, not a separator,
	 * because these paths are split only on dots and commas.
	 */
	public static final String INSTANCE_REQUEST_DATA_PATH = "aggregations.timeseries.buckets,aggregations.response_code_distribution.buckets,"
			+ "aggregations.requests_with_error/timeout.timed_out.buckets,aggregations.top_slow_requests.hits.hits._source,aggregations.top_slow_requests.hits.hits.sort";
	/**
	 * OVERVIEW_SITES and TOPOLOGY_SITES_PATH hold the same text. The "**" matches any depth, so
	 * key and site_type are kept wherever they appear under aggregations.
	 */
	public static final String OVERVIEW_SITES = "aggregations.**.key,aggregations.**.site_type";
	public static final String OVERVIEW_TIMESERIES = "aggregations.timeseries,aggregations.baseline";
	public static final String TOPOLOGY_SITES_PATH = "aggregations.**.key,aggregations.**.site_type";
	/**
	 * This long include list is built from four pieces. Every piece except the last ends with a
	 * comma, so entries do not run together at the joins.
	 */
	public static final String DATA_SOURCE_DETAIL_PATH = "aggregations.nodes.buckets.key,"
			+ "aggregations.nodes.buckets.queries.datasource,aggregations.timeseries.buckets.key,aggregations.timeseries.buckets.queries.datasource,"
			+ "aggregations.queries.datasource.slowest_queries.hits.hits._source,aggregations.cftransaction_success,aggregations.cftransaction_failure,"
			+ "aggregations.queries.datasource.cached_queries.buckets,aggregations.queries.datasource.query_type_distribution.buckets,aggregations.queries.datasource.slowest_queries.hits.hits.sort,aggregations.applications.buckets.key,aggregations.applications.buckets.queries.datasource";
	/**
	 * These keys are camelCase, unlike the snake_case keys elsewhere, so they must be matched with
	 * exactly this casing.
	 */
	public static final String RESPONSE_PMS_PORT = "pmsPort";
	public static final String RESPONSE_ELASTIC_SEARCH_HOST = "elasticSearchHost";
	public static final String RESPONSE_ELASTIC_SEARCH_PORT = "elasticSearchPort";
	public static final String APPLICATIONS = "applications";
	public static final String DATABASES = "databases";
	public static final String TIMESERIES = "timeseries";
	public static final String NODES = "nodes";
	public static final String LIST = "list";
	public static final String APPLICATION_NAME = "application_name";
	/**
	 * These are kebab-case keys, and every value in this run is distinct.
	 * "instance-level-ART-throughput" keeps its uppercase letters, so a case-sensitive lookup
	 * needs that exact spelling.
	 */
	public static final String CLUSTER_APPLICATIONS_STATS = "cluster-applications-stats";
	public static final String CLUSTER_NODES_OVERVIEW = "cluster-nodes-overview";
	public static final String GROUP_APPLICATIONS_STATS = "group-applications-stats";
	public static final String GROUP_NODES_OVERVIEW = "group-nodes-overview";
	public static final String APP_MONITORING_OVERVIEW = "app-monitoring-overview";
	public static final String APP_MONITORING_ALL_APPS_LIST = "app-monitoring-all-apps-list";
	public static final String APP_MONITORING_APPLICATION_DETAILS = "app-monitoring-application-details";
	public static final String REST_MONITORING_OVERVIEW = "rest-monitoring-overview";
	public static final String INCOMING_SERVICES_MONITORING_OVERVIEW = "incoming-services-monitoring-overview";
	public static final String REST_MONITORING_APPLICATION_DETAILS = "rest-monitoring-application-details";
	public static final String TOPOLOGY_SITES_INFO = "topology-sites-info";
	public static final String ALERTS_FOR_CLUSTER = "alerts-for-cluster";
	public static final String TOPOLOGY_EXTERNAL_SERVICES_STATS = "topology-external-services-stats";
	public static final String INSTANCE_LEVEL_ART_THROUGHPUT = "instance-level-ART-throughput";
	public static final String ACTIVE_INACTIVE_NODES = "active-inactive-nodes";
	public static final String ACTIVE_INACTIVE_SITES = "active-inactive-sites";
	public static final String OVER_BUSY_QUERY = "over-busy-query";
	public static final String CONNECTOR_HOME_PAGE_BUSY_CONNECTIONS = "connector-home-page-busy-connections";
	public static final String CONNECTOR_HOME_PAGE_LOAD = "connector-home-page-load";
	public static final String ALL_SITES_LIST = "all-sites-list";
	public static final String CONNECTOR_PAGE_TIME_SERIES = "connector-page-time-series";
	public static final String SITE_DETAIL_PAGE_BUSY_CONNECTIONS = "site-detail-page-busy-connections";
	public static final String SITE_DETAIL_PAGE_LOAD = "site-detail-page-load";
	public static final String UNREAD_ALERTS_FOR_CLUSTER = "unread-alerts-for-cluster";
	public static final String ALERTS_QUERY = "alerts-query";
	/**
	 * The value is "alert-mail", which does not follow the field name, so lookups must use the
	 * value.
	 */
	public static final String MAIL_QUERY = "alert-mail";
	public static final String ALERT_UPDATE = "alert-update";
	public static final String TOPOLOGY_DB_STATS = "topology-db-stats";
	public static final String INSTANCE_CF_METRICS_TIMESERIES = "instance-cf-metrics-timeseries";
	public static final String INSTANCE_SYSTEM_DATA_TIMESERIES = "instance-system-data-timeseries";
	public static final String INSTANCE_REQUEST_DATA = "instance-request-data";
	public static final String HOME_PAGE_TIME_SERIES = "home-page-time-series";
	public static final String CLUSTER_OVERVIEW_TIME_SERIES = "cluster-overview-timeseries";
	public static final String CLUSTER_TOP_SLOW_REQUESTS = "cluster-top-slow-requests";
	public static final String GROUP_OVERVIEW_TIME_SERIES = "group-overview-timeseries";
	public static final String CODE_PROFILER_RESULTS = "code-profiler-results";
	public static final String CODE_PROFILING_HISTORY = "code-profiling-history";
	public static final String THREAD_DUMP_HISTORY = "thread-dump-history";
	public static final String HEAP_DUMP_HISTORY = "heap-dump-history";
	public static final String GROUP_TOP_SLOW_REQUESTS = "group-top-slow-requests";
	public static final String DB_OVERVIEW = "db-overview-page";
	public static final String QUERY_DETAIL_PAGE = "query-detail-page";
	public static final String EXTERNAL_SERVICES_OVERVIEW = "external-services-overview-page";
	public static final String GENERIC_URL_QUERY = "generic-url-query";
	public static final String ALL_DATASOURCES = "all-datasources";
	public static final String ALL_EXTERNAL_SERVICES_LIST = "all-external-services-list";
	public static final String DB_DATASOURCE_DETAIL = "db-datasource-detail-page";
	public static final String EXTERNAL_SERVICE_DETAIL = "external-service-detail-page";
	/**
	 * This one uses underscores, like the aggregation segment in EXT_OVERVIEW_FILTER_PATH, unlike
	 * the hyphenated keys just above it.
	 */
	public static final String EXTERNAL_SERVICES_LIST = "external_services_list";
	/**
	 * DATABASE through EXTERNAL_SERVICES are all labels that DaoFactory switches on, so changing
	 * any of them changes the type string a caller must pass to get that DAO.
	 */
	public static final String DATABASE = "database";
	public static final String APPLICATION = "application";
	public static final String SETTINGS = "settings";
	public static final String ALERTS = "alerts";
	public static final String INSTANCE = "instance";
	public static final String CONNECTOR = "connector";
	public static final String TEMPLATE = "template";
	public static final String EXTERNAL_SERVICES = "external_services";
	public static final String DATASOURCES_LIST = "datasources_list";
	public static final String SITES_LIST = "sites_list";
	/**
	 * "all-instances-list" is hyphenated, while the list names around it use underscores.
	 */
	public static final String ALL_INSTANCES_LIST = "all-instances-list";
	public static final String SITE_INSTANCES_LIST = "site_instances_list";
	public static final String MEMORY_USAGE = "memory_usage";
	public static final String HEAP_COMMITTED = "heap_committed";
	public static final String VALUE = "value";
	public static final String CURRENT = "current";
	public static final String HEAP_USED = "heap_used";
	/**
	 * "doc_count" is the per-bucket document count field that Elasticsearch aggregations return.
	 */
	public static final String DOC_COUNT = "doc_count";
	/**
	 * The value ends with "event=", so an event name is appended directly; with EVENT_REMOVE_SITE
	 * the result is "/pms?module=ping&event=remove_site".
	 */
	public static final String INVOKE_PING_MODULE = "/pms?module=ping&event=";
	/**
	 * This query string is complete and has no trailing "=", unlike INVOKE_PING_MODULE, which
	 * expects an event name after it.
	 */
	public static final String INVOKE_DISABLE_MONITORING_MODULE = "/pms?module=disable_monitoring";
	public static final String EVENT_REMOVE_APPLICATION = "remove_application";
	public static final String EVENT_REMOVE_SITE = "remove_site";
	public static final String EVENT_REMOVE_DATASOURCE = "remove_datasource";
	public static final String ERRORS = "errors";
	public static final String AVERAGE_RESPONSE_TIME = "average_response_time";
	public static final String COMMITTED = "committed";
	public static final String USED = "used";
	public static final String SYSTEM_DATA_SYSTEM_CPU_LOAD = "system_data_system_cpu_load";
	/**
	 * These tag names are all lowercase, so a case-sensitive comparison needs the other text in
	 * lowercase too.
	 */
	public static final String CFMAIL = "cfmail";
	public static final String CFLDAP = "cfldap";
	public static final String CFFEED = "cffeed";
	public static final String CFFTP = "cfftp";
	public static final String CFHTTP = "cfhttp";
	public static final String CFPOP = "cfpop";
	public static final String CFFILE = "cffile";
	public static final String CFINVOKE = "cfinvoke";
	public static final String CFSHAREPOINT = "cfsharepoint";
	public static final String SPACE = " ";
	public static final String DEFAULT = "default";
}
