package com.adobe.pms.settings;

/**
 * Automatic deletion of old request-data indices, stored at
 * misc_data/configuration/index_delete_settings. lastRun is in epoch milliseconds and interval is
 * in days.
 */
public class IndexDeleteSettings {

	private Boolean enabled;
	private long lastRun;
	private int daysToRetainData;
	private int interval;

	public IndexDeleteSettings() {
	}

	public IndexDeleteSettings(Boolean enabled, long lastRun, int daysToRetainData, int interval) {
		this.enabled = enabled;
		this.lastRun = lastRun;
		this.daysToRetainData = daysToRetainData;
		this.interval = interval;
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
}
