/*
 * Checks AuthorizationFilter in two ways: over HTTP against the test server, and by calling filter
 * directly with proxy fakes of the servlet and JAX-RS interfaces. fake builds a dynamic proxy that
 * answers each call with the value mapped to the method's name, or null for unmapped names. It
 * also appends every abortWith response to a list that all the fakes share, so each request the
 * filter refuses appears there as one entry. Over HTTP, the test shows which paths pass without a
 * session and that a session cookie without the right XSRF header is refused.
 */
package com.adobe.pms.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.pms.TestServer;
import com.adobe.pms.TestServer.Session;
import com.adobe.pms.bean.User;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

class AuthorizationFilterTest {

	@Test
	void publicPathsPassTheRestNeedTheSessionAndItsXsrfHeader() throws Exception {
		TestServer.start();
		// Without a session, logout is answered while user status gets 401.
		assertEquals("200", TestServer.pms("POST", "/pms/user/logout", null)[0]);
		assertEquals("401", TestServer.pms("GET", "/pms/user/status", null)[0]);
		Session session = TestServer.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
		// With the session cookie but no X-XSRF-Header, both a GET and a POST are refused with
		// 403, and a wrong header value is refused too.
		session.headers.remove("X-XSRF-Header");
		assertEquals("403", session.call("GET", "/pms/user/status", null)[0]);
		assertEquals("403", session.call("POST", "/pms/user/theme", "dark")[0]);
		session.headers.put("X-XSRF-Header", "guess");
		assertEquals("403", session.call("GET", "/pms/user/status", null)[0]);
	}

	/** Answers each call by the method's name; abortWith records its response. */
	static <T> T fake(Class<T> type, Map<String, Object> answers, List<Response> aborts) {
		// The handler ignores arguments except for abortWith, so every fake answers the same for
		// any input.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (m.getName().equals("abortWith")) {
				aborts.add((Response) a[0]);
			}
			return answers.get(m.getName());
		}));
	}

	@Test
	void csrfExemptGetsPassWithoutTheXsrfHeader() throws Exception {
		TestServer.start();
		List<Response> aborts = new ArrayList<>();
		AuthorizationFilter filter = new AuthorizationFilter();
		// getAttribute returns a User for any attribute name, so the session looks logged in.
		HttpSession session = fake(HttpSession.class, Map.of("getAttribute", new User()), aborts);
		filter.httpServletRequest = fake(HttpServletRequest.class,
				Map.of("getSession", session, "getCookies", new Cookie[] { new Cookie("PMS_COOKIE", "c") }), aborts);
		// Object's toString and Object itself give the filter a real resource method and class to
		// inspect.
		filter.resourceInfo = fake(ResourceInfo.class,
				Map.of("getResourceMethod", Object.class.getMethod("toString"), "getResourceClass", Object.class), aborts);
		// No fake maps a header lookup, so none of these four calls carries an XSRF header.
		for (String call : new String[] { "GET /instance/thread-dump-export", "GET /code-profiler/export-result",
				"POST /instance/thread-dump-export", "GET /user/status" }) {
			String[] parts = call.split(" ");
			// A leading slash yields an empty first segment, e.g. "/user/status" gives "", "user",
			// "status".
			List<PathSegment> segments = Arrays.stream(parts[1].split("/"))
					.map(s -> fake(PathSegment.class, Map.of("getPath", s), aborts)).toList();
			filter.filter(fake(ContainerRequestContext.class,
					Map.of("getMethod", parts[0], "getUriInfo", fake(UriInfo.class, Map.of("getPathSegments", segments), aborts)), aborts));
		}
		// Only the two export GETs are expected to pass; the POST to an export path and the plain
		// GET each abort, and the later abort must be a 403.
		assertEquals(2, aborts.size());
		assertEquals(403, aborts.get(1).getStatus());
	}
}
