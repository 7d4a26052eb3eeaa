/*
 * Wraps an Elasticsearch cluster in one shared enum instance that holds two low-level REST
 * clients: one for blocking calls and one for calls that return before Elasticsearch answers. Each
 * client has a sniffer that keeps its node list current. Nearly every operation builds a
 * slash-joined path and sends it through performSynchRequest, which escapes the URL, records
 * reachability in GlobalConfig and returns null instead of throwing. setupElasticSearchIndices
 * sets the status to STARTING and creates templates, indices, mappings and default documents from
 * JSON files under the ES config directory. writeSearchQueryTemplatesToES pushes the search
 * templates and sets the status to STARTED. callAsynch runs snapshot and force-merge jobs and
 * stores alert notifications about snapshots.
 */
package com.adobe.pms.es.client;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.bean.settings.ESDetails;
import com.adobe.pms.config.Constants;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.utils.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.net.UrlEscapers;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.sniff.ElasticsearchHostsSniffer;
import org.elasticsearch.client.sniff.HostsSniffer;
import org.elasticsearch.client.sniff.Sniffer;
import org.json.JSONObject;

/**
 * A single enum constant gives one process-wide instance; its constructor runs on first access to
 * INSTANCE, so reading the config and building the clients happen then.
 */
public enum ElasticSearchClient {
	INSTANCE;
	
	/**
	 * Blocking client used by performSynchRequest and indexExists, and handed out by
	 * getRestClient.
	 */
	protected RestClient restSynchClient = null;
	/**
	 * Used only by callAsynch, whose results arrive through callbacks.
	 */
	protected RestClient restAsynchClient = null;
	private Sniffer synchSniffer = null;
	private Sniffer asynchSniffer = null;
	/**
	 * Supplies the search template file names and their paths to writeSearchQueryTemplatesToES.
	 */
	private QueryBuilder clientHelper = null;
	/**
	 * Set to true on the first successful check in indexExists and never reset here, so the
	 * connected message is logged once.
	 */
	private boolean elasticSearchUp = false;
	public Response queryResponse = null;
	final static Logger LOG = LogManager.getLogger(ElasticSearchClient.class);
	
	/**
	 * Status values stored in status: STARTING at the start of setupElasticSearchIndices, STARTED
	 * once every search template file has been read and sent.
	 */
	public static int STATUS_STARTING =0;
	public static int STATUS_STARTED =1;
	
	
	
	private int status;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Reads the PMS config through ServiceFactory, turns it into ESDetails and builds both clients
	 * from it.
	 */
	ElasticSearchClient(){		
		PMTConfig pmsConfig=ServiceFactory.getConfigService().getPMSConfig();
		ESDetails esdetail=ESDetails.getESDetails(pmsConfig);
		initialize(esdetail);
	}
	/**
	 * Builds the blocking client first, then the asynchronous one, then the template helper, each
	 * from the same connection details.
	 */
	public void initialize(ESDetails esDetails){
		initializeSynchClient(esDetails);
		initializeAsynchClient(esDetails);
		this.clientHelper = new QueryBuilder();
	}
	
	/**
	 * Both branches build a client for the single configured host with a 5 s connect timeout, a
	 * one-hour socket timeout (3,600,000 ms), a 60 s max retry timeout and four I/O threads per
	 * processor (8 cores give 32). Only the authenticated branch adds basic credentials, for any
	 * auth scope. Whether to authenticate comes from the static ESDetails.isAuthentication(), not
	 * from the passed instance.
	 */
	public static RestClient createRestClient(ESDetails esDetails){
		RestClientBuilder builder = null;
		if(ESDetails.isAuthentication()){
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
					esDetails.getUsername(), esDetails.getPassword()));
			builder = RestClient.
					builder(new HttpHost(esDetails.getElasticSearchHost(),esDetails.getElsaticSearchPort(),
							esDetails.getElasticSearchProtocol()))
			.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {  
				@Override  
				public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {  
					return requestConfigBuilder.setConnectTimeout(5000)  
							.setSocketTimeout(3600000);  
				}  
			})
			.setMaxRetryTimeoutMillis(60000)
			.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {  
				@Override  
				public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {  
					return httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
							.setDefaultIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(Runtime.getRuntime().availableProcessors()*4).build());  
				}  
			});
		}else{
			builder = RestClient.
					builder(new HttpHost(esDetails.getElasticSearchHost(),esDetails.getElsaticSearchPort(),
							esDetails.getElasticSearchProtocol()))
			.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {  
				@Override  
				public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {  
					return requestConfigBuilder.setConnectTimeout(5000)  
							.setSocketTimeout(3600000);  
				}  
			})
			.setMaxRetryTimeoutMillis(60000)
			.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {  
				@Override  
				public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {  
					return httpAsyncClientBuilder.setDefaultIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(Runtime.getRuntime().availableProcessors()*4).build());  
				}  
			});
		}
		return builder.build();
	}
	
	/**
	 * The sniffer re-discovers cluster nodes every 30 s. For https, an explicit HTTPS hosts
	 * sniffer is supplied because the sniffer's default builds discovered hosts with the http
	 * scheme.
	 */
	private void initializeAsynchClient(ESDetails esDetails){
		this.restAsynchClient = createRestClient(esDetails);
		if(esDetails.getElasticSearchProtocol().equalsIgnoreCase("https")){
			HostsSniffer	hostsSniffer = new ElasticsearchHostsSniffer(this.restAsynchClient,
					ElasticsearchHostsSniffer.DEFAULT_SNIFF_REQUEST_TIMEOUT,
					ElasticsearchHostsSniffer.Scheme.HTTPS);
			this.asynchSniffer = Sniffer.builder(this.restAsynchClient).
			setSniffIntervalMillis(30000).setHostsSniffer(hostsSniffer).build();
		}else{
			this.asynchSniffer = Sniffer.builder(this.restAsynchClient).
			setSniffIntervalMillis(30000).build();
		}
	}
	
	/**
	 * Same sniffer set-up as initializeAsynchClient, applied to the blocking client.
	 */
	private void initializeSynchClient(ESDetails esDetails){
		this.restSynchClient = createRestClient(esDetails);
		if(esDetails.getElasticSearchProtocol().equalsIgnoreCase("https")){
			HostsSniffer	hostsSniffer = new ElasticsearchHostsSniffer(this.restSynchClient,
					ElasticsearchHostsSniffer.DEFAULT_SNIFF_REQUEST_TIMEOUT,
					ElasticsearchHostsSniffer.Scheme.HTTPS);
			this.synchSniffer = Sniffer.builder(this.restSynchClient).
			setSniffIntervalMillis(30000).setHostsSniffer(hostsSniffer).build();
		}else{
			this.synchSniffer = Sniffer.builder(this.restSynchClient).
			setSniffIntervalMillis(30000).build();
		}
	}
	
	/**
	 * Sends the body to /path/template/_search/template. ignore_unavailable=true keeps missing
	 * indices from failing the search, and filter_path, when given, trims the response. Null parts
	 * are dropped from the path, so path "alerts" with template null gives
	 * /alerts/_search/template?ignore_unavailable=true.
	 */
	public String query(String path, String template, String queryString, String filter_path, String scroll){
		String responseJson = "";
		Response response = null;
		if(filter_path == null)
			response = performSynchRequest(Arrays.asList(path, template, "_search/template"), 
					"?ignore_unavailable=true", queryString, "POST");
		else
			response = performSynchRequest(Arrays.asList(path, template, "_search/template"), 
					"?filter_path="+filter_path+"&ignore_unavailable=true", queryString, "POST");
		try{
			// When the request failed, response is null and getEntity throws; that is caught here,
			// so callers get an empty string.
			responseJson = EntityUtils.toString(response.getEntity());
		}catch(Exception ex){
			LOG.debug("error while deserialization of query response", ex);
		}
		return responseJson;
	}
	
	
	public RestClient getRestClient(){
		return this.restSynchClient;
	}
	
	/**
	 * Closes each client after its sniffer.
	 */
	public void stop(){
		// Errors while closing the blocking pair are swallowed so that the asynchronous pair below
		// is still closed.
		if(this.restSynchClient != null){
			try{
				if(this.synchSniffer != null){
					this.synchSniffer.close();
				}
				this.restSynchClient.close();
			}catch(Exception ex){
				
			}
		}
		if(this.restAsynchClient != null){
			try{
				if(this.asynchSniffer != null){
					this.asynchSniffer.close();
				}
				this.restAsynchClient.close();
			}catch(Exception ex){
				
			}
		}
	}
	
	/**
	 * Returns the HTTP status of PUT /index/type, or 500 when performSynchRequest returned null.
	 * That covers connection failures and error statuses the client raises as exceptions.
	 */
	public int index(String body,String index,String type){
		Response indexResponse = performSynchRequest(Arrays.asList(index, type), null, 
				body, "PUT");
		if (indexResponse != null) {			
			return indexResponse.getStatusLine().getStatusCode();
		} else {
			return javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
		}		
	}
	
	/**
	 * Same as the two-part overload, with the document id as a third path segment.
	 */
	public int index(String body,String index,String type,String id){
		Response indexResponse = performSynchRequest(Arrays.asList(index, type,id), null, 
				body, "PUT");
		if (indexResponse != null) {			
			return indexResponse.getStatusLine().getStatusCode();
		} else {
			return javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
		}		
	}
	
	/**
	 * Reads configuration/generic/config_id and returns its raw GET response body, or null if the
	 * call or the read fails.
	 */
	public String readPMSConfigFromES() {
		Response response = null;
		String configData = null;
		HttpEntity entity = null;
		try {
			response = performSynchRequest(Arrays.asList("configuration/generic/config_id"), null, null, "GET");
			entity = response.getEntity();
			configData = EntityUtils.toString(entity);
		} catch (Exception ex) {
			LOG.debug("error while reading PMS config : ", ex);
		}
		return configData;
	}
	
	/**
	 * url is one path part and may itself hold several slash-separated segments.
	 */
	public int index(String body,String url){
		Response indexResponse = performSynchRequest(Arrays.asList(url), null, body, "PUT");
		if (indexResponse != null) {			
			return indexResponse.getStatusLine().getStatusCode();
		} else {
			return javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
		}		
	}
	
	/**
	 * Steps run in a fixed order: template, indices, mapping updates, PMT id check, default
	 * settings documents, data patches. An IOException from any step skips the remaining steps and
	 * is only logged. indexExists inside these steps can end the process if Elasticsearch stays
	 * unreachable.
	 */
	public void setupElasticSearchIndices() {
		try {
			INSTANCE.setStatus(STATUS_STARTING);
			createIndexTemplate();
			createSchema("configuration", "config/elastic_config_schema.json");
			createSchema("alerts", "config/alert_schema.json");
			createSchema("misc_data", "config/misc_schema.json");
			createSchema("thread_dumps", "config/thread_dump_schema.json");
			createSchema("users", "config/users_schema.json");
			updateSchema();
			checkAndSetPMTID();
			indexConfigData();
			updateData();
		} catch (Exception ex) {
			LOG.error("Exception occurred while creating config data", ex);
		}
	}
	
	/**
	 * Reads hits.hits[0]._source.pmt_id from a search of misc_data/pmt. A stored id different from
	 * the local one marks the own Elasticsearch as not connected. No result or no id stores the
	 * local id as a new document with a generated id. A matching id changes nothing.
	 */
	public void checkAndSetPMTID() {
		String result = get("misc_data", "pmt", "_search");
		String id = null;
		String localId = ServiceFactory.getConfigService().getPmtId();
		JsonNode perfMonId = null;
		if(result != null) {
			perfMonId = JSONConverter.INSTANCE.getJsonNode(result, Arrays.asList("hits", "hits", 0, "_source", "pmt_id"));
			id = JSONConverter.INSTANCE.getOneNode(perfMonId, String.class);
		}
		if(result != null && id != null && !id.equals(localId)) {
			GlobalConfig.INSTANCE.setOwnElasticSearchConnected(false);				
			LOG.error(Messages.getString("ElasticSearchClient.second_pmt_not_allowed_exception"));
		} else if(result == null || id == null) {
			// Body is {"pmt_id": localId}, posted without an id so Elasticsearch assigns one.
			String requestBody = JSONConverter.INSTANCE.toJsonString(JSONConverter.INSTANCE.getNode("pmt_id", localId));
			performSynchRequest(Arrays.asList("misc_data", "pmt"), null, requestBody, "POST");
		}
	}
	
	/**
	 * All five files are read before any check, so a missing file throws IOException even when
	 * every document already exists. Each default document is written only when a GET on its path
	 * fails, so settings already stored survive restarts.
	 */
	public void indexConfigData() throws IOException {
		String monitorConfigData = new String(Files.readAllBytes(getPath("config/monitor_config_data.json")));
		// The monitor defaults get the server's current UTC offset injected before they are
		// stored.
		monitorConfigData = setPMSTimezoneOffset(monitorConfigData);
		String archiveConfigData = new String(Files.readAllBytes(getPath("config/archive_config_data.json")));
		String alertConfigData = new String(Files.readAllBytes(getPath("config/alert_config_data.json")));
		String genericConfigData = new String(Files.readAllBytes(getPath("config/generic_config_data.json")));
		String indexDeleteConfigData = new String(Files.readAllBytes(getPath("config/index_delete_config_data.json")));
		if(!indexExists("configuration/generic_settings/default")) {
			performSynchRequest(Arrays.asList("configuration/generic_settings/default"), null, genericConfigData, "POST");
		}
		if(!indexExists("configuration/monitor_settings/default")) {
			performSynchRequest(Arrays.asList("configuration/monitor_settings/default"), null, monitorConfigData, "POST");
		}
		if(!indexExists("configuration/alert_settings/default")) {
			performSynchRequest(Arrays.asList("configuration/alert_settings/default"), null, alertConfigData, "POST");
		}
		if(!indexExists("misc_data/configuration/archive_settings")) {
			performSynchRequest(Arrays.asList("misc_data/configuration/archive_settings"), null, archiveConfigData, "POST");
		}
		if(!indexExists("misc_data/configuration/index_delete_settings")) {
			performSynchRequest(Arrays.asList("misc_data/configuration/index_delete_settings"), null, indexDeleteConfigData, "POST");
		}
	}

	/**
	 * Stores the default JVM time zone's offset at this moment in milliseconds, including daylight
	 * saving; UTC+05:30 gives 19800000. The cast requires the file's top-level JSON to be an
	 * object.
	 */
	private String setPMSTimezoneOffset(String monitorConfigData) {
		JsonNode json = JSONConverter.INSTANCE.toJson(monitorConfigData);
		((ObjectNode)json).set("timezone_offset", JsonNodeFactory.instance.numberNode(TimeZone.getDefault().getOffset(System.currentTimeMillis())));
		return JSONConverter.INSTANCE.toJsonString(json);
	}

	/**
	 * Creates the index with the file's settings and mappings only when it is absent; existing
	 * indices keep their mappings, which updateSchema handles.
	 */
	public void createSchema(String index, String schemaJson) throws IOException {
		String schema = new String(Files.readAllBytes(getPath(schemaJson)));
		if(!indexExists(index)){
			performSynchRequest(Arrays.asList(index), null, schema, "PUT");
			LOG.debug("schema for " + index + " created");
		}
	}
	
	/**
	 * Resolves under PMS_HOME/config/es. Callers pass names that start with config/, so
	 * "config/alert_schema.json" ends up at PMS_HOME/config/es/config/alert_schema.json.
	 */
	public Path getPath(String fileName) {
		return Paths.get(Constants.PMS_HOME+File.separator+"config"+File.separator+"es"+File.separator+fileName);
	}
	
	/**
	 * Errors here are logged rather than thrown, so setup goes on to create the indices.
	 */
	private void createIndexTemplate(){
		try {
			String content = new String(Files.readAllBytes(getPath("config/index_template_request.json")));
			if(!indexExists("_template/request-template")){
				performSynchRequest(Arrays.asList("_template/request-template"), null, content, "POST");
				LOG.debug("request template created");
			}
		}catch(Exception e){
			LOG.error("Exception occurred while creating the index template", e);
		}
	}

	
	/**
	 * Each template is stored under its file name minus the last five characters (the ".json"
	 * length), so "alerts.json" becomes _search/template/alerts. A read error stops the loop
	 * before STATUS_STARTED is set. Failed POSTs return null without throwing, so they do not hold
	 * back the status.
	 */
	public void writeSearchQueryTemplatesToES(){
		List<String> searchTemplateNames = this.clientHelper.getSearchQueryTemplateNames();
		Iterator<String> it = searchTemplateNames.iterator();
		try{
			LOG.debug("Pushing Search Templates to Elastic Search");
			while(it.hasNext()){
				String fileName = it.next();
				LOG.debug(fileName);
				String searchTemplate = new String(Files.readAllBytes(clientHelper.
						getPath(ClientConstants.TEMPLATES +fileName)));
				performSynchRequest(Arrays.asList("_search/template/"+
								fileName.substring(0,fileName.length()-5)),null,searchTemplate,"POST");
			}
			LOG.debug("Search Templates pushed to Elastic Search");
			INSTANCE.setStatus(STATUS_STARTED);

		}catch(IOException ex){
			LOG.error("Error while writing SearchTemplates to Elastic search", ex);
		}
	}
	
	// Retries on connection failures and exits the process when Elasticsearch stays unreachable
	public boolean indexExists(String index){
		Response response=null;
		int retryCount = 0;
		// Only ConnectException and UnknownHostException advance retryCount, each after a 6 s
		// pause, so six such failures (about 36 s of waiting) end the loop. Only the first one
		// logs the retry message.
		while(retryCount < 6) {
			try {
				response = restSynchClient.performRequest("GET", index, Collections.<String,String>emptyMap(),  new Header[0]);
				if(response.getStatusLine().getStatusCode()==ClientConstants.STATUS_OK) {
					if(!elasticSearchUp) {
						LOG.info(Messages.getString("ElasticSearchClient.elasticsearch_connected"));
						elasticSearchUp = true;
					}
					return true;
				} else {
					continue;
				}
			} catch (IOException e) {
				// Any other IOException, such as an error status the client raises as an exception
				// for a missing path, is treated as the index or document not existing.
				if(e instanceof ConnectException || e instanceof UnknownHostException) {
					try {
						Thread.sleep(6000);
					} catch (InterruptedException e1) {
					}
					if(retryCount == 0) {
						LOG.error(Messages.getString("ElasticSearchClient.elasticsearch_retry_exception"));
					}
					retryCount++;
				}else {
					LOG.debug(index + " does not exists");
					LOG.debug(e);
					return false;
				}
			}
		}
		LOG.error(Messages.getString("ElasticSearchClient.elasticsearch_unavailable_exception"));
		// Exits the JVM with status 0 after the unavailable message.
		System.exit(0);
		return false;
	}

	/**
	 * Same request as the five-argument overload. filter_path is concatenated as given and only
	 * passes through encodeURL, so it must already be valid in a query string.
	 */
	public String query(String path, String template, String queryString, String filter_path){
		String responseJson = "";
		Response response = null;
		if(filter_path == null)
			response = performSynchRequest(Arrays.asList(path, template, "_search/template"), "?ignore_unavailable=true", queryString, "POST");
		else
			response = performSynchRequest(Arrays.asList(path, template, "_search/template"), "?filter_path="+filter_path+"&ignore_unavailable=true", queryString, "POST");
		try{
			responseJson = EntityUtils.toString(response.getEntity());
		}catch(Exception ex){
			LOG.debug("error while deserialization of query response", ex);
		}
		return responseJson;
	}
	
	/**
	 * Partial update through POST /path/type/id/_update; data must be an update body such as
	 * {"doc": {...}}. Returns null on failure.
	 */
	public Response updateDocument(String path, String type, String id, String data){
		LOG.debug("sending update request");
		return performSynchRequest(Arrays.asList(path, type, id, "_update"), null, data, "POST");
	}
	
	/**
	 * conflicts=proceed makes Elasticsearch count version conflicts and carry on instead of
	 * aborting the whole update.
	 */
	public Response updateByQuery(String index, String type, String data){
		return performSynchRequest(Arrays.asList(index, type, "_update_by_query?conflicts=proceed"), null, data, "POST");
	}
	
	/**
	 * Fire-and-forget: the outcome is only logged by callAsynch. refresh=true makes the deletions
	 * visible to searches that follow.
	 */
	public void deleteByQuery(String index, String type, String data){
		callAsynch(Arrays.asList(index, type,"_delete_by_query?conflicts=proceed&refresh=true"),data, "POST");
	}

	/**
	 * Blocking variant of deleteByQuery that returns the response, or null on failure.
	 */
	public Response deleteByQuerySynch(String index, String type, String data) {
		return performSynchRequest(Arrays.asList(index, type, "_delete_by_query?conflicts=proceed&refresh=true"), null, data, "POST");
	}
	
	/**
	 * POST with an explicit id indexes the whole body as the document, creating it or replacing it
	 * entirely.
	 */
	public Response upsert(String index, String type, String id, String requestBody) {
		LOG.debug("sending update reuqest" + index + " " + type + " "+ id + " " + requestBody );
		Response response = performSynchRequest(Arrays.asList(index, type, id), null, requestBody, "POST");
		return response;
	}
	
	public Response callMethod(List urlParts,String query,String method){
		return performSynchRequest(urlParts, null, query, method);
	}
	
	/**
	 * Returns the raw response body, or null when the body cannot be read.
	 */
	public String _callMethod(List urlParts,String queryParams,String query,String method){
		try {
			return EntityUtils.toString(performSynchRequest(urlParts, queryParams, query, method).getEntity());
		} catch (ParseException | IOException e) {
			LOG.debug("error while making call ", e) ;			
			return null;
		}
	}
	

	/**
	 * Always sends POST; the third argument is only used as a comma-separated list of indices to
	 * delete after a successful snapshot. For a force merge such as ["idx",
	 * "_forcemerge?max_num_segments=1"], replicas are set to 0 before the merge and back to 1 only
	 * on success. For ["_snapshot", "repo", "snap1"], the URL becomes
	 * /_snapshot/repo/snap1?wait_for_completion=true, so the callback fires when the snapshot is
	 * complete. urlParts needs at least two elements for the log lines.
	 */
	public void callAsynch(List<String> urlParts,String requestBody, String indices){
		NStringEntity entity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
		if(urlParts.contains("_forcemerge?max_num_segments=1")) {
			String replicaSetting = "{ \"number_of_replicas\": 0 }";
			callMethod(Arrays.asList(urlParts.get(0), "_settings"),replicaSetting,"PUT");
		}
		String url = "";
		for(String part : urlParts) {
			url = url + "/"+part;
		}
		if(urlParts.contains("_snapshot")) {
			url = url+"?wait_for_completion=true";
		}
		// Callbacks run on the asynchronous client's threads and make blocking calls through the
		// synchronous client.
		restAsynchClient.performRequestAsync("POST", url, Collections.<String,String>emptyMap(), entity, new ResponseListener() {
			@Override
			public void onSuccess(Response resp) {
				LOG.debug("api "+urlParts.get(0)+"/"+urlParts.get(1)+" call successful");
				if(urlParts.contains("_forcemerge?max_num_segments=1")) {
					String replicaSetting = "{ \"number_of_replicas\": 1 }";
					callMethod(Arrays.asList(urlParts.get(0), "_settings"),replicaSetting,"PUT");
				}
				if(urlParts.contains("_snapshot")) {
					String[] indexList = indices.split(",");
					for(String index : indexList) {
						deleteIndex(index);
					}
					raiseSnapshotSuccessfulAlert(urlParts.get(2), UUID.randomUUID());
				}
			}
			@Override
			public void onFailure(Exception ex) {
				// The fallback text is used only for the log; the failure alert receives
				// getFailureMessage's result, which may be null.
				String failureReason = getFailureMessage(ex);
				if(failureReason == null)
					failureReason = "Reason not available.";
				LOG.debug("api "+urlParts.get(0)+"/"+urlParts.get(1)+" call failed. reason : "+failureReason);
				if(urlParts.contains("_snapshot")) {
					raiseSnapshotFailedAlert(urlParts.get(2), UUID.randomUUID(), getFailureMessage(ex));
				}				
			}
		});
	}
	
	/**
	 * Joins names with commas, so ["a", "b"] gives "a,b".
	 */
	private String getIndicesStringFromList(List<String> indices) {
		return indices.stream().collect(Collectors.joining(","));
	}
	
	/**
	 * Stores an unread, active recovery notification in alerts/notification under a freshly
	 * generated alert id, naming the snapshot.
	 */
	private void raiseSnapshotSuccessfulAlert(String snapshotName, UUID uuid) {
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setSnapshotName(snapshotName);
		notification.setCriterion(Messages.getString("ElasticSearchClient.snapshot_success_criterion"));
		notification.setMessage(snapshotName+Messages.getString("ElasticSearchClient.snapshot_success_message"));
		notification.setName(Messages.getString("ElasticSearchClient.snapshot_success_name"));
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setType("recovery");
		notification.setRecoveryAlert(true);
		upsert("alerts", "notification", notification.getAlertId().toString(), JSONConverter.INSTANCE.toJsonString(notification));
	}
	
	/**
	 * Like the success alert, but not marked as recovery and with the failure cause appended to
	 * the message.
	 */
	private void raiseSnapshotFailedAlert(String snapshotName, UUID uuid, String cause) {
		Notification notification = new Notification();
		notification.setAlertId(UUID.randomUUID());
		notification.setSnapshotName(snapshotName);
		notification.setCriterion(Messages.getString("ElasticSearchClient.snapshot_failed_criterion"));
		notification.setMessage(snapshotName+Messages.getString("ElasticSearchClient.snapshot_failed_message")+cause);
		notification.setName(Messages.getString("ElasticSearchClient.snapshot_failed_name"));
		notification.setRead(false);
		notification.setTimeStamp(System.currentTimeMillis());
		notification.setAlertState("Active");
		notification.setType(Messages.getString("ElasticSearchClient.snapshot_failed_type"));
		notification.setRecoveryAlert(false);
		upsert("alerts", "notification", notification.getAlertId().toString(), JSONConverter.INSTANCE.toJsonString(notification));		
	}
	
	/**
	 * Returns the full GET response JSON, including metadata such as _id and _source, or null on
	 * any failure.
	 */
	public String get(String index, String type, String id) {
		String responseJson = null;
		Response response = null;
		response = performSynchRequest(Arrays.asList(index, type, id), null, null, "GET");
		try {
			responseJson = EntityUtils.toString(response.getEntity());
		} catch (Exception ex) {
			LOG.debug("error in get request : " + index +"/"+ type+"/"+id, ex);
			LOG.debug(ex.getStackTrace());
		}
		return responseJson;
	}
	
	/**
	 * Parameters are appended as given; only encodeURL escapes them.
	 */
	public String get(String index, String type, String id, List<String> paramNames, List<String> paramValues) {
		String responseJson = null;
		Response response = null;
		String queryString = getQueryString(paramNames, paramValues);
		response = performSynchRequest(Arrays.asList(index, type, id), queryString, null, "GET");
		try {
			responseJson = EntityUtils.toString(response.getEntity());
		} catch (Exception ex) {
			LOG.debug("error in get request : " + index +"/"+ type+"/"+id, ex);
			LOG.debug(ex.getStackTrace());
		}
		return responseJson;
	}
	
	/**
	 * Pairs names and values by position, so names [a, b] with values [1, 2] give "?a=1&b=2", and
	 * empty lists give "?". values must have at least as many entries as names.
	 */
	private String getQueryString(List<String> paramNames, List<String> paramValues) {
		String queryString = "?";
		for(int i=0 ; i < paramNames.size() ; i++) {
			queryString = queryString+paramNames.get(i)+"="+paramValues.get(i);
			if(i!= paramNames.size()-1)
				queryString = queryString + "&";
		}
		return queryString;
	}

	/**
	 * A missing document produces an error status that the client raises as an exception, leaving
	 * the response null. So false means not found or unreachable, and any returned response counts
	 * as existing.
	 */
	public boolean checkDocumentExists(String index, String type, String documentId) {
		Response response = performSynchRequest(Arrays.asList(index, type, documentId), null, null, "GET");
		if(response == null)
			return false;
		return true;
	}

	/**
	 * Only a 200 response counts as deleted; failures and other statuses return false.
	 */
	public boolean deleteDocument(String index, String type, String documentId) throws PMTGenericException {
		Response response = performSynchRequest(Arrays.asList(index, type, documentId), null, null, "DELETE");
		if(response != null && response.getStatusLine().getStatusCode() == ClientConstants.STATUS_OK)
			return true;
		return false;
	}

	public boolean deleteIndex(String index) {
		Response response = performSynchRequest(Arrays.asList(index), null, null, "DELETE");
		if(response != null && response.getStatusLine().getStatusCode() == ClientConstants.STATUS_OK)
			return true;
		return false;
	}

	/**
	 * Returns the document's _source with its _id added as "id", so {"_id":"x","_source":{"a":1}}
	 * becomes {"a":1,"id":"x"}. Passes null through when the GET failed.
	 */
	public String getSource(String index, String type, String id){
		String response = get(index,type,id);
		if(response == null){
			return response;
		}else{
			JSONObject object = new JSONObject(response);
			JSONObject obj = object.getJSONObject("_source");
			obj.put("id",object.get("_id"));
			return obj.toString();
		}
	}
	
	/**
	 * Null parts are skipped, so ["a", null, "b"] builds /a/b. queryString is appended verbatim
	 * and must start with "?". The whole URL is escaped once before sending. Any success marks
	 * Elasticsearch up. Connect and unknown-host failures mark it down, while other failures leave
	 * the flag as it was. Every exception results in a null return, which callers check instead of
	 * catching.
	 */
	public Response performSynchRequest(List<Object> urlParts, String queryString, String requestBody, String method) {
		long start = System.currentTimeMillis();
		String url = "";
		for (Object part : urlParts) {
			if (part != null) {
				url = url + "/" + part;
			}
		}
		if (queryString != null)
			url = url + queryString;
		Response response = null;
		NStringEntity entity = null;
		if (requestBody != null) {
			entity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
		}
		url = encodeURL(url);
		try {
			if (entity != null)
				response = restSynchClient.performRequest(method, url, Collections.<String, String>emptyMap(), entity, new Header[0]);
			else
				response = restSynchClient.performRequest(method, url,Collections.<String, String>emptyMap(), new Header[0]);
			GlobalConfig.INSTANCE.setElasticSearchUp(true);
		} catch (Exception ex) {
			if(ex instanceof ConnectException || ex instanceof UnknownHostException) {
				GlobalConfig.INSTANCE.setElasticSearchUp(false);				
			}
			if(ex.getMessage() != null) {
				// A failed two-part call containing _snapshot, such as ["_snapshot", "repo"], is
				// treated as a repository registration, so GlobalConfig records the repository as
				// invalid together with the parsed reason.
				if(urlParts.size() == 2 && urlParts.contains("_snapshot")) {
					String failureReason = getFailureMessage(ex);
					GlobalConfig.INSTANCE.setInvalidRepo(true);
					GlobalConfig.INSTANCE.setRepoCreationFailureReason(failureReason);
				}
			}
			LOG.debug("error in calling /" + method + " " + url, ex);
		}
		if (requestBody != null) {
			LOG.debug(method + " Query " + requestBody + "\nTime Taken : " + (System.currentTimeMillis() - start));
		} else {
			LOG.debug(method + " " + url + "\nTime Taken : " + (System.currentTimeMillis() - start));
		}
		return response;
	}
	
	/**
	 * The code expects the error response JSON on the second line of the exception message. It
	 * prefers the first caused_by.reason, falls back to the first reason, and keeps only that
	 * text's first line. Returns null when neither can be found, since every Throwable is caught.
	 */
	private String getFailureMessage(Exception ex) {
		String failureReason = null;
		try {
			failureReason=JSONConverter.INSTANCE.toJson(ex.getMessage().split("\n")[1]).findValue("caused_by").findValue("reason").asText(null).split("\n")[0];
		} catch(Throwable e) {
			try {
				failureReason=JSONConverter.INSTANCE.toJson(ex.getMessage().split("\n")[1]).findValue("reason").asText(null).split("\n")[0];										
			}catch(Throwable e1) {								
			}
		}
		return failureReason;
	}
	
	/**
	 * Guava's fragment escaper leaves /, ?, = and & intact but escapes spaces and %; "/a b"
	 * becomes "/a%20b", and text that is already percent-encoded gets encoded a second time.
	 */
	private String encodeURL(String url) {
		return UrlEscapers.urlFragmentEscaper().escape(url);		
	}
	
	/**
	 * Walks config/updateMapping recursively. A file named <index>__<type>.json, such as
	 * alerts__notification.json, is PUT as the mapping of that type, but only if the index exists.
	 * Names starting with request-data- go to the current day's index instead. Each file has its
	 * own try block, so one bad file does not stop the others.
	 */
	private void updateSchema() throws IOException {
		Files.walk(getPath("config/updateMapping")).filter( path -> Files.isRegularFile(path)).forEach(file -> {
			try {
				String fileName = file.getFileName().toString();
				String[] paths = fileName.split("__");
				String index = paths[0];
				String type = paths[1].substring(0, paths[1].indexOf("."));
				if(index.startsWith("request-data-"))
					index = CommonUtil.getCurrentDayIndex();
				String schema = new String(Files.readAllBytes(file));
				if(indexExists(index)) {
					performSynchRequest(Arrays.asList(index, "_mapping", type), null, schema, "PUT");					
				}
			} catch(Exception e) {
				LOG.error("Exception occurred while updating mapping", e);
			}
		});
	}
	
	/**
	 * Files are named <index>__<type>__<id>.json, such as
	 * configuration__generic_settings__default.json, and are applied only to existing indices. The
	 * file content is sent as a doc_as_upsert partial update, so a missing document is created.
	 */
	private void updateData() throws IOException {
		Files.walk(getPath("config/updateData")).filter( path -> Files.isRegularFile(path)).forEach(file -> {
			try {
				String fileName = file.getFileName().toString();
				String[] paths = fileName.split("__");
				String index = paths[0];
				String type = paths[1];
				String id = paths[2].substring(0, paths[2].indexOf("."));
				if(indexExists(index)) {
					JsonNode json = JSONConverter.INSTANCE.toJson(INSTANCE.getSource(index, type, id));
					String data = new String(Files.readAllBytes(file));
					JsonNode dataJson = JSONConverter.INSTANCE.toJson(data);
					Map<String, Object> doc = new HashMap<>();
					doc.put("doc", dataJson);
					doc.put("doc_as_upsert", true);
					String body = JSONConverter.INSTANCE.toJsonString(doc);
					// Only the file's first top-level field is checked. Once the stored document
					// has that field, the file is not applied again, even if other fields in it
					// are absent.
					if(json == null || json.get(dataJson.fieldNames().next()) == null) {
						updateDocument(index, type, id, body);
					}
				}
			} catch(Exception e) {
				LOG.error("Exception occurred while updating default data", e);
			}
		});
	}
	
}
