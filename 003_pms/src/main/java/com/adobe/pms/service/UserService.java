/*
 * Declares the JAX-RS contract for user sessions and accounts. The annotations here set the HTTP
 * verbs, paths and JSON media types that the implementing class inherits. login takes a
 * LoginDetails JSON body and addUser a User body. modifyUser, changePassword and setTheme receive
 * the raw request body as a string.
 */
package com.adobe.pms.service;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.bean.LoginDetails;
import com.adobe.pms.bean.User;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.service.exception.UnauthorizedUserException;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * JAX-RS resource for log in, log out, the login status, the theme, passwords and the users. The
 * implementation marks the user management methods RolesAllowed ADMIN.
 */
public interface UserService {

	@POST
	@Path(USER_LOGIN_RESOURCE)
	@Consumes("application/json")
	@Produces("application/json")
	public Response login(LoginDetails loginDetails) throws IOException, PMTGenericException, UnauthorizedUserException;

	@POST
	@Path(USER_LOGOUT_RESOURCE)
	@Produces("application/json")
	public Response logout();

	@GET
	@Path(GET_USERS_RESOURCE)
	@Produces("application/json")
	public Response getUsers();

	@POST
	@Path(ADD_USER_RESOURCE)
	@Consumes("application/json")
	@Produces("application/json")
	public Response addUser(User user);

	/**
	 * No Consumes is declared, so any content type is accepted and the body arrives unparsed.
	 */
	@POST
	@Path(MODIFY_USER_RESOURCE)
	@Produces("application/json")
	public Response modifyUser(String body);

	/**
	 * The account to remove comes from the query string, not from a body.
	 */
	@DELETE
	@Path(DELETE_USER_RESOURCE)
	@Produces("application/json")
	public Response deleteUser(@QueryParam(USERNAME) String username) throws PMTGenericException;

	@GET
	@Path(USER_STATUS_RESOURCE)
	@Produces("application/json")
	public Response getLoginStatus();

	@POST
	@Path(USER_CHANGEPASSWORD_RESOURCE)
	@Produces("application/json")
	public Response changePassword(String body);

	@GET
	@Path(USER_THEME_RESOURCE)
	@Produces("application/json")
	public Response getTheme();

	/**
	 * Shares its path with getTheme; only the HTTP verb picks between reading and writing.
	 */
	@POST
	@Path(USER_THEME_RESOURCE)
	@Produces("application/json")
	public Response setTheme(String body);
}
