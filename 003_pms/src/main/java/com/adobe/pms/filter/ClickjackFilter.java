package com.adobe.pms.filter;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Registered by name for the index page application: forbids framing the pages by other sites.
 */
public class ClickjackFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		responseContext.getHeaders().putSingle("X-Frame-Options", "SAMEORIGIN");
	}
}
