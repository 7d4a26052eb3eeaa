package com.adobe.pms.service.alerts;

import com.adobe.pms.service.exception.PMTGenericException;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS resource that tests the alert channels: a test message to a Slack web hook and a test mail
 * through an SMTP server.
 */
public interface AlertConfigService {

	@GET
	@Path("/ping-slack")
	@Produces(MediaType.APPLICATION_JSON)
	public String pingSlack(@QueryParam(value = "url") String slackWebHook) throws PMTGenericException, IOException;

	@GET
	@Path("/ping-mail")
	@Produces(MediaType.APPLICATION_JSON)
	public String pingMail(@QueryParam(value = "sender") String senderEmail, @QueryParam(value = "receiver") String receiverEmail,
			@QueryParam(value = "port") int port, @QueryParam(value = "host") String host, @QueryParam(value = "userid") String userId,
			@QueryParam(value = "password") String password, @QueryParam(value = "tls") boolean useTLS,
			@QueryParam(value = "ssl") boolean useSSL) throws PMTGenericException, IOException;
}
