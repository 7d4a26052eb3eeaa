/*
 * Read-only holder for one stored list document. With no setters or constructor, values arrive
 * only through deserialization, and a key absent from the document leaves its field null.
 */
package com.adobe.pms.bean;

/**
 * An application, site or datasource document (misc_data/applications, sites, databases). Only
 * the name field of its kind is set.
 */
public class StaticListItem {

	/**
	 * The getters keep the underscores, so the property names are the snake_case keys such as
	 * app_name and data_source_name.
	 */
	private String app_name;
	private String site_name;
	private String data_source_name;
	private String site_type;
	private String cluster_id;
	private String group_id;
	private String instance_id;
	/**
	 * Boxed, so a document without a baseline gives null rather than zero.
	 */
	private Long artBaseline;
	private HealthConfig healthConfig;
	private String vendor;
	private String host;
	private String port;
	private String db_server_name;

	public String getApp_name() {
		return app_name;
	}

	public String getSite_name() {
		return site_name;
	}

	public String getData_source_name() {
		return data_source_name;
	}

	public String getSite_type() {
		return site_type;
	}

	public String getCluster_id() {
		return cluster_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public String getInstance_id() {
		return instance_id;
	}

	public Long getArtBaseline() {
		return artBaseline;
	}

	public HealthConfig getHealthConfig() {
		return healthConfig;
	}

	public String getVendor() {
		return vendor;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getDb_server_name() {
		return db_server_name;
	}
}
