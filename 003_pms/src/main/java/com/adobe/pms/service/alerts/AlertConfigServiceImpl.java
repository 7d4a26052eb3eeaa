package com.adobe.pms.service.alerts;

import com.adobe.pms.mail.MailImpl;
import com.adobe.pms.mail.MailSender;
import com.adobe.pms.mail.MailServer;
import com.adobe.pms.service.exception.PMTGenericException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.InternetAddress;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/***************************************************************************************************************************
 * Verify and validate configuration details 
 ***************************************************************************************************************************/

@Path("/alerts/config")
@Api(value = "alerts/config", description = "service for alerts configuration")
public class AlertConfigServiceImpl implements AlertConfigService {	

	/**
	 * Verify alert configuration is correct and working.
	 *
	 * @param slackWebHook the slack web hook
	 * @return the string
	 * @throws PMTGenericException the PMT generic exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@GET
	@Path("/ping-slack")
	@Override
	@ApiOperation(value = "ping-slack" , notes = "validate slack web hook url" )
	@Produces(MediaType.APPLICATION_JSON)
	public String  pingSlack(@QueryParam(value = "url") String slackWebHook) throws PMTGenericException, IOException {

		if (slackWebHook == null || slackWebHook.length() == 0) {
			throw new PMTGenericException(Messages.getString("AlertConfigServiceImpl.0")); //$NON-NLS-1$
		}
		CloseableHttpClient client = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(slackWebHook);

		String json = "{\"text\":\"CF-PMT-Ping\"}"; //$NON-NLS-1$
		StringEntity entity = new StringEntity(json);
		httpPost.setEntity(entity);
		httpPost.setHeader("Content-type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$


		CloseableHttpResponse response = null;
		try {
			response = client.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PMTGenericException(Messages.getString("AlertConfigServiceImpl.1")); //$NON-NLS-1$
		} finally {
			client.close();
		}

		if (response != null && response.getStatusLine().getStatusCode() == 200)
			return "Ok"; //$NON-NLS-1$

		throw new PMTGenericException(Messages.getString("AlertConfigServiceImpl.1")); //$NON-NLS-1$
	}


	/**
	 * Send a test mail
	 * @param senderEmail sender email
	 * @param receiverEmail receiver email
	 * @param port port number
	 * @param host host
	 * @param userId user id for login
	 * @param password password
	 * @param useTLS if tls to be used
	 * @param useSSL if SSL to be used
	 * @return response
	 * @throws PMTGenericException error
	 * @throws IOException error
	 */

	@POST
	@Path("/ping-mail")
	@Override
	@ApiOperation(value = "ping-mail" , notes = "validate mail amtp server " )
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public String pingMail(@NotNull @QueryParam(value = "sender") String senderEmail, 
			@NotNull @QueryParam(value = "receiver") String receiverEmail, 
			@NotNull @QueryParam(value = "port") int port,
			@NotNull @QueryParam(value = "host") String host, 
			@NotNull @QueryParam(value = "userid") String userId, 
			@NotNull @FormParam(value = "password") String password, 
			@NotNull @QueryParam(value = "tls") boolean useTLS, 
			@NotNull @QueryParam(value = "ssl") boolean useSSL) throws PMTGenericException, IOException {		

		String charset = "UTF-8";   //$NON-NLS-1$

		String body = Messages.getString("AlertConfigServiceImpl.6"); //$NON-NLS-1$

		try {		
			InternetAddress[] fromAddress=MailImpl.parseInternetAddresses(senderEmail);
			InternetAddress[] recipient =MailImpl.parseInternetAddresses(receiverEmail);
			MailImpl mailImpl = new MailImpl(
					charset,  //$NON-NLS-1$
					"text/plain", //$NON-NLS-1$
					fromAddress[0],
					recipient, 
					Messages.getString("AlertConfigServiceImpl.7"), userId, password, port, useTLS, useSSL); //$NON-NLS-1$
			MailServer[] hosts = MailServer.parseServer(host, port, userId, password, 60, useTLS, useSSL); 
			mailImpl.setServers(hosts);			
			mailImpl.setHeader("X-Mailer", "PMT Alert Config Mails"); //$NON-NLS-1$ //$NON-NLS-2$
			mailImpl.addPart(body, null, null,-1);
			// Held from the send to the read, so another ping's send cannot replace this one's event.
			synchronized (MailSender.class) {
				MailSender.sendMessageWithListener(mailImpl);
				int retryCount = 0;
				while(MailSender.getTransportEvent() == null && retryCount++ < 3) {
					Thread.sleep(2000);
				}
				// event type 1: message delivered
				if(MailSender.getTransportEvent() == null || MailSender.getTransportEvent().getType() == 1) {
					return Messages.getString("AlertConfigServiceImpl.4"); //$NON-NLS-1$
				}
				return Messages.getString("AlertConfigServiceImpl.5"); //$NON-NLS-1$
			}
		} catch (SendFailedException s) {
			s.printStackTrace();
			throw new PMTGenericException(Messages.getString("AlertConfigServiceImpl.3") + " " + s.getLocalizedMessage());			 //$NON-NLS-1$  $NON-NLS-2$ //$NON-NLS-3$
		} catch (MessagingException e) {
			e.printStackTrace();
			throw new PMTGenericException(Messages.getString("AlertConfigServiceImpl.2") +" " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();
			throw new PMTGenericException(throwable.getMessage());
		}	  
	}

}
