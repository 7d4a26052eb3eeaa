/*
 * Logs users in against documents in the Elasticsearch "users" index. A user is checked either by
 * a BCrypt password or, when a system property and a mapping config are both present, by a
 * client-certificate subject header. A successful login replaces any old HTTP session and stores
 * the user there. It also stores a random cookie token and a CSRF UUID, which are sent back as a
 * cookie and a response header. configure must run before login, because it creates the
 * SecureRandom that builds the token. stopService clears it and restartService creates it again.
 * startService copies a user from a properties file into Elasticsearch and then deletes the file.
 */
package com.adobe.pms.runtime;

import com.adobe.pms.bean.LoginDetails;
import com.adobe.pms.bean.User;
import com.adobe.pms.config.Constants;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.security.ClientCertAuthenticationMappingConfig;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.service.exception.UnauthorizedUserException;
import com.adobe.pms.utils.JSONReaderWriter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mindrot.jbcrypt.BCrypt;

public class AuthenticationServiceImpl implements AuthenticationService {
	/**
	 * Injected per request by the JAX-RS runtime. The public methods below take the request and
	 * response as parameters instead.
	 */
	@Context
	HttpServletRequest httpServletRequest;
	@Context
	HttpServletResponse httpServletResponse;

	static final Logger LOG = LogManager.getLogger(AuthenticationServiceImpl.class);

	/**
	 * Used both as a session attribute key and as a response header name. The value is a fresh
	 * UUID for each login.
	 */
	private static final String CSRF_HEADER_NAME = "X-XSRF-Header";
	/**
	 * Also used as the session attribute key that holds the same token as the cookie.
	 */
	final String PMS_COOKIE_NAME = "PMS_COOKIE";
	String userAuthFilePath;
	SecureRandom secureRandom;
	final String USER_INDEX = "users";
	final String USER_TYPE = "details";
	/**
	 * Read once when the class loads. Boolean.getBoolean is true only when the system property
	 * equals "true", ignoring case.
	 */
	private static final boolean clientCertAuthEnabled = Boolean.getBoolean("pms.security.admin.clientcert.auth");
	
	/**
	 * Compared case-insensitively with the configured match criteria in
	 * authenticateUsingClientCert.
	 */
	private static final String ADMIN_CLIENT_CERT_SUBJECT_CNMATCH_CRITERIA = "cn";
	private static final String ADMIN_CLIENT_CERT_SUBJECT_EXACT_CRITERIA = "exact";
	final String THEME_DARK = "dark";
	/**
	 * Both are fetched when the object is built. ccaConfig may be null, and each
	 * client-certificate path checks for that.
	 */
	PMTConfig pmtConfig = ServiceFactory.getConfigService().getPMSConfig();
	ClientCertAuthenticationMappingConfig ccaConfig = ServiceFactory.getConfigService()
			.getCCAConfig();

	@Override
	public SecureRandom getSecureRandom() {
		return secureRandom;
	}

	public void setSecureRandom(SecureRandom secureRandom) {
		this.secureRandom = secureRandom;
	}

	public void stopService() {
		// Until configure runs again, login would reach a null secureRandom once a user is
		// accepted.
		secureRandom = null;

	}

	@Override
	public void configure(String userAuthFilePath) throws NoSuchAlgorithmException {

		this.userAuthFilePath = userAuthFilePath;
		secureRandom = SecureRandom.getInstance("SHA1PRNG");
	}

	@Override
	public void startService() {
		// If the file is missing, or the path is a directory, there is nothing to seed and nothing
		// is deleted.
		File f = new File(Constants.USERS_FILE_PATH);
		if (!f.exists() || f.isDirectory()) {
			return;
		}
		User defaultUser = new User();
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(Constants.USERS_FILE_PATH);
			// If the username or password key is missing, getProperty returns null and the next
			// call throws a NullPointerException, which neither catch handles.
			try (in) {
				props.load(in);
				// Lower-cased so the document id matches lookups, which lower-case the name.
				// authenticate compares with BCrypt.checkpw, so the password in the file must
				// already be a BCrypt hash for that user to log in.
				defaultUser.setUsername(props.getProperty("username").toLowerCase());
				defaultUser.setPassword(props.getProperty("password").toCharArray());
				List<String> allowedRoles = new ArrayList<>();
				// These are defaults for a user that Elasticsearch does not yet have. For an
				// existing entry, they are replaced below by the stored roles, theme (only if set)
				// and enabled flag.
				allowedRoles.add("ADMIN");
				defaultUser.setRolesAllowed(allowedRoles);
				defaultUser.setEnabled(true);
				defaultUser.setTheme(THEME_DARK);

			} catch (IOException ex) {
				LOG.error("error while reading file ", ex);
				return;
			}
		} catch (FileNotFoundException ex) {
			LOG.error("error while opening file ", ex);
			return;
		}

		//Copy user details from the users file to elasticsearch, keeping roles, theme and enabled state of an existing entry
		String esResponse = ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE, defaultUser.getUsername().toLowerCase());
		User storedUser = null;
		if (esResponse != null) {
			storedUser = JSONConverter.INSTANCE.toUserObject(esResponse);
			//If user is present in elastic then getting roles of the user from elastic.
			defaultUser.setRolesAllowed(storedUser.getRolesAllowed());
			if(storedUser.getTheme() != null){
				defaultUser.setTheme(storedUser.getTheme());
			}
			defaultUser.setEnabled(storedUser.isEnabled());
		} 
		// Indexed with the username as id, so any existing document for that user is overwritten,
		// including its password.
		ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(defaultUser), USER_INDEX, USER_TYPE, defaultUser.getUsername());
		File file = new File(Constants.USERS_FILE_PATH);
		// Deleted after indexing, so the next start finds no file and skips seeding.
		if(file.exists()){
			file.delete();
		}
		
	}

	public void restartService() {
		// Runs stop, configure with the same path, then start. If configure fails, the error is
		// logged and start still runs, leaving secureRandom null.
		stopService();
		try {
			configure(userAuthFilePath);
		} catch (NoSuchAlgorithmException ex) {
			LOG.error("error while creating the random source ", ex);
		}
		startService();
	}

	@Override
	public User authenticate(String username, char[] password) throws PMTGenericException {
		// The name is looked up as given; login lower-cases it first. An unknown user throws here,
		// while a wrong password returns null below.
		String response = ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE, username);
		if (response == null) {
			throw new PMTGenericException(Messages.getString(
					"AuthenticationServiceImpl.invalid_username_password"));
		}
		User user= JSONConverter.INSTANCE.toUserObject(response);
		if(user.getTheme() == null){
			user.setTheme(THEME_DARK);
		}
		// Checked before the password, so a disabled user gets the disabled message even with a
		// wrong password.
		if(!user.isEnabled()){
			throw new PMTGenericException(Messages.getString(
					"AuthenticationServiceImpl.user_disabled"));
		}
		// checkpw hashes the given password with the salt taken from the stored hash and compares
		// the results.
		if (BCrypt.checkpw(String.valueOf(password), String.valueOf(user.getPassword()))) {
			return user;
		} else {
			return null;
		}
	}

	@Override
	public boolean checkPMSCookie(HttpServletRequest httpServletRequest) {
		Cookie[] cookies = httpServletRequest.getCookies();
		// getCookies gives null when the request carries no cookies. Only the cookie's name is
		// checked, not its value against the session.
		if (cookies == null) {
			return false;
		} else {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(PMS_COOKIE_NAME)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void logout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		// false avoids creating a session just to invalidate it.
		HttpSession httpSession = httpServletRequest.getSession(false);
		if (httpSession != null) {
			httpSession.invalidate();
		}
		// Same name and path "/" as in login, with max age 0, so the browser drops the cookie.
		Cookie cookie = new Cookie(PMS_COOKIE_NAME, null);
		cookie.setPath("/");
		cookie.setDomain("");
		cookie.setMaxAge(0);
		httpServletResponse.addCookie(cookie);

	}

	private User authenticateUsingClientCert(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) {

		// Both the system property and the mapping config are required; otherwise this method
		// returns null.
		if (!clientCertAuthEnabled || ccaConfig == null) {
				return null;
		} else {
			String certSubjectHeader = ccaConfig.getSubjectHeader();
			String certSubject = httpServletRequest.getHeader(certSubjectHeader);
			if (certSubject == null || certSubject.trim().isEmpty()) {
					return null;
			}

			// "cn" reduces the subject to its CN value, and "exact" keeps the whole header value
			// as the username. Any other criteria sets the subject to null, so no user is found.
			if (ccaConfig.getMatchCriteria().equalsIgnoreCase(ADMIN_CLIENT_CERT_SUBJECT_CNMATCH_CRITERIA)) {
				certSubject = getSubjectFromCN(certSubject);
			} else if (ccaConfig.getMatchCriteria().equalsIgnoreCase(ADMIN_CLIENT_CERT_SUBJECT_EXACT_CRITERIA)) {
			} else {
				certSubject = null;
			}

			if (certSubject != null) {
				User authorizedUser = isAuthorizedUser(certSubject);
				// No password is checked on this path. The user must exist, have
				// client-certificate login enabled and be enabled.
				if (authorizedUser != null && authorizedUser.getIsClientCertAuthEnabled() && authorizedUser.isEnabled()) {
					return authorizedUser;
				}
			}
		}
		return null;
	}

	protected User isAuthorizedUser(String username) {
		String response = ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE, username.toLowerCase());
		if (response == null) {
			return null;
		}
		return JSONConverter.INSTANCE.toUserObject(response);
	}

	/**
	 * getRdns lists RDNs right to left, so the last element is the leftmost one. For example,
	 * "CN=svc-admin,OU=Ops,O=Corp" returns "svc-admin".
	 */
	protected String getSubjectFromCN(String dn) {
		try {
			LdapName ldapDN = new LdapName(dn);
			List<Rdn> rdns = ldapDN.getRdns();

			if (rdns == null || rdns.isEmpty()) {
				return null;
			}

			// Only the leftmost RDN counts. A CN that appears further right gives null.
			if (!rdns.get(rdns.size() - 1).getType().equalsIgnoreCase("CN")) {
				return null;
			}

			return (String) rdns.get(rdns.size() - 1).getValue();
		} catch (InvalidNameException ex) {
			LOG.error("invalid name ", ex);
			return null;
		}

	}

	@Override
	public Response login(LoginDetails loginDetails, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)
			throws JsonProcessingException, IOException, PMTGenericException, UnauthorizedUserException {

		User user = null;
		byte[] result = null;
		// Used below as the cookie max age in seconds. It is separate from the 30-minute session
		// idle limit.
		int sessionTimeout = ServiceFactory.getConfigService().getPMSConfig().getSessionTimeout();
		// When client-certificate login is on, the username and password in loginDetails play no
		// part in authentication.
		if (clientCertAuthEnabled && ccaConfig != null) {
				user = authenticateUsingClientCert(httpServletRequest, httpServletResponse);
		} else {
			// Lower-cased here so it matches the document ids written by startService.
			user = authenticate(loginDetails.getUsername().toLowerCase(), loginDetails.getPassword().toCharArray());
		}

		if (user != null) {
			// a new session at login: a session identifier from before the login is not kept
			HttpSession httpSession = httpServletRequest.getSession(false);
			if (httpSession != null) {
				httpSession.invalidate();
			}
			httpSession = httpServletRequest.getSession();
			try {
				// 32 random bytes hash to a 20-byte SHA-1 digest. In unpadded URL-safe Base64 that
				// is 27 characters.
				byte[] randomBytes = new byte[32];
				secureRandom.nextBytes(randomBytes);

				// get its digest
				MessageDigest sha = MessageDigest.getInstance("SHA-1");
				result = sha.digest(randomBytes);

			} catch (NoSuchAlgorithmException ex) {

			}

			// the cookie value is the digest in URL-safe Base64, without padding
			String cookieValue = result != null ? Base64.getUrlEncoder().withoutPadding().encodeToString(result)
					: String.valueOf(result);

			// "user" keeps the name as it was typed, not lower-cased. "user_details" holds the
			// User object that is returned later.
			httpSession.setAttribute("user", loginDetails.getUsername());
			httpSession.setAttribute("user_details", user);
			// 30 * 60 = 1800 seconds of inactivity.
			httpSession.setMaxInactiveInterval(30 * 60);
			UUID uuid = UUID.randomUUID();

			httpSession.setAttribute(CSRF_HEADER_NAME, uuid.toString());
			httpSession.setAttribute(PMS_COOKIE_NAME, cookieValue);

			httpServletResponse.setHeader(CSRF_HEADER_NAME, uuid.toString());

			Cookie cookie = new Cookie(PMS_COOKIE_NAME, cookieValue);
			cookie.setPath("/");
			cookie.setMaxAge(sessionTimeout);
			// HttpOnly keeps page scripts from reading the token.
			cookie.setHttpOnly(true);
			httpServletResponse.addCookie(cookie);

			// This reads back the object stored under "user_details" just above, so clearing its
			// password also clears the copy held in the session.
			User loggedinUser = (User) httpServletRequest.getSession().getAttribute("user_details");

			if (loggedinUser == null) {
				return Response.status(Status.UNAUTHORIZED).entity(loggedinUser).build();
			}

			// Setting Password to the empty string.
			loggedinUser.setPassword(new char[] {});

			// The body is the PMT id, not the user.
			return Response.status(Status.OK).entity(ServiceFactory.getConfigService().getPmtId()).build();

		} else {
			// The message depends only on the system property, not on whether ccaConfig is set.
			if (clientCertAuthEnabled) {
				throw new UnauthorizedUserException(Messages.getString("AuthenticationServiceImpl.invalid_user"));
			} else {
				throw new UnauthorizedUserException(Messages.getString(
						"AuthenticationServiceImpl.invalid_username_password"));
			}
		}
	}

	@Override
	public Response getLoginStatus(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		// getSession() creates an empty session if none exists, and that leads to the 401 below.
		User loggedinUser = (User) httpServletRequest.getSession().getAttribute("user_details");

		if (loggedinUser == null) {
			return Response.status(Status.UNAUTHORIZED).entity(loggedinUser).build();
		}

		// Setting Password to the empty string.
		loggedinUser.setPassword(new char[] {});

		return Response.status(Status.OK).entity(loggedinUser).build();
	}

}
