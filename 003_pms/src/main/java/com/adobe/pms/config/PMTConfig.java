/*
 * Holds the server's runtime settings. The constructor fixes the Elasticsearch host and port, the
 * listener host and port, and the HTTPS flag. Session timeout, refresh interval, multicast and
 * datastore alert settings can be changed through setters. Only the five constructor values lack
 * setters, so they cannot change after creation.
 */
package com.adobe.pms.config;

/**
 * The server settings read from application.properties. Multicast and datastore alert thresholds
 * keep the defaults below unless their keys are present.
 */
public class PMTConfig {

	private String elasticSearchHost;
	private int elasticSearchPort;
	private String undertowHost;
	private int undertowHttpPort;
	private boolean httpsEnabled;
	/**
	 * Zero until setSessionTimeout runs; refreshInterval is likewise null until set.
	 */
	private int sessionTimeout;
	private String refreshInterval;
	private boolean multiCastEnable = false;
	/**
	 * The default group address is in the IPv4 multicast range and is paired with port 45566;
	 * multicast itself is off by default.
	 */
	private String multiCastGroupIp = "239.1.1.1";
	private int multiCastPort = 45566;
	/**
	 * Each utilization threshold defaults to 90 percent. The setters accept any int, and nothing
	 * here limits them to 0 to 100.
	 */
	private int esCpuUtilizationPercent = 90;
	private int esMemoryUtilizationPercent = 90;
	private int esHeapUtilizationPercent = 90;
	private int esDiskUtilizationPercent = 90;
	/**
	 * By default, datastore health alerts go by mail and not to Slack.
	 */
	private boolean esHealthAlertMail = true;
	private boolean esHealthAlertSlack = false;

	/**
	 * Stores the values as given, with no checking of host names or port ranges.
	 */
	public PMTConfig(String elasticSearchHost, int elasticSearchPort, String undertowHost, int undertowHttpPort,
			boolean httpsEnabled) {
		this.elasticSearchHost = elasticSearchHost;
		this.elasticSearchPort = elasticSearchPort;
		this.undertowHost = undertowHost;
		this.undertowHttpPort = undertowHttpPort;
		this.httpsEnabled = httpsEnabled;
	}

	public String getElasticSearchHost() {
		return elasticSearchHost;
	}

	public int getElasticSearchPort() {
		return elasticSearchPort;
	}

	public String getUndertowHost() {
		return undertowHost;
	}

	public int getUndertowHttpPort() {
		return undertowHttpPort;
	}

	public boolean isHttpsEnabled() {
		return httpsEnabled;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Takes any int, including zero or negative values.
	 */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * Kept as text, with no unit or format applied here.
	 */
	public void setRefreshInterval(String refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public boolean isMultiCastEnable() {
		return multiCastEnable;
	}

	/**
	 * Calling a setter replaces the declared default; without a call, the default above stays.
	 */
	public void setMultiCastEnable(boolean multiCastEnable) {
		this.multiCastEnable = multiCastEnable;
	}

	public String getMultiCastGroupIp() {
		return multiCastGroupIp;
	}

	public void setMultiCastGroupIp(String multiCastGroupIp) {
		this.multiCastGroupIp = multiCastGroupIp;
	}

	public int getMultiCastPort() {
		return multiCastPort;
	}

	public void setMultiCastPort(int multiCastPort) {
		this.multiCastPort = multiCastPort;
	}

	public int getEsCpuUtilizationPercent() {
		return esCpuUtilizationPercent;
	}

	public void setEsCpuUtilizationPercent(int esCpuUtilizationPercent) {
		this.esCpuUtilizationPercent = esCpuUtilizationPercent;
	}

	public int getEsMemoryUtilizationPercent() {
		return esMemoryUtilizationPercent;
	}

	public void setEsMemoryUtilizationPercent(int esMemoryUtilizationPercent) {
		this.esMemoryUtilizationPercent = esMemoryUtilizationPercent;
	}

	public int getEsHeapUtilizationPercent() {
		return esHeapUtilizationPercent;
	}

	public void setEsHeapUtilizationPercent(int esHeapUtilizationPercent) {
		this.esHeapUtilizationPercent = esHeapUtilizationPercent;
	}

	public int getEsDiskUtilizationPercent() {
		return esDiskUtilizationPercent;
	}

	public void setEsDiskUtilizationPercent(int esDiskUtilizationPercent) {
		this.esDiskUtilizationPercent = esDiskUtilizationPercent;
	}

	public boolean isEsHealthAlertMail() {
		return esHealthAlertMail;
	}

	public void setEsHealthAlertMail(boolean esHealthAlertMail) {
		this.esHealthAlertMail = esHealthAlertMail;
	}

	public boolean isEsHealthAlertSlack() {
		return esHealthAlertSlack;
	}

	public void setEsHealthAlertSlack(boolean esHealthAlertSlack) {
		this.esHealthAlertSlack = esHealthAlertSlack;
	}
}
