package com.adobe.pms.service.url;

import com.adobe.pms.bean.GenericURLBucket;
import com.adobe.pms.bean.RequestData;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.Messages;
import com.adobe.pms.dao.TemplateDao;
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
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class {@link GenericURLServiceImpl} provides APIs to fetch
 * information about the URL
 */

@Path("/url")
@Api(value = "generic url service")
public class GenericURLServiceImpl implements GenericURLService {

	/**
	 * The DAO is looked up once per service instance under the key "template", and every query
	 * below goes through it.
	 */
	TemplateDao templateDao = (TemplateDao) DaoFactory.getDao("template");
	/**
	 * Static, so one token is shared by all instances and requests. It names the list currently
	 * held in distinctUrlList.
	 */
	private static UUID scrollToken = null;
	/**
	 * Static result of the last full fetch. Later calls that send the matching scroll_token with
	 * get_cached_result=true page through it without querying again.
	 */
	private static List<GenericURLBucket> distinctUrlList=null;
	/**
	 * The page served by the most recent call. When paging applies it is a view onto
	 * distinctUrlList.
	 */
	private List<GenericURLBucket> subList=null;
	/** The LOG. */
	final static Logger LOG = LogManager
			.getLogger(GenericURLServiceImpl.class);

	/**
	 * This method provides list of URL
	 * 
	 * @param clusterId
	 *            the cluster id
	 * @param siteId
	 *            the site id
	 * @param instanceId
	 *            the instance id
	 * @param requestType
	 *            the request type
	 * @param applicationName
	 *            the application name
	 * @param attachment
	 *            the attachment
	 * @param source
	 *            the source
	 * @param component
	 *            the component
	 * @param statusCode
	 *            the status code
	 * @param url
	 *            the external url
	 * @param webService
	 *            the web service
	 * @param domain
	 *            the domain
	 * @param ntlmDomain
	 *            the ntlm domain
	 * @param authType
	 *            the auth type
	 * @param workstation
	 *            the workstation
	 * @param db
	 *            the db
	 * @param sql
	 *            the sql
	 * @param dataSourcesList
	 *            the data sources list
	 * @param queryType
	 *            the query type
	 * @param queryName
	 *            the query name
	 * @param isCached
	 *            the is cached
	 * @param dataSourceName
	 *            the data source name
	 * @param minTime
	 *            the min time
	 * @param maxTime
	 *            the max time
	 * @param timeInterval
	 *            the time interval, used when min time equals max time
	 * @param getCachedResult
	 *            the get cached result
	 * @param pageNumber
	 *            the page number
	 * @param pageSize
	 *            the page size
	 * @param token
	 *            the token
	 * @param sortField
	 *            the sort field
	 * @param sortOrder
	 *            the sort order
	 * @param sortMetric
	 *            the sort metric
	 * @return the list of url
	 */
	@SuppressWarnings("unchecked")
	/* (non-Javadoc)
	 * @see com.adobe.pms.service.url.GenericURLService#getURLList(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, int, int, java.util.UUID, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@GET
	@Path("/list")
	@ApiOperation(value = "get Unique URL's list for all kinds of filters")
	@Produces(MediaType.APPLICATION_JSON)
	public List<JsonNode> getURLList(
			@QueryParam("cluster_id") String clusterId,
			@QueryParam("group_id") String groupId,
			@QueryParam("instance_id") String instanceId,
			@QueryParam("request_type") String requestType,
			@QueryParam("site_id") String siteId,
			@QueryParam("application_name") String applicationName,
			@QueryParam("apps_list") List<String> applicationsList,
			@QueryParam("rest") String rest, @QueryParam("soap") String soap,
			@QueryParam("rpc") String rpc,
			@QueryParam("http_method") String httpMethod,
			@QueryParam("profiling_id") String profilingId,
			@QueryParam("response_code") String responseCode,
			@QueryParam("uri") String uri,
			@QueryParam("is_error") String isError,
			@QueryParam("is_time_out") String isTimeOut,
			@QueryParam("ext") String ext,
			@QueryParam("external_services_list") List<String> externalServicesList,
			@QueryParam("external_service_name") String externalServiceName,
			@QueryParam("file") String file,
			@QueryParam("server") String server,
			@QueryParam("attachment") String attachment,
			@QueryParam("action") String action,
			@QueryParam("directory") String directory,
			@QueryParam("method") String method,
			@QueryParam("multipart") String multipart,
			@QueryParam("source") String source,
			@QueryParam("component") String component,
			@QueryParam("status_code") String statusCode,
			@QueryParam("ext_url") String url,
			@QueryParam("webservice") String webService,
			@QueryParam("domain") String domain,
			@QueryParam("ntlm_domain") String ntlmDomain,
			@QueryParam("auth_type") String authType,
			@QueryParam("workstation") String workstation,
			@QueryParam("db") String db, @QueryParam("sql") String sql,
			@QueryParam("data_sources_list") List<String> dataSourcesList,
			@QueryParam("query_type") String queryType,
			@QueryParam("query_name") String queryName,
			@QueryParam("is_cached") String isCached,
			@QueryParam("data_source_name") String dataSourceName,
			@QueryParam("min_time") String minTime,
			@QueryParam("max_time") String maxTime,
			@QueryParam("time_interval") String timeInterval,
			@QueryParam("get_cached_result") Boolean getCachedResult,
			@QueryParam("page_number") int pageNumber,
			@QueryParam("page_size") int pageSize,
			@QueryParam("scroll_token") UUID token,
			@QueryParam("sort_field") String sortField,
			@QueryParam("sort_order") String sortOrder,
			@QueryParam("sort_metric") String sortMetric)
			throws PMTGenericException {

		// Holds either a single message node, or the page followed by the scroll token node.
		List<JsonNode> urlServiceResponse = new ArrayList<JsonNode>();
		List<Map<String, String>> externalServicesNamedList = null;
		List<Map<String, String>> dataSourcesNamedList = null;
		List<Map<String, String>> applicationsNamedList = null;

		// Filters that only make sense for database calls need db to be set. They are is_cached,
		// query_name, query_type, or data_source_name together with sql. Without db, the method
		// returns only the message "GenericURLServiceImpl.0" and runs no query.
		if (db == null
				&& ((isCached != null) || (queryName != null)
						|| (queryType != null) || ((dataSourceName != null) && (sql != null)))) {
			urlServiceResponse
					.add(JSONConverter.INSTANCE.toJson(Messages
							.getString("GenericURLServiceImpl.0")));
			return urlServiceResponse;
		}

		// A missing or empty list is passed on as null, never as an empty list. Each name is
		// wrapped as a {"name": value} map for the DAO.
		if (externalServicesList == null || externalServicesList.size() == 0) {
			externalServicesNamedList = null;
		} else {
			externalServicesNamedList = new ArrayList<Map<String, String>>();

			for (String externalService : externalServicesList) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("name", externalService);
				externalServicesNamedList.add(m);
			}
		}

		if (applicationsList == null || applicationsList.size() == 0) {
			applicationsNamedList = null;
		} else {
			applicationsNamedList = new ArrayList<Map<String, String>>();
			for (String app : applicationsList) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("name", app);
				applicationsNamedList.add(m);
			}
		}

		if (dataSourcesList == null || dataSourcesList.size() == 0) {
			dataSourcesNamedList = null;
		} else {
			dataSourcesNamedList = new ArrayList<Map<String, String>>();

			for (String dataSource : dataSourcesList) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("name", dataSource);
				dataSourcesNamedList.add(m);
			}
		}

		// urlList stays "true" unless db is "true", in which case it becomes null. urlCount is
		// always passed as "500".
		String urlList="true";
		String urlCount="500";
		if("true".equals(db)) {
			urlList=null;
			}
		
		// min_time must be present, and both times must parse as long. When the two are equal, the
		// range is widened to minTime plus time_interval. For example, min 1000 with "5m" gives
		// max 301000.
		if(minTime.equals(maxTime)) {
			maxTime=getMaxTime(Long.parseLong(minTime), Long.parseLong(maxTime),timeInterval).toString();
		}
		
		/**
		 * Need to fetch the data based on the filters if 
		 * 1. getCachedResult is null or false 
		 * 2. getCachedResult is true and
		 *  a. uuid is null  
		 *  b. uuid passed the service is different from the one hold by the server 
		 */
		// The shared list and its token are read and written together, and this request goes on
		// with its own copies, so a concurrent fetch cannot hand it another request's rows or token.
		List<GenericURLBucket> urls;
		UUID urlsToken;
		synchronized (GenericURLServiceImpl.class) {
			urls = distinctUrlList;
			urlsToken = scrollToken;
		}
		if (!(getCachedResult != null && getCachedResult)
				||  token== null || !token.equals(urlsToken)) {
			

			// A fetch replaces the shared list for every caller. Any token issued earlier no
			// longer matches, so its next cached request fetches again.
			urls = templateDao.getURLsList(clusterId, groupId,
					instanceId, requestType, siteId, applicationName,
					applicationsNamedList, rest, soap, rpc, httpMethod,
					responseCode, uri, isError, isTimeOut, ext,
					externalServicesNamedList, externalServiceName, file,
					server, attachment, action, directory, method, multipart,
					source, component, statusCode, url, webService, domain,
					ntlmDomain, authType, workstation, db, sql,
					dataSourcesNamedList, queryType, queryName, isCached,
					dataSourceName, minTime, maxTime,profilingId,
					urlList, urlCount,sortField,sortOrder,sortMetric);
			
			// A new token is issued after every fetch, even when the results are identical.
			urlsToken = UUID.randomUUID();
			synchronized (GenericURLServiceImpl.class) {
				distinctUrlList = urls;
				scrollToken = urlsToken;
			}

		}
		/**
		 * Pagination - Implementing manually
		 */
		if(pageSize > 0 && urls.size()>pageSize) {
			// page_number is zero-based. The start is clamped to the list size, so a page past the
			// end is empty. With 23 items and size 10, page 2 gives 20..23 and page 5 gives
			// 23..23. A list no longer than page_size, or a request without page_size, gets the
			// whole list, whatever the page number.
			int fromIndex = Math.min(pageNumber*pageSize, urls.size());
			subList=urls.subList(fromIndex ,Math.min(fromIndex+pageSize, urls.size()));
		}else {
			subList=urls;
		}
		
		
		
		
		
		// The page is serialized to a string and read back as a JsonNode before it is returned.
		JsonNode response = JSONConverter.INSTANCE
				.toJson(JSONConverter.INSTANCE.toJsonString(subList));
		// Sending this token back with get_cached_result=true fetches other pages of the same
		// list.
		JsonNode scrollTokenNode = JSONConverter.INSTANCE.getNode("scroll_token", urlsToken);

		urlServiceResponse.add(response);
		urlServiceResponse.add(scrollTokenNode);
		return urlServiceResponse;

	}

	/**
	 * A null interval leaves maxTime unchanged. An interval whose number cannot be parsed is
	 * logged and replaced by 60000 ms.
	 */
	private Long getMaxTime(Long minTime, Long maxTime, String timeInterval) {
    	if(timeInterval==null) {
    		return maxTime;
    	}
    	// Fallback of one minute, used only when parsing fails.
    	long diff=60000;
    	try {
			diff=getMillisFromTimeInterval(timeInterval);
		} catch (PMTGenericException ex) {
			LOG.error("error while getting millis from time_interval  ",ex);
		}
    	return minTime+diff;
	}

	/**
	 * Only the last character is read as the unit: d, h, m or s, in any case. Everything before it
	 * must parse as an int. For example, "2h" gives 2*60*60*1000 = 7200000. An unrecognised unit
	 * leaves the number as seconds.
	 */
	protected long getMillisFromTimeInterval(String timeInterval) throws PMTGenericException{
    	int length=timeInterval.length();
    	String unit = timeInterval.substring(length-1).toLowerCase();
    	long seconds = 1;
		try {
			seconds = Integer.parseInt(timeInterval.substring(0,length-1));
		} catch (NumberFormatException e) {
			throw new PMTGenericException(Messages.getString("AbstractDao.15"));
		}
    	if(unit.startsWith("d"))
    		seconds = seconds*24*60*60;
    	else if(unit.startsWith("h"))
    		seconds = seconds*60*60;
    	else if(unit.startsWith("m"))
    		seconds = seconds*60;
	
		// The multiplication happens in long, so large day counts do not wrap at int range.
		return seconds * 1000;
	}

	/**
	 * Gets the execution detail.
	 * 
	 * @param id
	 *            the id
	 * @param index
	 *            the index
	 * @param instanceId
	 *            the instance id
	 * @param codeProfiler
	 *            the code profiler
	 * @return the execution detail
	 */
	@SuppressWarnings("unchecked")
	/* (non-Javadoc)
	 * @see com.adobe.pms.service.url.GenericURLService#getExecutionDetail(java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean)
	 */
	@Override
	@GET
	@Path("/execution")
	@ApiOperation(value = "get Execution details for particular call")
	@Produces(MediaType.APPLICATION_JSON)
	public List<JsonNode> getExecutionDetail(
			@QueryParam("execution_id") String id,
			@QueryParam("index") String index,
			@QueryParam("instance_id") String instanceId,
			@QueryParam("code_profiler") Boolean codeProfiler)
			throws PMTGenericException {

		// Both execution_id and index are required, and the check runs before any lookup.
		if (index == null || id == null) {
			throw new PMTGenericException(
					Messages.getString("GenericURLServiceImpl.1"));
		}

		String callDetail = null;
		// With code_profiler true the full stored document is fetched. Otherwise the code_flow and
		// variables fields are left out through _source_exclude.
		if (codeProfiler != null && codeProfiler) {
			callDetail = templateDao.getRequestDataForExecution(index, id, null,
					null);
		} else {
			callDetail = templateDao.getRequestDataForExecution(index, id,
					Arrays.asList("_source_exclude"),
					Arrays.asList("code_flow,variables"));
		}

		// The "_source" part is mapped to RequestData. Its instance and time window select the
		// non-request data.
		JsonNode jsonNode = JSONConverter.INSTANCE.getJsonNode(callDetail,
				Arrays.asList("_source"));
		RequestData requestData = JSONConverter.INSTANCE.getOneNode(jsonNode,
				RequestData.class);
		List<JsonNode> response = new ArrayList<>();

		if (requestData != null) {
			// When present, the non-request data comes first in the response. codeProfiler is
			// passed through as given, and may be null.
			response.add(templateDao.getNonRequestDataForExecution(
					requestData.getInstanceId(),
					requestData.getRequestStartTime(),
					requestData.getRequestEndTime(), codeProfiler));
		}

		// The raw call detail is always the last element, even when no RequestData was found.
		response.add(JSONConverter.INSTANCE.toJson(callDetail));

		return response;
	}
}
