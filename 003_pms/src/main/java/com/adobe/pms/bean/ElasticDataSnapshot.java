package com.adobe.pms.bean;

import java.util.List;

/**
 * A snapshot of a repository, with the dates of the first and last request-data index it holds.
 */
public class ElasticDataSnapshot {

	private String snapshot;
	private List<String> indices;
	private long endTimeInMillis;
	private String archiveStartDate;
	private String archiveEndDate;

	public String getSnapshot() {
		return snapshot;
	}

	public List<String> getIndices() {
		return indices;
	}

	public long getEndTimeInMillis() {
		return endTimeInMillis;
	}

	public void setArchiveStartDate(String archiveStartDate) {
		this.archiveStartDate = archiveStartDate;
	}

	public void setArchiveEndDate(String archiveEndDate) {
		this.archiveEndDate = archiveEndDate;
	}
}
