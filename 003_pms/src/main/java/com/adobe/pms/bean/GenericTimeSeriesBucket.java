package com.adobe.pms.bean;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The static memory figures of a node at one point of a time series (misc_data/node_memory).
 * heapMax is in bytes; the other figures are kept as the node wrote them.
 */
public class GenericTimeSeriesBucket {

	private long heapMax;

	@JsonAnySetter
	@JsonAnyGetter
	private Map<String, JsonNode> memoryData = new HashMap<>();

	public GenericTimeSeriesBucket() {
	}

	public GenericTimeSeriesBucket(GenericTimeSeriesBucket other) {
		heapMax = other.heapMax;
		memoryData.putAll(other.memoryData);
	}

	public long getHeapMax() {
		return heapMax;
	}
}
