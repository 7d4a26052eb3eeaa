/*
 * Only profilingId has both a getter and a setter; the other fields can be set but not read
 * through this class. Each list setter stores the caller's list itself, not a copy, so later
 * changes by the caller show through.
 */
package com.adobe.pms.bean;

import java.util.List;

/**
 * A code profiling session: what is profiled (level "application", "url" or "server"), where,
 * and under which id.
 */
public class CodeProfilingMetadata {

	private String profilingId;
	private String profilingLevel;
	private String globalFilter;
	private String instanceId;
	/**
	 * Three separate lists are kept side by side. Any of them may stay null when it is never set.
	 */
	private List<String> appList;
	private List<String> urlList;
	private List<String> serverList;

	public String getProfilingId() {
		return profilingId;
	}

	public void setProfilingId(String profilingId) {
		this.profilingId = profilingId;
	}

	public void setProfilingLevel(String profilingLevel) {
		this.profilingLevel = profilingLevel;
	}

	public void setGlobalFilter(String globalFilter) {
		this.globalFilter = globalFilter;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setAppList(List<String> appList) {
		this.appList = appList;
	}

	public void setUrlList(List<String> urlList) {
		this.urlList = urlList;
	}

	public void setServerList(List<String> serverList) {
		this.serverList = serverList;
	}
}
