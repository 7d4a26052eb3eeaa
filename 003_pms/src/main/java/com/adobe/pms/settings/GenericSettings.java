package com.adobe.pms.settings;

import com.adobe.pms.bean.UpdateConfig;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * The generic settings document of one scope (mail server, Slack web hook, update settings). The
 * names are snake_case everywhere: in the datastore, in GET /settings/generic and in the body of
 * POST /settings/generic.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GenericSettings {

	private Mailconfig mailconfig;
	private UpdateConfig updateConfig;
	private String slackWebHookUrl;

	public Mailconfig getMailconfig() {
		return mailconfig;
	}

	public void setMailconfig(Mailconfig mailconfig) {
		this.mailconfig = mailconfig;
	}

	public UpdateConfig getUpdateConfig() {
		return updateConfig;
	}

	public void setUpdateConfig(UpdateConfig updateConfig) {
		this.updateConfig = updateConfig;
	}

	public void setSlackWebHookUrl(String slackWebHookUrl) {
		this.slackWebHookUrl = slackWebHookUrl;
	}

	/**
	 * SMTP settings for alert mails. The password is stored encrypted.
	 */
	@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
	public static class Mailconfig {

		private String host;
		private int port;
		private String userId;
		private String password;
		private String senderEmail;
		private String receiverEmail;
		private boolean useSSL;
		private boolean useTLS;

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String getUserId() {
			return userId;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getSenderEmail() {
			return senderEmail;
		}

		public String getReceiverEmail() {
			return receiverEmail;
		}

		public boolean isUseSSL() {
			return useSSL;
		}

		public boolean isUseTLS() {
			return useTLS;
		}
	}
}
