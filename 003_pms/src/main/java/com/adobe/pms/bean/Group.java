/*
 * groupId, name, artBaseline and healthConfig can only be read here, while instances can be
 * replaced. The two enabled flags can only be set.
 */
package com.adobe.pms.bean;

import java.util.List;

/**
 * A group of nodes (misc_data/group_config_data).
 */
public class Group {

	private String groupId;
	private String name;
	private long artBaseline;
	/**
	 * setInstances stores the caller's list itself, not a copy.
	 */
	private List<Instance> instances;
	private HealthConfig healthConfig;
	private boolean monitoringEnabled;
	private boolean tagMetricsEnabled;

	public String getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	public long getArtBaseline() {
		return artBaseline;
	}

	public List<Instance> getInstances() {
		return instances;
	}

	public void setInstances(List<Instance> instances) {
		this.instances = instances;
	}

	public HealthConfig getHealthConfig() {
		return healthConfig;
	}

	public void setMonitoringEnabled(boolean monitoringEnabled) {
		this.monitoringEnabled = monitoringEnabled;
	}

	public void setTagMetricsEnabled(boolean tagMetricsEnabled) {
		this.tagMetricsEnabled = tagMetricsEnabled;
	}
}
