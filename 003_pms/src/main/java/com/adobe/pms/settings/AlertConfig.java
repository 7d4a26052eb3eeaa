package com.adobe.pms.settings;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * One alert rule of the alert settings ("alert_config" entries). Rules sort by name. Fields the
 * server does not read are kept as they came, so a rule written back loses nothing.
 */
public class AlertConfig implements Comparable<AlertConfig> {

	private String name;
	private String type;
	private double threshold;

	@JsonAnySetter
	@JsonAnyGetter
	private Map<String, Object> otherFields = new HashMap<>();

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public double getThreshold() {
		return threshold;
	}

	@Override
	public int compareTo(AlertConfig other) {
		return name.compareTo(other.name);
	}
}
