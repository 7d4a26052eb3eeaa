package com.adobe.pms.bean;

/**
 * A stored execution of a URL and its response time.
 */
public class ExecutionDocument {

	private String docId;
	private double time;

	public ExecutionDocument(String docId, double time) {
		this.docId = docId;
		this.time = time;
	}

	public String getDocId() {
		return docId;
	}

	public double getTime() {
		return time;
	}
}
