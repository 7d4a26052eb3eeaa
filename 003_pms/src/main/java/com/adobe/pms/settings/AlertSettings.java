package com.adobe.pms.settings;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The alert settings document of one scope: {"alert_config":[...]}.
 */
public class AlertSettings {

	private List<AlertConfig> alertConfig;

	@JsonIgnore
	public List<AlertConfig> getAlertSettings() {
		return alertConfig;
	}
}
