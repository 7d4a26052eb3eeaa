/*
 * Exercises the user endpoints over HTTP against the shared test server: login, status and logout,
 * session cookies, a restart of the auth service, and the admin's management of users followed by
 * a user's own password and theme changes. Each test logs in through TestServer, which hands back
 * a Session that sends its cookies again on later calls. Each call answers an array whose first
 * item is the status code as text and whose second is the body. The third test adds and deletes
 * its own user, so the user store ends as it began.
 */
package com.adobe.pms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.TestServer;
import com.adobe.pms.TestServer.Session;
import com.adobe.pms.runtime.ServiceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UserServiceTest {

	/**
	 * Both a wrong password and an unknown user answer this same body, as the two login checks
	 * below show.
	 */
	static final String REFUSED = "{\"message\":\"Invalid username or password.\"}";

	/**
	 * Posts the credentials without a session; the values go into the JSON unescaped, so they must
	 * not hold quotes.
	 */
	static String[] login(String user, String password) throws Exception {
		return TestServer.pms("POST", "/pms/user/login", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
	}

	@Test
	void loginStatusLogout() throws Exception {
		Session admin = TestServer.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
		// The login answer carries the server's own pmt id.
		assertEquals(ServiceFactory.getConfigService().getPmtId(), admin.pmtId);
		String cookies = admin.headers.get("Cookie");
		assertTrue(cookies.contains("PMS_COOKIE=") && cookies.contains("PMS_SESSION_COOKIE="));
		assertEquals(REFUSED, login("admin", "wrong")[1]);
		assertEquals(REFUSED, login("nobody", "admin")[1]);
		// The status echoes the logged-in user with its password blanked and the default dark
		// theme.
		String[] status = admin.call("GET", "/pms/user/status", null);
		assertEquals("{\"username\":\"admin\",\"password\":\"\",\"rolesAllowed\":[\"ADMIN\"],\"enabled\":true,"
				+ "\"isClientCertAuthEnabled\":false,\"theme\":\"dark\"}", status[1]);
		assertEquals("200", admin.call("POST", "/pms/user/logout", null)[0]);
		// After logout the same cookies no longer open a session.
		assertEquals("401", admin.call("GET", "/pms/user/status", null)[0]);
	}

	@Test
	void loginGivesANewSessionAndWorksAfterARestartOfTheService() throws Exception {
		Session first = TestServer.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
		Map<String, List<String>> headers = new HashMap<>();
		TestServer.call("POST", "http://127.0.0.1:" + TestServer.port + "/pms/user/login", "{\"username\":\"admin\",\"password\":\"admin\"}",
				headers, first.headers);
		// Keeps only the "PMS_SESSION_COOKIE=value" pair of the Cookie header, so the check below
		// can tell the new session cookie from the old one.
		String session = first.headers.get("Cookie").replaceAll(".*(PMS_SESSION_COOKIE=[^;]*).*", "$1");
		assertTrue(headers.get("Set-Cookie").stream().anyMatch(c -> c.startsWith("PMS_SESSION_COOKIE=") && !c.startsWith(session + ";")));

		// A login right after the auth service restarts must still succeed.
		ServiceFactory.getAuthService().restartService();
		assertEquals("200", login("admin", "admin")[0]);
	}

	@Test
	void adminManagesUsersAndUsersTheirPasswordAndTheme() throws Exception {
		Session admin = TestServer.admin();
		String bob = "{\"username\":\"Bob\",\"password\":\"pw1\",\"rolesAllowed\":[\"USER\"],\"enabled\":true}";
		assertEquals("200", admin.call("POST", "/pms/user/add", bob)[0]);
		// Adding the same user a second time answers 409.
		assertEquals("409", admin.call("POST", "/pms/user/add", bob)[0]);
		// Refreshes the users index so the listing below already sees Bob.
		TestServer.datastore("POST", "users/_refresh", null);
		assertTrue(admin.call("GET", "/pms/user/get", null)[1].contains("{\"username\":\"Bob\",\"password\":\"\",\"rolesAllowed\":[\"USER\"]"));
		// The lower-case "bob" finds the user stored as "Bob", and afterwards the listing shows
		// the name in lower case.
		assertEquals("200", admin.call("POST", "/pms/user/modify", "{\"username\":\"bob\",\"user\":{\"username\":\"bob\","
				+ "\"rolesAllowed\":[\"VIEWER\"],\"enabled\":true,\"isClientCertAuthEnabled\":true}}")[0]);
		// A modify whose user has an empty or missing username is refused with 400.
		assertEquals("400", admin.call("POST", "/pms/user/modify", "{\"username\":\"bob\",\"user\":{\"username\":\"\"}}")[0]);
		assertEquals("400", admin.call("POST", "/pms/user/modify", "{\"username\":\"bob\",\"user\":{\"enabled\":true}}")[0]);
		// A record written straight into the datastore, without rolesAllowed or
		// isClientCertAuthEnabled, is listed with an empty role list and false.
		TestServer.datastore("PUT", "users/details/old?refresh=true", "{\"username\":\"old\",\"password\":\"x\",\"enabled\":true}");
		String users = admin.call("GET", "/pms/user/get", null)[1];
		assertTrue(users.contains("{\"username\":\"old\",\"password\":\"\",\"rolesAllowed\":[],\"enabled\":true,\"isClientCertAuthEnabled\":false"), users);
		assertTrue(users.contains("{\"username\":\"bob\",\"password\":\"\",\"rolesAllowed\":[\"VIEWER\"]"), users);
		TestServer.datastore("DELETE", "users/details/old?refresh=true", null);

		// Login ignores the case of the username: "BOB" opens bob's session.
		Session user = TestServer.login("BOB", "pw1");
		assertTrue(user.call("GET", "/pms/user/status", null)[1]
				.endsWith("\"rolesAllowed\":[\"VIEWER\"],\"enabled\":true,\"isClientCertAuthEnabled\":true,\"theme\":\"dark\"}"));
		// A VIEWER may not list users.
		assertEquals("403", user.call("GET", "/pms/user/get", null)[0]);
		String change = "{\"username\":\"bob\",\"oldpassword\":\"%s\",\"newpassword\":\"%s\"}";
		// A wrong old password answers 406 and a new password equal to the old one answers 409;
		// neither changes the password, so the third call still gives pw1.
		assertEquals("406", user.call("POST", "/pms/user/changepassword", change.formatted("pw0", "pw2"))[0]);
		assertEquals("409", user.call("POST", "/pms/user/changepassword", change.formatted("pw1", "pw1"))[0]);
		assertEquals("200", user.call("POST", "/pms/user/changepassword", change.formatted("pw1", "pw2"))[0]);
		assertEquals(REFUSED, login("bob", "pw1")[1]);
		assertEquals("200", login("bob", "pw2")[0]);
		// The theme is stored per user: bob's change to light leaves the admin on dark.
		assertEquals("200", user.call("POST", "/pms/user/theme", "light")[0]);
		assertTrue(TestServer.datastore("GET", "users/details/bob", null)[1].contains("\"theme\":\"light\""));
		assertEquals("{\"theme\":\"light\"}", user.call("GET", "/pms/user/theme", null)[1]);
		assertEquals("{\"theme\":\"dark\"}", admin.call("GET", "/pms/user/theme", null)[1]);

		// The admin cannot delete itself; bob's deletion removes his record and ends his open
		// session.
		assertEquals("500", admin.call("DELETE", "/pms/user/delete?username=admin", null)[0]);
		assertEquals("200", admin.call("DELETE", "/pms/user/delete?username=bob", null)[0]);
		assertEquals("404", TestServer.datastore("GET", "users/details/bob", null)[0]);
		assertEquals("401", user.call("GET", "/pms/user/status", null)[0]);
	}
}
