package com.adobe.pms.bean;

import com.adobe.pms.utils.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Request filter bean filled from JSON. Unknown properties are skipped instead of failing
 * deserialisation. Annotated fields use the snake_case JSON names, and the rest bind under their
 * own field names. Flags are kept as strings such as "true" rather than booleans, and several
 * setters transform what they are given instead of storing it as is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericUrlRequest {

	@JsonProperty("cluster_id")
	private String clusterId;

	@JsonProperty("group_id")
	private String groupId;

	@JsonProperty("instance_id")
	private String instanceId;

	@JsonProperty("request_type")
	private String requestType;

	@JsonProperty("site_id")
	private String siteId;

	@JsonProperty("application_name")
	private String applicationName;

	/**
	 * Declared as Object because setApplicationsList stores a converted value here, not the List
	 * it receives.
	 */
	@JsonProperty("applications_list")
	private Object applicationsList;

	@JsonProperty("http_method")
	private String httpMethod;

	@JsonProperty("profiling_id")
	private String profilingId;

	@JsonProperty("response_code")
	private String responseCode;

	@JsonProperty("uri")
	private String uri;

	@JsonProperty("is_error")
	private String isError;

	@JsonProperty("from_error")
	private String fromError;

	@JsonProperty("to_error")
	private String toError;

	@JsonProperty("is_time_out")
	private String isTimeOut;

	@JsonProperty("ext")
	private String ext;

	@JsonProperty("external_services_list")
	Object externalServicesList;

	@JsonProperty("external_service_name")
	private String externalServiceName;

	@JsonProperty("status_code")
	private String statusCode;

	@JsonProperty("ntlm_domain")
	private String ntlmDomain;

	@JsonProperty("auth_type")
	private String authType;

	@JsonProperty("data_sources_list")
	private Object dataSourcesList;

	@JsonProperty("query_type")
	private String queryType;

	@JsonProperty("query_name")
	private String queryName;

	@JsonProperty("is_cached")
	private String isCached;

	@JsonProperty("data_source_name")
	private String dataSourceName;

	@JsonProperty("min_time")
	private String minTime;

	@JsonProperty("max_time")
	private String maxTime;

	@JsonProperty("time_interval")
	private String timeInterval;

	@JsonProperty("sort_field")
	private String sortField;

	@JsonProperty("sort_order")
	private String sortOrder;

	@JsonProperty("sort_metric")
	private String sortMetric;

	/**
	 * Also written by setType, which sets it to "true" or null depending on db, and cleared by
	 * setDb for a database request. This can override a value bound from JSON.
	 */
	@JsonProperty("url_list")
	private String urlList;

	@JsonProperty("url_count")
	private String urlCount;

	@JsonProperty("graphql_operation_name")
	private String graphqlOperationName;

	@JsonProperty("graphql_service_name")
	private String graphqlServiceName;

	@JsonProperty("graphql_operation_type")
	private String graphqlOperationType;

	@JsonProperty("graphql_operation_id")
	private String graphqlOperationId;

	@JsonProperty("graphql_client")
	private String graphqlClient;

	private String url;
	private String graphql;
	private String webservice;
	private String domain;
	private String workstation;
	private String db;
	private String sql;
	private String rest;
	private String soap;
	private String rpc;
	private String file;
	private String server;
	private String attachment;
	private String action;
	private String directory;
	private String method;
	private String multipart;
	private String source;
	private String component;

	private String cloud;

	/**
	 * Declared as Object because setCloudServicesList stores a converted value here, not the List
	 * it receives.
	 */
	@JsonProperty("cloud_services_list")
	private Object cloudServicesList;

	/**
	 * Normalised by its setter to "true" or null, whatever string is supplied.
	 */
	@JsonProperty("include_tagattribute")
	private String includeTagattribute;
	
	@JsonProperty("cloud_service_name")
	private String cloudServiceName;
	
	private String object;
	private String bucket;
	private String container;
	private String queue;
	private String topic;
	private String subscription;
	private String mongodb;
	
	@JsonProperty("operation_type")
	private String operationType;
	
	private String errortype;
	
	@JsonProperty("index_type")
	private String indexType;
	
	/**
	 * Set to "true" by setType("thread").
	 */
	private String thread;
	
	/**
	 * Set to "true" by setType for "request" and for any unrecognised type.
	 */
	private String request;
	
	/**
	 * Set to "true" by setType("connector").
	 */
	private String connector;
	
	/**
	 * Set to "true" by setType("non-request").
	 */
	private String nonrequest;
	
	/**
	 * @return the indexType
	 */
	public String getIndexType() {
		return indexType;
	}

	/**
	 * @param indexType the indexType to set
	 */
	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	/**
	 * @return the thread
	 */
	public String getThread() {
		return thread;
	}

	/**
	 * @param thread the thread to set
	 */
	public void setThread(String thread) {
		this.thread = thread;
	}

	/**
	 * @return the request
	 */
	public String getRequest() {
		return request;
	}

	/**
	 * @param request the request to set
	 */
	public void setRequest(String request) {
		this.request = request;
	}

	/**
	 * @return the connector
	 */
	public String getConnector() {
		return connector;
	}

	/**
	 * @param connector the connector to set
	 */
	public void setConnector(String connector) {
		this.connector = connector;
	}

	/**
	 * @return the nonrequest
	 */
	public String getNonrequest() {
		return nonrequest;
	}

	/**
	 * @param nonrequest the nonrequest to set
	 */
	public void setNonrequest(String nonrequest) {
		this.nonrequest = nonrequest;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		// Marks which kind of record is wanted by setting one of four flags to "true". A null type
		// throws NullPointerException, because a switch on a String dereferences it. Any
		// unrecognised value is treated like "request" but only sets the request flag, so urlList
		// stays untouched.
		switch (type) {
		case "request":
			setRequest("true");
			// A plain request also turns on the URL list. The db check below may undo this.
			setUrlList("true");
			
			// This reads db as it stands when setType runs. If db is set afterwards, setDb drops
			// the URL list instead.
			if("true".equals(getDb())) {
				setUrlList(null);
			}
			break;
		case "non-request":
			setNonrequest("true");
			break;

		case "connector":
			setConnector("true");
			break;

		case "thread":
			setThread("true");
			break;
			
		// Unknown types fall back to the request flag alone. Unlike the "request" case, urlList is
		// neither set nor cleared here.
		default:
			setRequest("true");
			break;
		}
	}
	
	
	private String gc;

	/**
	 * Normalised by its setter from MINOR or MAJOR to a collector name. Other values are not
	 * stored.
	 */
	@JsonProperty("gc_type")
	private String gcType;

	/**
	 * Kept in its raw "min-max" form. The setter also splits it into gcMinTime and gcMaxTime.
	 */
	@JsonProperty("gc_duration")
	private String gcDuration;

	/**
	 * These have no JSON name of their own. They are filled only as a side effect of
	 * setGcDuration.
	 */
	private String gcMinTime;
	private String gcMaxTime;

	@JsonProperty("object_type")
	private String objectType;

	@JsonProperty("query_filter")
	private String queryFilter;

	/**
	 * @return the gc
	 */
	public String getGc() {
		return gc;
	}

	/**
	 * @param gc the gc to set
	 */
	public void setGc(String gc) {
		this.gc = gc;
	}

	/**
	 * @return the gcType
	 */
	public String getGcType() {
		return gcType;
	}

	/**
	 * @param gcType the gcType to set
	 */
	public void setGcType(String gcType) {
		// Matching ignores case, so "minor" and "Minor" both map. A null argument throws
		// NullPointerException here. Any value other than MINOR or MAJOR assigns nothing, so
		// gcType keeps its previous value, which is null on a fresh object.
		gcType = gcType.toUpperCase();
		switch(gcType) {
			case "MINOR" :
				// The field holds the collector name rather than the MINOR/MAJOR keyword the
				// caller passed.
				this.gcType = "PS Scavenge";
				break;
			case "MAJOR" :
				this.gcType = "PS MarkSweep";
				break;
		}
	}

	/**
	 * @return the gcDuration
	 */
	public String getGcDuration() {
		return gcDuration;
	}

	/**
	 * @param gcDuration the gcDuration to set
	 */
	public void setGcDuration(String gcDuration) {
		// Splits a "min-max" range into gcMinTime and gcMaxTime, and keeps the raw string in
		// gcDuration too. For example, "100-500" gives min "100" and max "500", while "100-*"
		// gives min "100" and a null max, meaning no upper bound. A value without "-", such as
		// "100", leaves both bounds as they were. A null argument throws NullPointerException at
		// the split.
		this.gcDuration = gcDuration;
		String[] bounds = this.gcDuration.split("-");
		// Only the first two parts are used, so "1-2-3" gives min "1" and max "2".
		if(bounds.length > 1) {
			this.gcMinTime = bounds[0];
			// "*" is the open upper bound and is stored as null rather than as the literal string.
			this.gcMaxTime = bounds[1].equalsIgnoreCase("*") ? null : bounds[1];
		}
	}
	
	public String getIncludeTagattribute() {
		return includeTagattribute;
	}

	public void setIncludeTagattribute(String includeTagattribute) {
		// Presence is what counts, not the value: any non-null string, including "false", is
		// stored as "true". Only null clears the flag.
		if(includeTagattribute != null) {
			this.includeTagattribute = "true";
		}
		else {
			this.includeTagattribute = null;
		}
	}
	
	

	/**
	 * @return the cloud
	 */
	public String getCloud() {
		return cloud;
	}

	/**
	 * @param cloud the cloud to set
	 */
	public void setCloud(String cloud) {
		this.cloud = cloud;
	}

	/**
	 * @return the cloudServicesList
	 */
	public Object getCloudServicesList() {
		return cloudServicesList;
	}

	/**
	 * @param cloudServicesList the cloudServicesList to set
	 */
	public void setCloudServicesList(List<String> cloudServicesList) {
		// The field is typed Object because it holds whatever CommonUtil.convertToNamedList
		// returns, not the List passed in. The getter hands back that converted form.
		this.cloudServicesList = CommonUtil.convertToNamedList(cloudServicesList);
	}

	/**
	 * @return the cloudServiceName
	 */
	public String getCloudServiceName() {
		return cloudServiceName;
	}

	/**
	 * @param cloudServiceName the cloudServiceName to set
	 */
	public void setCloudServiceName(String cloudServiceName) {
		this.cloudServiceName = cloudServiceName;
	}

	/**
	 * @return the operationType
	 */
	public String getOperationType() {
		return operationType;
	}

	/**
	 * @param operationType the operationType to set
	 */
	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	/**
	 * @return the object
	 */
	public String getObject() {
		return object;
	}

	/**
	 * @param object the object to set
	 */
	public void setObject(String object) {
		this.object = object;
	}

	/**
	 * @return the bucket
	 */
	public String getBucket() {
		return bucket;
	}

	/**
	 * @param bucket the bucket to set
	 */
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	/**
	 * @return the container
	 */
	public String getContainer() {
		return container;
	}

	/**
	 * @param container the container to set
	 */
	public void setContainer(String container) {
		this.container = container;
	}

	/**
	 * @return the queue
	 */
	public String getQueue() {
		return queue;
	}

	/**
	 * @param queue the queue to set
	 */
	public void setQueue(String queue) {
		this.queue = queue;
	}

	/**
	 * @return the topic
	 */
	public String getTopic() {
		return topic;
	}

	/**
	 * @param topic the topic to set
	 */
	public void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * @return the subscription
	 */
	public String getSubscription() {
		return subscription;
	}

	/**
	 * @param subscription the subscription to set
	 */
	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	/**
	 * @return the clusterId
	 */
	public String getClusterId() {
		return clusterId;
	}

	/**
	 * @param clusterId the clusterId to set
	 */
	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	/**
	 * @return the webservice
	 */
	public String getWebservice() {
		return webservice;
	}

	/**
	 * @param webservice the webservice to set
	 */
	public void setWebservice(String webservice) {
		this.webservice = webservice;
	}

	/**
	 * @return the urlList
	 */
	public String getUrlList() {
		return urlList;
	}

	/**
	 * @param urlList the urlList to set
	 */
	public void setUrlList(String urlList) {
		this.urlList = urlList;
	}

	/**
	 * @return the urlCount
	 */
	public String getUrlCount() {
		return urlCount;
	}

	/**
	 * @param urlCount the urlCount to set
	 */
	public void setUrlCount(String urlCount) {
		this.urlCount = urlCount;
	}

	/**
	 * @return the mongodb
	 */
	public String getMongodb() {
		return mongodb;
	}

	/**
	 * @param mongodb the mongodb to set
	 */
	public void setMongodb(String mongodb) {
		this.mongodb = mongodb;
	}

	/**
	 * @return the groupId
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return the instanceId
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * @param instanceId the instanceId to set
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * @return the requestType
	 */
	public String getRequestType() {
		return requestType;
	}

	/**
	 * @param requestType
	 *            the requestType to set
	 */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	/**
	 * @return the siteId
	 */
	public String getSiteId() {
		return siteId;
	}

	/**
	 * @param siteId
	 *            the siteId to set
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @param applicationName
	 *            the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return the rest
	 */
	public String getRest() {
		return rest;
	}

	/**
	 * @param rest
	 *            the rest to set
	 */
	public void setRest(String rest) {
		this.rest = rest;
	}

	/**
	 * @return the soap
	 */
	public String getSoap() {
		return soap;
	}

	/**
	 * @param soap
	 *            the soap to set
	 */
	public void setSoap(String soap) {
		this.soap = soap;
	}

	/**
	 * @return the rpc
	 */
	public String getRpc() {
		return rpc;
	}

	/**
	 * @param rpc
	 *            the rpc to set
	 */
	public void setRpc(String rpc) {
		this.rpc = rpc;
	}

	/**
	 * @return the httpMethod
	 */
	public String getHttpMethod() {
		return httpMethod;
	}

	/**
	 * @param httpMethod
	 *            the httpMethod to set
	 */
	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	/**
	 * @return the profilingId
	 */
	public String getProfilingId() {
		return profilingId;
	}

	/**
	 * @param profilingId
	 *            the profilingId to set
	 */
	public void setProfilingId(String profilingId) {
		this.profilingId = profilingId;
	}

	/**
	 * @return the responseCode
	 */
	public String getResponseCode() {
		return responseCode;
	}

	/**
	 * @param responseCode
	 *            the responseCode to set
	 */
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @param uri
	 *            the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * @return the isError
	 */
	public String getIsError() {
		return isError;
	}

	/**
	 * @param isError
	 *            the isError to set
	 */
	public void setIsError(String isError) {
		this.isError = isError;
	}

	/**
	 * @return the fromError
	 */
	public String getFromError() {
		return fromError;
	}

	/**
	 * @param fromError
	 *            the fromError to set
	 */
	public void setFromError(String fromError) {
		this.fromError = fromError;
	}

	/**
	 * @return the toError
	 */
	public String getToError() {
		return toError;
	}

	/**
	 * @param toError
	 *            the toError to set
	 */
	public void setToError(String toError) {
		this.toError = toError;
	}

	/**
	 * @return the isTimeOut
	 */
	public String getIsTimeOut() {
		return isTimeOut;
	}

	/**
	 * @param isTimeOut
	 *            the isTimeOut to set
	 */
	public void setIsTimeOut(String isTimeOut) {
		this.isTimeOut = isTimeOut;
	}

	/**
	 * @return the ext
	 */
	public String getExt() {
		return ext;
	}

	/**
	 * @param ext
	 *            the ext to set
	 */
	public void setExt(String ext) {
		this.ext = ext;
	}

	/**
	 * @return the externalServiceName
	 */
	public String getExternalServiceName() {
		return externalServiceName;
	}

	/**
	 * @param externalServiceName
	 *            the externalServiceName to set
	 */
	public void setExternalServiceName(String externalServiceName) {
		this.externalServiceName = externalServiceName;
	}

	/**
	 * @return the file
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @param file
	 *            the file to set
	 */
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * @return the server
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @param server
	 *            the server to set
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * @return the attachment
	 */
	public String getAttachment() {
		return attachment;
	}

	/**
	 * @param attachment
	 *            the attachment to set
	 */
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @return the directory
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * @param directory
	 *            the directory to set
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method
	 *            the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the multipart
	 */
	public String getMultipart() {
		return multipart;
	}

	/**
	 * @param multipart
	 *            the multipart to set
	 */
	public void setMultipart(String multipart) {
		this.multipart = multipart;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the component
	 */
	public String getComponent() {
		return component;
	}

	/**
	 * @param component
	 *            the component to set
	 */
	public void setComponent(String component) {
		this.component = component;
	}

	/**
	 * @return the statusCode
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode
	 *            the statusCode to set
	 */
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * This second accessor pair reads and writes the same webservice field as getWebservice and
	 * setWebservice. A value set through either pair is visible through both.
	 */
	public String getWebService() {
		return webservice;
	}

	/**
	 * Writes the same field as setWebservice. Whichever of the two runs last wins.
	 */
	public void setWebService(String webService) {
		this.webservice = webService;
	}

	/**
	 * @return the errortype
	 */
	public String getErrortype() {
		return errortype;
	}

	/**
	 * @param errortype the errortype to set
	 */
	public void setErrortype(String errortype) {
		this.errortype = errortype;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @param domain
	 *            the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @return the ntlmDomain
	 */
	public String getNtlmDomain() {
		return ntlmDomain;
	}

	/**
	 * @param ntlmDomain
	 *            the ntlmDomain to set
	 */
	public void setNtlmDomain(String ntlmDomain) {
		this.ntlmDomain = ntlmDomain;
	}

	/**
	 * @return the authType
	 */
	public String getAuthType() {
		return authType;
	}

	/**
	 * @param authType
	 *            the authType to set
	 */
	public void setAuthType(String authType) {
		this.authType = authType;
	}

	/**
	 * @return the workstation
	 */
	public String getWorkstation() {
		return workstation;
	}

	/**
	 * @param workstation
	 *            the workstation to set
	 */
	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}

	/**
	 * @return the db
	 */
	public String getDb() {
		return db;
	}

	/**
	 * @param db
	 *            the db to set
	 */
	public void setDb(String db) {
		this.db = db;
		// A database request has no URL list, whether type was bound before db or after it.
		if ("true".equals(db) && "true".equals(getRequest())) {
			setUrlList(null);
		}
	}

	/**
	 * @return the sql
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * @param sql
	 *            the sql to set
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * @return the queryType
	 */
	public String getQueryType() {
		return queryType;
	}

	/**
	 * @param queryType
	 *            the queryType to set
	 */
	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	/**
	 * @return the queryName
	 */
	public String getQueryName() {
		return queryName;
	}

	/**
	 * @param queryName
	 *            the queryName to set
	 */
	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}

	/**
	 * @return the isCached
	 */
	public String getIsCached() {
		return isCached;
	}

	/**
	 * @param isCached
	 *            the isCached to set
	 */
	public void setIsCached(String isCached) {
		this.isCached = isCached;
	}

	/**
	 * @return the dataSourceName
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * @param dataSourceName
	 *            the dataSourceName to set
	 */
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * @return the minTime
	 */
	public String getMinTime() {
		return minTime;
	}

	/**
	 * @param minTime
	 *            the minTime to set
	 */
	public void setMinTime(String minTime) {
		this.minTime = minTime;
	}

	/**
	 * @return the maxTime
	 */
	public String getMaxTime() {
		return maxTime;
	}

	/**
	 * @param maxTime
	 *            the maxTime to set
	 */
	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
	}

	/**
	 * @return the timeInterval
	 */
	public String getTimeInterval() {
		return timeInterval;
	}

	/**
	 * @param timeInterval
	 *            the timeInterval to set
	 */
	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}

	/**
	 * @return the sortField
	 */
	public String getSortField() {
		return sortField;
	}

	/**
	 * @param sortField
	 *            the sortField to set
	 */
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	/**
	 * @return the sortOrder
	 */
	public String getSortOrder() {
		return sortOrder;
	}

	/**
	 * @param sortOrder
	 *            the sortOrder to set
	 */
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * @return the sortMetric
	 */
	public String getSortMetric() {
		return sortMetric;
	}

	/**
	 * @param sortMetric
	 *            the sortMetric to set
	 */
	public void setSortMetric(String sortMetric) {
		this.sortMetric = sortMetric;

	}

	/**
	 * @return the applicationsList
	 */
	public Object getApplicationsList() {
		return applicationsList;
	}

	/**
	 * @param applicationsList
	 *            the applicationsList to set
	 */
	public void setApplicationsList(List<String> applicationsList) {
		// Stored in the converted form from CommonUtil.convertToNamedList, the same as the other
		// list setters. That is why the getter returns Object rather than List.
		this.applicationsList = CommonUtil.convertToNamedList(applicationsList);
	}

	/**
	 * @return the externalServicesList
	 */
	public Object getExternalServicesList() {
		return externalServicesList;
	}

	/**
	 * @param externalServicesList
	 *            the externalServicesList to set
	 */
	public void setExternalServicesList(List<String> externalServicesList) {
		// Stored in the converted form from CommonUtil.convertToNamedList, so
		// getExternalServicesList returns that form rather than the input list.
		this.externalServicesList = CommonUtil.convertToNamedList(externalServicesList);
	}

	/**
	 * @return the dataSourcesList
	 */
	public Object getDataSourcesList() {
		return dataSourcesList;
	}

	/**
	 * @param dataSourcesList
	 *            the dataSourcesList to set
	 */
	public void setDataSourcesList(List<String> dataSourcesList) {
		// Stored in the converted form from CommonUtil.convertToNamedList, so getDataSourcesList
		// returns that form rather than the input list.
		this.dataSourcesList = CommonUtil.convertToNamedList(dataSourcesList);
	}

	/**
	 * @return the objectType
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * @param objectType
	 *            the objectType to set
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * @return the queryFilter
	 */
	public String getQueryFilter() {
		return queryFilter;
	}

	/**
	 * @param queryFilter
	 *            the queryFilter to set
	 */
	public void setQueryFilter(String queryFilter) {
		this.queryFilter = queryFilter;
	}

	/**
	 * @return the graphqlOperationName
	 */
	public String getGraphqlOperationName() {
		return graphqlOperationName;
	}

	/**
	 * @param graphqlOperationName the graphqlOperationName to set
	 */
	public void setGraphqlOperationName(String graphqlOperationName) {
		this.graphqlOperationName = graphqlOperationName;
	}

	/**
	 * @return the graphqlServiceName
	 */
	public String getGraphqlServiceName() {
		return graphqlServiceName;
	}

	/**
	 * @param graphqlServiceName the graphqlServiceName to set
	 */
	public void setGraphqlServiceName(String graphqlServiceName) {
		this.graphqlServiceName = graphqlServiceName;
	}

	/**
	 * @return the graphqlOperationType
	 */
	public String getGraphqlOperationType() {
		return graphqlOperationType;
	}

	/**
	 * @param graphqlOperationType the graphqlOperationType to set
	 */
	public void setGraphqlOperationType(String graphqlOperationType) {
		this.graphqlOperationType = graphqlOperationType;
	}

	/**
	 * @return the graphqlOperationId
	 */
	public String getGraphqlOperationId() {
		return graphqlOperationId;
	}

	/**
	 * @param graphqlOperationId the graphqlOperationId to set
	 */
	public void setGraphqlOperationId(String graphqlOperationId) {
		this.graphqlOperationId = graphqlOperationId;
	}

	/**
	 * @return the graphqlClient
	 */
	public String getGraphqlClient() {
		return graphqlClient;
	}

	/**
	 * @param graphqlClient the graphqlClient to set
	 */
	public void setGraphqlClient(String graphqlClient) {
		this.graphqlClient = graphqlClient;
	}

	/**
	 * @return the graphql
	 */
	public String getGraphql() {
		return graphql;
	}

	/**
	 * @param graphql the graphql to set
	 */
	public void setGraphql(String graphql) {
		this.graphql = graphql;
	}
	
}
