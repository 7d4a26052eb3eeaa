/*
 * Exposes the user REST endpoints under /user, keeping each account as a JSON document in the
 * Elasticsearch "users" index with the lowercased username as its document id. Login, logout and
 * login status are handed to the auth service from ServiceFactory, along with the injected request
 * and response. Admin-only methods list, add, modify and delete accounts, and then reach into
 * other live Undertow sessions to drop or refresh them. Sessions share two attributes: "user"
 * holds the name, and "user_details" holds the User object that the theme calls read and write.
 */
package com.adobe.pms.service;

import com.adobe.pms.bean.LoginDetails;
import com.adobe.pms.bean.ModifyUserBean;
import com.adobe.pms.bean.User;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.service.exception.UnauthorizedUserException;
import com.adobe.pms.utils.JSONReaderWriter;

import io.undertow.server.session.Session;
import io.undertow.servlet.spec.HttpSessionImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

@Path("/user")
public class UserServiceImpl implements UserService {
	
	/**
	 * JAX-RS injects the servlet request and response for the current call, and the session
	 * helpers below reach every other session through them.
	 */
	@Context
	HttpServletRequest httpServletRequest;
	@Context
	HttpServletResponse httpServletResponse;
	
	final String PMS_COOKIE_NAME = "PMS_COOKIE";
	final String USER_INDEX = "users";
	final String USER_TYPE = "details";
	final String THEME_DARK = "dark";
	
	final static Logger LOG = LogManager.getLogger(UserServiceImpl.class);

	@Override
	public Response login(LoginDetails loginDetails) throws IOException, PMTGenericException, UnauthorizedUserException {
		// Refuses a login before the search client reports it has started, because the auth
		// service has no account documents to read until then.
		if (ElasticSearchClient.INSTANCE.getStatus() != ElasticSearchClient.STATUS_STARTED){
			throw new PMTGenericException(Messages.getString("UserServiceImpl.0")); //$NON-NLS-1$
		}


		// Lowercases the name because addUser stores every account under its lowercased username,
		// so "Alice" and "alice" resolve to the same document.
		if (loginDetails.getUsername() != null) {
			loginDetails.setUsername(loginDetails.getUsername().toLowerCase());
		}

		return ServiceFactory.getAuthService().login(loginDetails, httpServletRequest, httpServletResponse);
	}

	@Override
	public Response logout() {
		ServiceFactory.getAuthService().logout(httpServletRequest, httpServletResponse);

		// An empty value with max-age 0 on path "/" makes the browser discard PMS_COOKIE as well
		// as ending the server session.
		return Response.status(Response.Status.OK).cookie(new NewCookie(PMS_COOKIE_NAME, "", "/", "", 0, null, 0, false)).build();
	}

	@Override
	@RolesAllowed(value = { "ADMIN" })
	public Response getUsers() {
		String responseJson = "";
		RestClient restClient = ElasticSearchClient.INSTANCE.getRestClient();
		org.elasticsearch.client.Response response = null;

		try {
			// Reads the raw search hits and maps each "_source" to a User, so the result holds
			// only what this one search returns.
			response = restClient.performRequest("GET", "/users/_search");
			responseJson = EntityUtils.toString(response.getEntity());
		} catch (IOException ex) {
			LOG.error("error while getting users ", ex);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		JSONObject jsonObject = new JSONObject(responseJson);
		JSONArray array = jsonObject.getJSONObject("hits").getJSONArray("hits");

		List<User> users = new ArrayList<>();
		int i = 0;
		while (i < array.length()) {
			try {
				JSONObject obj = array.getJSONObject(i);
				JSONObject source = obj.getJSONObject("_source");
				// An account document without "rolesAllowed" gets an empty list here instead of
				// failing the whole listing.
				JSONArray roles = source.optJSONArray("rolesAllowed", new JSONArray());
				List<String> rolesAllowed = new ArrayList<String>();
				for (int j = 0; j < roles.length(); j++) {
					rolesAllowed.add((String) roles.get(j));
				}
				// The password is replaced by an empty char array so the stored hashes never reach
				// the response body.
				users.add(new User(obj.getJSONObject("_source").getString("username"), "".toCharArray(), rolesAllowed, //$NON-NLS-1$
						obj.getJSONObject("_source").optBoolean("isClientCertAuthEnabled"), //$NON-NLS-1$
						obj.getJSONObject("_source").optBoolean("enabled"))); //$NON-NLS-1$ //$NON-NLS-2$
				i++;
			} catch (Exception e) {
				LOG.error("error while reading user ", e);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
		}

		return Response.status(Response.Status.OK).entity(JSONReaderWriter.serialize(users)).build();
	}

	@Override
	@RolesAllowed(value = { "ADMIN" })
	public Response addUser(User user) {
		// The existence check uses the same lowercased id that indexing uses below, so a name
		// differing only in case is rejected with 409.
		if (checkUserExists(user.getUsername().toLowerCase())) {
			return Response.status(409).entity(JSONConverter.INSTANCE.getNode("message", Messages.getString("UserServiceImpl.21"))).build(); //$NON-NLS-1$
		}
		// The password is stored as a bcrypt hash with cost 10 (2^10 rounds), and the salt is
		// embedded in the hash so changePassword can verify it later with checkpw.
		user.setPassword(BCrypt.hashpw(String.valueOf(user.getPassword()), BCrypt.gensalt(10)).toCharArray());
		user.setTheme(THEME_DARK);
		int status = ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(user), USER_INDEX, USER_TYPE,
				user.getUsername().toLowerCase());
		// Only 201 (document created) counts as success, which matches the check above that the id
		// was not already taken.
		if (status == 201) {
			return Response.status(200).build();
		}
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
	}

	private boolean checkUserExists(String username) {
		return ElasticSearchClient.INSTANCE.checkDocumentExists(USER_INDEX, USER_TYPE, username);
	}

	private static String createPasswordHash(String originalString) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");//$NON-NLS-1$
			byte[] encodedhash = digest.digest(originalString.getBytes(StandardCharsets.UTF_8));

			return bytesToHex(encodedhash);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Renders each byte as two lowercase hex digits; for example, 0x0A gives "a" and is padded to
	 * "0a", and -1 masked with 0xff gives "ff".
	 */
	private static String bytesToHex(byte[] hash) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			String hex = Integer.toHexString(0xff & hash[i]);
			if (hex.length() == 1)
				hexString.append('0');
			hexString.append(hex);
		}
		return hexString.toString();
	}

	@Override
	@RolesAllowed(value = { "ADMIN" })
	public Response modifyUser(String body) {

		ModifyUserBean user = JSONReaderWriter.deserialize(body, ModifyUserBean.class);
		User storedUser = JSONConverter.INSTANCE
				.toUserObject(ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE, user.getUsername().toLowerCase()));
		User newUser = user.getUser();
		if (newUser.getUsername() == null) {
			return Response.status(400).build();
		}
		// The theme and password hash always come from the stored document, so an admin edit
		// cannot change either of them.
		newUser.setTheme(storedUser.getTheme());
		newUser.setPassword(storedUser.getPassword());

		try {
			// Deletes before indexing because the new username can differ from the old one, which
			// gives the document a different id that a plain re-index would not replace.
			boolean deleteSuccess = ElasticSearchClient.INSTANCE.deleteDocument(USER_INDEX, USER_TYPE, user.getUsername().toLowerCase());
			if (deleteSuccess) {
				int addSuccess = ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(newUser), USER_INDEX, USER_TYPE, newUser.getUsername().toLowerCase());
				if (addSuccess == 200 || addSuccess == 201) {
					// Sessions are matched by the old lowercased name, and their "user_details" is
					// swapped so role changes apply without a new login.
					updateSessionRoleOfUser(user.getUsername().toLowerCase(), newUser);
					return Response.status(200).build();
				} else {
					// If the new document could not be written, the stored copy is re-indexed
					// under the old id so the account is not lost.
					ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(storedUser), USER_INDEX, USER_TYPE, user.getUsername().toLowerCase());
					return Response.status(400).build();
				}
			} else {
				return Response.status(400).build();
			}
		} catch (PMTGenericException e) {
			LOG.warn("Error updating user");
		}

		return Response.status(400).build();
	}

	@Override
	@RolesAllowed(value = { "ADMIN" })
	public Response deleteUser(String username) throws PMTGenericException {
		String user;
		HttpSession session = httpServletRequest.getSession();
		user = (String) session.getAttribute("user"); //$NON-NLS-1$
		// An admin's own session name is compared against the target name, which stops an admin
		// from deleting their own account.
		if (Objects.equals(user, username)) {
			throw new PMTGenericException(Messages.getString("UserServiceImpl.1")); //$NON-NLS-1$
		} else {
			if (ElasticSearchClient.INSTANCE.deleteDocument(USER_INDEX, USER_TYPE, username.toLowerCase())) {
				// After the document is gone, every live session logged in as that user is
				// invalidated so it cannot keep acting.
				deleteSessionOfUser(username);
				return Response.status(200).build();
			} else {
				return Response.status(400).build();
			}
		}
	}

	private void deleteSessionOfUser(String user) {
		// Casting to Undertow's HttpSessionImpl exposes the session manager, which lists the ids
		// of every active session and not just this request's.
		Set<String> activeSessions = ((HttpSessionImpl) httpServletRequest.getSession()).getSession().getSessionManager()
				.getActiveSessions();

		for (String sessionId : activeSessions) {

			Session session = ((HttpSessionImpl) httpServletRequest.getSession()).getSession().getSessionManager()
					.getSession(sessionId);

			// A session can expire between listing the ids and looking one up, which returns null
			// here.
			if (null == session) {
				continue;
			}

			Object userAttr = session.getAttribute("user");

			if (null != userAttr && userAttr.equals(user)) {
				// Undertow's invalidate takes the exchange that triggers it, and null is passed
				// because the target is another user's session.
				session.invalidate(null);			
				LOG.debug("user session deleted" + user);
			}
		}
	}

	private void updateSessionRoleOfUser(String username, User updatedUser) {
		Set<String> activeSessions = ((HttpSessionImpl) httpServletRequest.getSession()).getSession().getSessionManager()
				.getActiveSessions();

		for (String sessionId : activeSessions) {
			Session session = ((HttpSessionImpl) httpServletRequest.getSession()).getSession().getSessionManager()
					.getSession(sessionId);

			if (null == session) {
				continue;
			}

			try {
				Object userAttr = session.getAttribute("user");
				if (null != userAttr && userAttr.equals(username)) {
					session.setAttribute("user_details", updatedUser);
					LOG.debug("user session role updated " + username);
				}
			} catch (IllegalStateException e) {
				LOG.debug("session " + sessionId + " invalidated during role update for user " + username);
			}
		}
	}

	@Override
	public Response getLoginStatus() {
		return ServiceFactory.getAuthService().getLoginStatus(httpServletRequest, httpServletResponse);
	}

	@Override
	public Response changePassword(String body) {
		JSONObject object = new JSONObject(body);
		String username = object.getString("username"); //$NON-NLS-1$
		String password = object.getString("oldpassword"); //$NON-NLS-1$
		String newPassword = object.getString("newpassword"); //$NON-NLS-1$

		String response = ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE, username.toLowerCase());

		// A null result means no document was found for this username, so the call fails before
		// any password check.
		if (response == null) {
			return Response.status(500).entity(JSONConverter.INSTANCE.getNode("message", Messages.getString("UserServiceImpl.2"))).build(); //$NON-NLS-1$
		}

		User user = JSONConverter.INSTANCE.toUserObject(response);

		// checkpw hashes the supplied old password with the salt held in the stored bcrypt string
		// and compares the two results.
		if (BCrypt.checkpw(password, String.valueOf(user.getPassword()))) {
			// Returns 409 when the new password matches the current hash, so a password cannot be
			// "changed" to itself.
			if (BCrypt.checkpw(newPassword, String.valueOf(user.getPassword()))) {
				return Response.status(409)
						.entity(JSONConverter.INSTANCE.getNode("message", Messages.getString("UserServiceImpl.32"))) //$NON-NLS-1$
						.build();
			} else {
				user.setPassword(BCrypt.hashpw(newPassword, BCrypt.gensalt(10)).toCharArray());
			}

			int status = ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(user), USER_INDEX, USER_TYPE, user.getUsername().toLowerCase());
			// Re-indexing an existing id reports 200 (updated), not the 201 that addUser expects
			// for a new document.
			if (status == 200) {
				return Response.status(200).entity(JSONConverter.INSTANCE.getNode("message", Messages.getString("UserServiceImpl.34"))).build(); //$NON-NLS-1$
			} else {
				return Response.status(400).entity(JSONConverter.INSTANCE.getNode("message", Messages.getString("UserServiceImpl.36"))).build(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			return Response.status(406).entity(JSONConverter.INSTANCE.getNode("message", Messages.getString("UserServiceImpl.38"))).build(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public Response getTheme() {
		// Reads the theme from the session copy that login or updateSessionRoleOfUser placed under
		// "user_details".
		User user = (User) httpServletRequest.getSession().getAttribute("user_details");
		return Response.status(200).entity(JSONConverter.INSTANCE.getNode("theme", user.getTheme())).build();
	}

	@Override
	public Response setTheme(String body) {
		User sessionUser = (User) httpServletRequest.getSession().getAttribute("user_details");
		// Updates both the session copy and the stored document, so getTheme sees the change at
		// once and it also survives the next login.
		sessionUser.setTheme(body);
		String response = ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE, sessionUser.getUsername().toLowerCase());
		User user = JSONConverter.INSTANCE.toUserObject(response);
		user.setTheme(body);
		
		int status = ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(user), USER_INDEX, USER_TYPE,
				user.getUsername().toLowerCase());
		if (status != 200 && status != 201) {
			return Response.status(500).build();
		}
		return Response.status(200).build();
	}
}
