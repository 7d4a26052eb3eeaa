package com.adobe.pms.bean;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A profiled URL with its average response time and its profiled executions.
 */
public class ProfiledUrl {

	private String url;
	private Double averageResponseTime;
	private List<JsonNode> executions = new ArrayList<>();

	public ProfiledUrl(String url, Double averageResponseTime) {
		this.url = url;
		this.averageResponseTime = averageResponseTime;
	}

	public List<JsonNode> getExecutions() {
		return executions;
	}
}
