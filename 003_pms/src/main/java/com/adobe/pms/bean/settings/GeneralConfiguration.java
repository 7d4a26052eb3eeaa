/*
 * Read-only holder of the posted general settings. With no setters or constructor, values come
 * only from deserialization, and absent keys stay null.
 */
package com.adobe.pms.bean.settings;

/**
 * Body of POST /settings/general, with the same names as the GET output. Ports and times come as
 * text.
 */
public class GeneralConfiguration {

	private String pmsHost;
	/**
	 * Ports and the session and refresh values stay strings here; converting and checking them is
	 * left to the caller.
	 */
	private String pmsPort;
	private String elasticSearchHost;
	private String elasticSearchPort;
	private String sessionTimeout;
	private String refreshInterval;
	/**
	 * Primitive, so a body without httpsEnabled reads as false.
	 */
	private boolean httpsEnabled;
	private String keystorePath;
	private String keystorePassword;

	public String getPmsHost() {
		return pmsHost;
	}

	public String getPmsPort() {
		return pmsPort;
	}

	public String getElasticSearchHost() {
		return elasticSearchHost;
	}

	public String getElasticSearchPort() {
		return elasticSearchPort;
	}

	public String getSessionTimeout() {
		return sessionTimeout;
	}

	public String getRefreshInterval() {
		return refreshInterval;
	}

	public boolean isHttpsEnabled() {
		return httpsEnabled;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}
}
