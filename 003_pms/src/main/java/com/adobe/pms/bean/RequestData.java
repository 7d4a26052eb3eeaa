package com.adobe.pms.bean;

/**
 * The part of a stored request that places it: node and time window (epoch milliseconds).
 */
public class RequestData {

	private String instanceId;
	private long requestStartTime;
	private long requestEndTime;

	public String getInstanceId() {
		return instanceId;
	}

	public long getRequestStartTime() {
		return requestStartTime;
	}

	public long getRequestEndTime() {
		return requestEndTime;
	}
}
