/*
 * Contract for logging users in and out and for checking their sessions, built on the start, stop
 * and restart lifecycle of Service. AuthorizationFilter calls checkPMSCookie on each non-public
 * request once a user is found in the session.
 */
package com.adobe.pms.runtime;

import com.adobe.pms.bean.LoginDetails;
import com.adobe.pms.bean.User;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.service.exception.UnauthorizedUserException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public interface AuthenticationService extends Service {

	public void configure(String userAuthFilePath) throws NoSuchAlgorithmException;

	public SecureRandom getSecureRandom();

	/**
	 * The password is passed as a char array, so the caller can overwrite it once authentication
	 * is done.
	 */
	public User authenticate(String username, char[] password) throws PMTGenericException;

	/**
	 * If this returns false, AuthorizationFilter answers 401 even when the session holds a user.
	 */
	public boolean checkPMSCookie(HttpServletRequest httpServletRequest);

	public void logout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);

	public Response login(LoginDetails loginDetails, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)
			throws JsonProcessingException, IOException, PMTGenericException, UnauthorizedUserException;

	public Response getLoginStatus(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);
}
