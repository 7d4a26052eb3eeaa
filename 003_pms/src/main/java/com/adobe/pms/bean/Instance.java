package com.adobe.pms.bean;

/**
 * A member node of a cluster or group document.
 */
public class Instance {

	private String instanceId;
	private String host;
	private InstanceHealth instanceHealth;

	public String getInstanceId() {
		return instanceId;
	}

	public String getHost() {
		return host;
	}

	public InstanceHealth getInstanceHealth() {
		return instanceHealth;
	}

	public void setInstanceHealth(InstanceHealth instanceHealth) {
		this.instanceHealth = instanceHealth;
	}
}
