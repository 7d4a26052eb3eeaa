package com.adobe.pms.service.alerts;

import com.adobe.pms.service.exception.PMTGenericException;

import java.io.IOException;

/**
 * JAX-RS resource that tests the alert channels: a test message to a Slack web hook and a test mail
 * through an SMTP server.
 */
public interface AlertConfigService {

	public String pingSlack(String slackWebHook) throws PMTGenericException, IOException;

	public String pingMail(String senderEmail, String receiverEmail, int port, String host,
			String userId, String password, boolean useTLS, boolean useSSL) throws PMTGenericException, IOException;
}
