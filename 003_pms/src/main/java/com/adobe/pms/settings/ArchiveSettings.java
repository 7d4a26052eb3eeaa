package com.adobe.pms.settings;

/**
 * Archiving (snapshot into repoName, then delete) of old request-data indices, stored at
 * misc_data/configuration/archive_settings. lastRun is in epoch milliseconds and interval is in
 * days.
 */
public class ArchiveSettings {

	private Boolean enabled;
	private long lastRun;
	private int daysToRetainData;
	private int interval;
	private String repoName;

	public ArchiveSettings() {
	}

	public ArchiveSettings(Boolean enabled, long lastRun, int daysToRetainData, int interval, String repoName) {
		this.enabled = enabled;
		this.lastRun = lastRun;
		this.daysToRetainData = daysToRetainData;
		this.interval = interval;
		this.repoName = repoName;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public long getLastRun() {
		return lastRun;
	}

	public int getDaysToRetainData() {
		return daysToRetainData;
	}

	public int getInterval() {
		return interval;
	}

	public String getRepoName() {
		return repoName;
	}
}
