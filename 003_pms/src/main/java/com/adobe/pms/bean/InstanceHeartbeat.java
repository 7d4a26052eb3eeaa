/*
 * A mutable bean for a node's identity, address, datastore location, feature flags, group
 * membership and health config. Fields with only a getter cannot be changed through this class's
 * methods, e.g. name, jdk, esHost, timeStamp and the group fields. monitoringEnabled and
 * tagMetricsEnabled have only setters.
 */
package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The heartbeat of a node (misc_data/instance-heartbeat), also the body of its multicast
 * announcement. timeStamp is in epoch milliseconds. myownEs is set by the server when the node
 * writes to this server's datastore.
 */
public class InstanceHeartbeat {

	private String instanceId;
	private String name;
	private String displayName;
	private String host;
	private int port;
	private boolean j2ee;
	private boolean httpsEnabled;
	private String uuid;
	private String jdk;
	private String esHost;
	/**
	 * esPort is kept as a String, unlike port, which is an int.
	 */
	private String esPort;
	private boolean myownEs;
	private boolean manual;
	private boolean trakingEnabled;
	private boolean monitoringEnabled;
	private boolean tagMetricsEnabled;
	private long timeStamp;
	private long artBaseline;
	private String clusterId;
	private String groupId;
	private String groupName;
	/**
	 * The getter returns the held HealthConfig itself, not a copy.
	 */
	private HealthConfig healthConfig;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * JsonIgnore keeps this accessor out of Jackson's view. Its name, isJ2EE, differs in case from
	 * the setter setJ2ee.
	 */
	@JsonIgnore
	public boolean isJ2EE() {
		return j2ee;
	}

	public void setJ2ee(boolean j2ee) {
		this.j2ee = j2ee;
	}

	public boolean isHttpsEnabled() {
		return httpsEnabled;
	}

	public void setHttpsEnabled(boolean httpsEnabled) {
		this.httpsEnabled = httpsEnabled;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getJdk() {
		return jdk;
	}

	public String getEsHost() {
		return esHost;
	}

	public String getEsPort() {
		return esPort;
	}

	public boolean isMyownEs() {
		return myownEs;
	}

	public void setMyownEs(boolean myownEs) {
		this.myownEs = myownEs;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public boolean isTrakingEnabled() {
		return trakingEnabled;
	}

	public void setTrakingEnabled(boolean trakingEnabled) {
		this.trakingEnabled = trakingEnabled;
	}

	public void setMonitoringEnabled(boolean monitoringEnabled) {
		this.monitoringEnabled = monitoringEnabled;
	}

	public void setTagMetricsEnabled(boolean tagMetricsEnabled) {
		this.tagMetricsEnabled = tagMetricsEnabled;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public long getArtBaseline() {
		return artBaseline;
	}

	public String getClusterId() {
		return clusterId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public HealthConfig getHealthConfig() {
		return healthConfig;
	}
}
