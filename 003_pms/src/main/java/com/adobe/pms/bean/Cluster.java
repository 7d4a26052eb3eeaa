/*
 * Mutable model of a monitored cluster: its name, host, id, member instances, monitoring and
 * tag-metrics flags, a baseline value and a health configuration, each reached through a plain
 * getter and setter.
 */
package com.adobe.pms.bean;

import java.util.List;

/**
 * Cluster Model Bean
 * 
 *
 */
public class Cluster {

    /**
     * A primitive long, so it reads 0 until set; the two boolean flags likewise start false.
     */
    private long artBaseline;
    private String name;
    private String host;
    private String clusterId;
    /**
     * The setter stores the caller's list reference and the getter hands the same reference back,
     * so changes made through either side are seen by both.
     */
    private List<Instance> instances;
    private boolean monitoringEnabled;
    private HealthConfig healthConfig;
    private boolean tagMetricsEnabled;

    public long getArtBaseline() {
        return artBaseline;
    }

    public void setArtBaseline(long artBaseline) {
        this.artBaseline = artBaseline;
    }

    public void setClusterId(String id) {
        clusterId = id;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Prints only name, host, id and instances; the baseline, both flags and the health config
        // are left out, and each instance is printed through its own toString.
        return "Cluster [name=" + name + ", host=" + host + ", clusterId=" + clusterId + ", instances=" + instances
                + "]";
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public void setMonitoringEnabled(boolean monitoringEnabled) {
        this.monitoringEnabled = monitoringEnabled;
    }

    public boolean isTagMetricsEnabled() {
        return tagMetricsEnabled;
    }

    public void setTagMetricsEnabled(boolean tagMetricsEnabled) {
        this.tagMetricsEnabled = tagMetricsEnabled;
    }

    public HealthConfig getHealthConfig() {
        return healthConfig;
    }

    public void setHealthConfig(HealthConfig healthConfig) {
        this.healthConfig = healthConfig;
    }

}
