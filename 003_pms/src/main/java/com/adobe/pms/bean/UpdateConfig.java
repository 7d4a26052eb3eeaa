package com.adobe.pms.bean;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Settings for checking the update server, held in the generic settings as "update_config". The
 * proxy password is stored encrypted. The mail addresses are filled from the mail settings when
 * read. interval is in days.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UpdateConfig {

	private String url;
	private String defaultUrl;
	private String checkPeriodically;
	private long interval;
	private String fromEmail;
	private String toEmail;
	private Boolean proxyEnabled;
	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	private String proxyPswd;

	public String getUrl() {
		return url;
	}

	public String getDefaultUrl() {
		return defaultUrl;
	}

	public String getCheckPeriodically() {
		return checkPeriodically;
	}

	public long getInterval() {
		return interval;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getToEmail() {
		return toEmail;
	}

	public void setToEmail(String toEmail) {
		this.toEmail = toEmail;
	}

	public Boolean getProxyEnabled() {
		return proxyEnabled;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPswd() {
		return proxyPswd;
	}

	public void setProxyPswd(String proxyPswd) {
		this.proxyPswd = proxyPswd;
	}
}
