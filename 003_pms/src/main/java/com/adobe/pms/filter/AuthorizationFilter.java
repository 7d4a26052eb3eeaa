/*
 * Runs as a request filter before each JAX-RS resource method. An abort replaces the response with
 * a JSON body holding the key "message" and text from this package's bundle. A request that is not
 * aborted goes on unchanged.
 */
package com.adobe.pms.filter;

import com.adobe.pms.bean.User;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.security.RolesAllowed;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Applies RequestAccessPolicy and RolesAllowed: public paths pass; every other request needs the
 * session made at login and its PMS_COOKIE (401), the X-XSRF-Header given at login unless it is a
 * CSRF-exempt GET (403), and one of the roles the resource method or class allows (403).
 */
@Provider
public class AuthorizationFilter implements ContainerRequestFilter {

	private final RequestAccessPolicy policy = new RequestAccessPolicy();

	@Context
	ResourceInfo resourceInfo;

	@Context
	HttpServletRequest httpServletRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// The same canonical path feeds both the public check and the CSRF exemption, so the two
		// checks always agree on its form.
		String path = policy.canonicalPath(requestContext.getUriInfo().getPathSegments());
		if (policy.isPublic(path)) {
			return;
		}
		// getSession(false) creates no session, so a request without one is refused with 401
		// rather than given a new, empty session.
		HttpSession session = httpServletRequest.getSession(false);
		User user = session == null ? null : (User) session.getAttribute("user_details");
		if (user == null || !ServiceFactory.getAuthService().checkPMSCookie(httpServletRequest)) {
			abort(requestContext, Response.Status.UNAUTHORIZED, "AuthorizationFilter.no_session");
		} else if (!policy.isCsrfExempt(requestContext.getMethod(), path)
				&& !session.getAttribute("X-XSRF-Header").equals(requestContext.getHeaderString("X-XSRF-Header"))) {
			// Reached when the header is absent (null never equals the stored value) or differs
			// from the value stored at login.
			abort(requestContext, Response.Status.FORBIDDEN, "AuthorizationFilter.no_xsrf_header");
		} else {
			// A method-level annotation replaces the class-level one; the two lists are not
			// merged. When neither is present, any logged-in user passes.
			RolesAllowed roles = resourceInfo.getResourceMethod().getAnnotation(RolesAllowed.class);
			if (roles == null) {
				roles = resourceInfo.getResourceClass().getAnnotation(RolesAllowed.class);
			}
			// One shared role is enough: a user with viewer and admin passes where admin is
			// allowed. A user whose role list is null is refused wherever roles are required.
			if (roles != null && (user.getRolesAllowed() == null
					|| Collections.disjoint(user.getRolesAllowed(), Arrays.asList(roles.value())))) {
				abort(requestContext, Response.Status.FORBIDDEN, "AuthorizationFilter.missing_role");
			}
		}
	}

	private void abort(ContainerRequestContext requestContext, Response.Status status, String key) {
		requestContext.abortWith(Response.status(status)
				.entity(JSONConverter.INSTANCE.getNode("message", Messages.getString(key))).build());
	}
}
