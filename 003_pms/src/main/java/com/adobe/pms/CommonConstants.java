/*
 * Holds the server's shared string constants: JSON and map field keys, Elasticsearch REST endpoint
 * segments and query strings, HTTP method names, alert titles and status labels. Each is a public
 * static final String set to a literal, so the compiler copies the value into every class that
 * reads it, and a changed value reaches only classes recompiled against it. Constants that differ
 * only in letter case, underscore or hyphen are different strings to equals and to map lookups.
 */
package com.adobe.pms;

public class CommonConstants {

    /**
     * HTTP method tokens are case-sensitive, so these stay uppercase, as does DELETE_METHOD
     * further down.
     */
    public static final String POST_METHOD         = "POST";
    public static final String INTERVAL            = "interval";
    public static final String ENABLED             = "enabled";
    public static final String LAST_RUN            = "last_run";
    public static final String DAYS_TO_RETAIN_DATA = "days_to_retain_data";
    public static final String CONFIGURATION       = "configuration";
    /**
     * Starts with '?', so it is appended directly after an endpoint path rather than joined with
     * '/'. Here h lists the columns to return and active_only=true keeps only entries still in
     * progress.
     */
    public static final String SNAPSHOT_RESTORE_PARAMS = "?h=i,bp&active_only=true";
    public static final String RECOVERY= "recovery";
    public static final String ARCHIVE_SETTINGS="archive_settings";
    public static final String INDEX_DELETE_SETTINGS="index_delete_settings";
    /**
     * The endpoint segments from here on start with an underscore, as Elasticsearch API paths do.
     * Index names cannot begin with '_', so a segment like these never collides with an index name
     * in a path.
     */
    public static final String OPEN_API = "_open";
    public static final String CLOSE_API = "_close";
    public static final String SNAPSHOT_API="_snapshot";
    public static final String CAT_API="_cat";
    public static final String UPDATE_API="_update";
    public static final String ALIASES_API="_aliases";
    public static final String RESTORE_API="_restore";
    public static final String MISC_DATA="misc_data";
    /**
     * Uses a hyphen where most keys use underscores, like AUTO_TUNE and HF_UPDATES below, so it
     * cannot be rebuilt from a snake_case pattern.
     */
    public static final String INSTANCE_HEARTBEAT="instance-heartbeat";
    /**
     * Also a '?'-prefixed suffix: h picks the columns, s=store.size sorts the rows by store size,
     * and format=json asks for a JSON array instead of the default text table.
     */
    public static final String LIST_INDICES_PARAMS = "?h=index,ss,dc&s=store.size&format=json";
    public static final String INDICES = "indices";
    public static final String INDEX_NAME="index_name";
    public static final String THREAD_DUMPS = "thread_dumps";
    public static final String ALERTS = "alerts";
    public static final String HTTP_METHOD = "http_method";
    public static final String DELETE_METHOD = "DELETE";
    public static final String RESPONSE_CODE = "response_code";
    public static final String URI = "uri";
    public static final String URL = "url";
    /**
     * The _mget endpoint takes a body with an "ids" array, which matches IDS; ID is the document
     * metadata field "_id", not the bare "id".
     */
    public static final String MGET = "_mget";
    public static final String BUCKETS = "buckets";
    public static final String IDS = "ids";
    public static final String ID = "_id";
    public static final String KEY = "key";
    public static final String TIME = "time";
    public static final String QUERY_PARAMS = "query_params";
    public static final String VALUE = "value";
    public static final String IS_ERROR = "is_error";
    public static final String IS_TIME_OUT = "is_time_out";
    public static final String QUERY_TYPE = "query_type";
    public static final String QUERY_NAME="query_name";
    public static final String SLOWEST_QUERY_TIME="slowest_query_time";
    public static final String DB = "db";
    public static final String EXT = "ext";
    public static final String SERVER = "server";
    public static final String ATTACHMENT = "attachment";
    public static final String ACTION = "action";
    public static final String FILE = "file";
    public static final String WORKSTATION = "workstation";
    public static final String DOMAIN = "domain";
    public static final String NTLM_DOMAIN = "ntlm_domain";
    public static final String METHOD = "method";
    public static final String DIRECTORY = "directory";
    public static final String AUTH_TYPE = "auth_type";
    public static final String MULTIPART = "multipart";
    public static final String COMPONENT = "component";
    public static final String WEBSERVICE = "webservice";
    public static final String STATUS_CODE = "status_code";
    public static final String SQL = "sql"; 
    public static final String NUMBER_OF_RECORDS = "number_of_records"; 
    public static final String REPO_PATH = "repo_path"; 
    public static final String REPO_NAME = "repo_name"; 
    public static final String SNAPSHOT_NAME = "snapshot_name"; 
    public static final String REST = "rest"; 
    public static final String SOAP = "soap"; 
    public static final String RPC = "rpc"; 
    public static final String CONTENT_TYPE = "content_type";
    public static final String IS_CACHED = "is_cached"; 
    public static final String TEMPLATE_ID = "template_id"; 
    public static final String TIME_STAMP = "time_stamp"; 
    public static final String CLUSTER_ID = "cluster_id"; 
    public static final String USER_BASELINE = "user_baseline";
    public static final String READ = "read";
    public static final String SITE_ID = "site_id";
    public static final String INSTANCE_ID =  "instance_id";
    public static final String APPLICATION_NAME = "application_name";
    public static final String REQUEST_TYPE = "request_type";
    public static final String THREAD_DUMP_ID =  "thread_dump_id";
    public static final String HEAP_DUMP_ID  = "heap_dump_id";
    public static final String FROM = "from";
    public static final String OVERVIEW = "overview";
    public static final String SIZE = "size";
    public static final String PMS_ALERT =  "pms_alert";
    public static final String APP_LIST = "app_list";
    public static final String APPLICATION =  "application";
    /**
     * Uppercase, unlike the lowercase keys around it, so a lowercase "start" does not equal this
     * value.
     */
    public static final String START =  "START";
    public static final String STOP =  "STOP";
    public static final String EXT_URL = "ext_url";
    public static final String URL_LIST = "url_list";
    public static final String MEMORY_PROFILING_ON = "profile_memory";
    public static final String PROFILING_ID = "profiling_id";
    public static final String PROFILING_METADATA = "profiling_metadata";
    public static final String THREAD_STATE = "thread_state";
    public static final String THREAD_GROUP_NAME = "thread_group_name";
    public static final String USERNAME = "username";
    public static final String STATUS = "status";
    public static final String DATA_SOURCE_NAME="data_source_name";
    public static final String EXTERNAL_SERVICE_NAME="external_service_name";
    public static final String MIN_TIME = "min_time";
    public static final String MAX_TIME = "max_time";
    public static final String AUTO_TUNE = "auto-tune";
    public static final String CRITERIA = "criteria";
    /**
     * SOURCE is the "_source" metadata field that holds a stored document; EXT_SOURCE further down
     * is the plain "source" and names a different key.
     */
    public static final String SOURCE = "_source";
    public static final String SPACE = " ";
    public static final String ES_HOST = "es_host";
    public static final String ES_PORT = "es_port";
    public static final String EXT_SOURCE = "source";
    /**
     * DOC_START and DOC_END wrap a JSON value as the partial-document body that the _update
     * endpoint reads. For example, DOC_START + "{\"status\":\"Active\"}" + DOC_END gives { "doc" :
     * {"status":"Active"}}. The caller supplies a complete JSON value between the two.
     */
    public static final String DOC_START =  "{ \"doc\" : ";
    public static final String DOC_END =  "}";
    public static final String ALERT_STATE =  "alert_state";
    public static final String TYPE =  "type";
    /**
     * ACTIVE and INACTIVE are lowercase, while STATUS_ACTIVE and STATUS_INACTIVE are capitalized,
     * so a case-sensitive comparison never treats one pair as the other.
     */
    public static final String ACTIVE ="active";
    public static final String INACTIVE ="inactive";
    public static final String STATUS_ACTIVE ="Active";
    public static final String STATUS_INACTIVE ="Inactive";
    public static final String TIME_INTERVAL = "time_interval";
    public static final String THREAD_POOL_LIST = "thread_pool_list";
    public static final String SECONDS = "seconds";
    /**
     * Holds the same value as USER_BASELINE, so both select one key. Changing either alone would
     * make them name different keys.
     */
    public static final String BASELINE = "user_baseline";
    public static final String DOC = "doc"; 
    public static final String SORT_FIELD = "sort_field";
    public static final String SORT_ORDER = "sort_order";
    public static final String SORT_METRIC = "sort_metric";
    public static final String EXECUTION_ID = "execution_id";
    public static final String GET_CACHED_RESULT =  "get_cached_result";
    public static final String PAGE_NUMBER = "page_number";
    public static final String PAGE_SIZE = "page_size";
    public static final String SCROLL_TOKEN = "scroll_token";
    public static final String CLUSTER = "cluster";
    public static final String GROUP = "group";
    public static final String ADD_TO_GROUP = "add_to_group";
    public static final String REMOVE_FROM_GROUP = "remove_from_group";
    public static final String UPDATE_GROUP_NAME = "update_group_name";
    public static final String REMOVE_FROM_CLUSTER = "remove_from_cluster";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_NAME = "group_name";
    public static final String CODE_PROFILER = "code_profiler";
    /**
     * Request parameter names that filter which _source fields come back.
     * EXTRA_FIELDS_CODE_PROFILER is a comma-separated list of two field names, in the form these
     * parameters take.
     */
    public static final String SOURCE_EXCLUDE = "_source_exclude";
    public static final String SOURCE_INCLUDE = "_source_include";
    public static final String EXTRA_FIELDS_CODE_PROFILER = "code_flow,variables";
    public static final String URL_COUNT = "url_count";
    public static final String RESPONSE_TIME = "response_time";
    public static final String DESC = "desc";
    public static final String AVG = "avg";
    public static final String HITS = "hits";
    public static final String SEARCH = "_search";
    public static final String PMT_ID = "pmt_id";
    public static final String CONFIG = "config";
    public static final String ELASTIC_SETTINGS = "elastic_settings";
    public static final String RUNTIME_USER = "RUNTIME_USER";
    public static final String HF_UPDATES = "hf-updates";
    /**
     * Alert titles are display text with spaces and capitals, unlike the snake_case keys. Each
     * "Recovered" title pairs with the one that names the raised condition.
     */
    public static final String SITE_BUSY_CONECTIONS = "Site Busy Connections";
    public static final String SITE_BUSY_CONECTIONS_RECOVERED = "Site Busy Connections Recovered";
    public static final String SITE_WORKEER_BUSY_CONECTIONS_RECOVERED = "Site Worker Busy Connections Recovered";
    public static final String SITE_WORKER_ERROR_STATE_RECOVERED = "Site Worker Error State Recovered";
    public static final String CONNECTOR_AUTO_TUNING = "Connector Auto Tuning";
    public static final String SITE_WORKER_BUSY_CONNECTIONS = "Site Worker Busy Connections";
    public static final String SITE_WORKER_ERROR_STATE = "Site Worker Error State";
    /**
     * Carries its own query string, which merges each shard down to one segment. Any further
     * parameter must be joined with '&', not a second '?'.
     */
    public static final String ES_API_FORCE_MERGE = "_forcemerge?max_num_segments=1";
    public static final String ES_API_SETTINGS = "_settings";
    public static final String GENERIC_EXCEPTION_MESSAGE = "an error occured while processing your request";
    public static final String SEND_MAIL = "send_mail";
    public static final String IBM_JDK = "ibm";
    public static final String SLOW_REQUEST_COUNT = "slow_request_count";
    public static final String FREQUENT_QUERIES_COUNT = "frequent_queries_count";
    public static final String SLOWEST_QUERIES_COUNT = "slowest_queries_count";
    /**
     * The dollar signs are part of the value. String.replace matches them literally, but
     * replaceAll reads '$' as an end anchor in the pattern and as a group reference in the
     * replacement.
     */
    public static final String DEFAULT_HOST_NAME_STRING = "$HOSTNAME$";
}
