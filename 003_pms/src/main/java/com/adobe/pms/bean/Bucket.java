package com.adobe.pms.bean;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * One bucket of a terms aggregation. doc_count and the sub-aggregations are kept as they came.
 */
public class Bucket {

	private String key;

	@JsonAnySetter
	@JsonAnyGetter
	private Map<String, JsonNode> aggregations = new HashMap<>();

	public String getKey() {
		return key;
	}
}
