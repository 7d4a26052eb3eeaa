package com.adobe.pms.bean;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * One bucket of the url_list aggregation: the URL (key), its executions per index (indices) and
 * its sort metric (sorted). The other figures of the bucket are kept as they came.
 */
public class GenericURLBucket {

	private String key;
	private JsonNode indices;
	private JsonNode sorted;

	@JsonAnySetter
	@JsonAnyGetter
	private Map<String, JsonNode> aggregations = new HashMap<>();

	public String getKey() {
		return key;
	}

	public JsonNode getIndices() {
		return indices;
	}

	public JsonNode getSorted() {
		return sorted;
	}
}
