/*
 * Rejects REST requests with 412 Precondition Failed while the Elasticsearch datastore is down or
 * is not the application's own cluster. URIs containing login, status or reset-pmt, and OPTIONS
 * requests, are let through. JAX-RS injects the servlet request before filter runs.
 * isWhiteListedRequest reads the injected request's URI and method, and GlobalConfig supplies the
 * two datastore flags, which are checked in order.
 */
package com.adobe.pms.filter;

import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.settings.GlobalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ElasticSearchStatusFilter implements ContainerRequestFilter {

	/**
	 * Each entry is matched as a substring anywhere in the request URI, so /api/cluster/status/1
	 * and /loginHistory both bypass the datastore checks.
	 */
	final List<String> whiteListedUris = new ArrayList<String>(Arrays.asList("login","status", "reset-pmt"));
	
	@Context
	private ResourceInfo resourceInfo;
	
    @Context
    HttpServletRequest httpServletRequest;
    
    @Context
	HttpServletResponse httpServletResponse;
    
	/*
	 * Aborts non-whitelisted, non-OPTIONS requests with PRECONDITION_FAILED
	 * when the ES datastore is down or is not the own datastore.
	 */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		
		// OPTIONS preflight requests skip the datastore checks, so CORS negotiation still succeeds
		// while Elasticsearch is unavailable.
		if(isWhiteListedRequest() || requestContext.getMethod().indexOf("OPTIONS") != -1){
			return;
		}
		
	
		// The down check runs first, so when both flags are false the client gets the
		// datastore-down message rather than the invalid-datastore one.
		if (!GlobalConfig.INSTANCE.isElasticSearchUp()) {
			requestContext
					.abortWith(Response
							.status(Response.Status.PRECONDITION_FAILED)
							.entity(JSONConverter.INSTANCE.getNode(
									"message",
									Messages.getString("ElasticSearchStatusFilter.datastore_down_exception"))).build());
			return;
		} else if (!GlobalConfig.INSTANCE.isOwnElasticSearchConnected()) {
			requestContext
					.abortWith(Response
							.status(Response.Status.PRECONDITION_FAILED)
							.entity(JSONConverter.INSTANCE.getNode(
									"message",
									Messages.getString("ElasticSearchStatusFilter.invalid_datastore_exception"))).build());
			return;
		}

		
	}

	private boolean isWhiteListedRequest() {
		for (String url : whiteListedUris) {
			if (httpServletRequest.getRequestURI().indexOf(url) != -1) {
				return true;
			}
		}
		if(httpServletRequest.getMethod().indexOf("OPTIONS") != -1){ // check for CORS requests
			return true;
		}
		
		return false;
	}

}
