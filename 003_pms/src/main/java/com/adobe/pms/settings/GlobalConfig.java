/*
 * Keeps one process-wide copy of the stored settings, plus a few datastore status flags, in a
 * single enum constant. readGlobalConfigurations refreshes the configuration and misc_data indices
 * and searches the configuration index once per settings type. Each search builds a fresh map
 * keyed by document id, which is then swapped into its field; the archive and index deletion
 * settings are read as single documents. Every field is volatile, so other threads see a swapped
 * map, while a reader still holding the old map keeps reading that one.
 */
package com.adobe.pms.settings;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * In-memory copy of the settings kept in the datastore, and the datastore state flags. The
 * settings maps are keyed by scope: "default", "global", or a cluster, group or instance id.
 */
public enum GlobalConfig {
	INSTANCE;

	private volatile Map<String, MonitorSettings> monitorSettings = new ConcurrentHashMap<>();
	private volatile Map<String, GenericSettings> genericSettings = new ConcurrentHashMap<>();
	private volatile Map<String, AlertSettings> alertSettings = new ConcurrentHashMap<>();
	private volatile IndexDeleteSettings indexDeleteSettings;
	private volatile ArchiveSettings elasticArchiveSettings;
	/**
	 * Starts false; in this class only setElasticSearchUp changes it.
	 */
	private volatile boolean elasticSearchUp;
	/**
	 * True until the datastore is found to belong to another server, so requests pass meanwhile.
	 */
	private volatile boolean ownElasticSearchConnected = true;
	/**
	 * invalidRepo and repoCreationFailureReason change only through their setters.
	 */
	private volatile boolean invalidRepo;
	private volatile String repoCreationFailureReason;

	/**
	 * Loads every settings document of the configuration index by document id, and the archive and
	 * index deletion settings from misc_data/configuration.
	 */
	public void readGlobalConfigurations() {
		// the default documents written at start-up are searchable only after a refresh
		ElasticSearchClient.INSTANCE.callMethod(Arrays.asList("configuration,misc_data", "_refresh"), null, "POST");
		// Each read yields a new map, so a scope whose document was deleted drops out at the next
		// read.
		monitorSettings = readSettings("monitor_settings", MonitorSettings.class);
		genericSettings = readSettings("generic_settings", GenericSettings.class);
		alertSettings = readSettings("alert_settings", AlertSettings.class);
		elasticArchiveSettings = (ArchiveSettings) JSONConverter.stringToObject(
				ElasticSearchClient.INSTANCE.getSource("misc_data", "configuration", "archive_settings"), ArchiveSettings.class);
		indexDeleteSettings = (IndexDeleteSettings) JSONConverter.stringToObject(
				ElasticSearchClient.INSTANCE.getSource("misc_data", "configuration", "index_delete_settings"), IndexDeleteSettings.class);
	}

	/**
	 * Builds one scope map. It searches configuration/type for up to 10000 documents, converts
	 * each hit's _source to cls and stores it under the hit's _id, such as "default" or a cluster
	 * id. With no hits node the map stays empty, never null.
	 */
	private <T> Map<String, T> readSettings(String type, Class<T> cls) {
		Map<String, T> settings = new ConcurrentHashMap<>();
		JsonNode hits = JSONConverter.INSTANCE.getJsonNode(
				ElasticSearchClient.INSTANCE.get("configuration", type, "_search?size=10000"), Arrays.asList("hits", "hits"));
		if (hits != null) {
			for (JsonNode hit : hits) {
				T value = JSONConverter.INSTANCE.getOneNode(hit.get("_source"), cls);
				// A hit whose source converts to null is left out, so its scope gets no entry.
				if (value != null)
					settings.put(hit.get("_id").asText(), value);
			}
		}
		return settings;
	}

	/**
	 * Returns the live map, not a copy; the next readGlobalConfigurations replaces it with a new
	 * one.
	 */
	public Map<String, MonitorSettings> getMonitorSettings() {
		return monitorSettings;
	}

	public void setMonitorSettings(Map<String, MonitorSettings> monitorSettings) {
		this.monitorSettings = monitorSettings;
	}

	public Map<String, GenericSettings> getGenericSettings() {
		return genericSettings;
	}

	public void setGenericSettings(Map<String, GenericSettings> genericSettings) {
		this.genericSettings = genericSettings;
	}

	public Map<String, AlertSettings> getAlertSettings() {
		return alertSettings;
	}

	public void setAlertSettings(Map<String, AlertSettings> alertSettings) {
		this.alertSettings = alertSettings;
	}

	public IndexDeleteSettings getIndexDeleteSettings() {
		return indexDeleteSettings;
	}

	public void setIndexDeleteSettings(IndexDeleteSettings indexDeleteSettings) {
		this.indexDeleteSettings = indexDeleteSettings;
	}

	public ArchiveSettings getElasticArchiveSettings() {
		return elasticArchiveSettings;
	}

	public void setElasticArchiveSettings(ArchiveSettings elasticArchiveSettings) {
		this.elasticArchiveSettings = elasticArchiveSettings;
	}

	public boolean isElasticSearchUp() {
		return elasticSearchUp;
	}

	public void setElasticSearchUp(boolean elasticSearchUp) {
		this.elasticSearchUp = elasticSearchUp;
	}

	public boolean isOwnElasticSearchConnected() {
		return ownElasticSearchConnected;
	}

	public void setOwnElasticSearchConnected(boolean ownElasticSearchConnected) {
		this.ownElasticSearchConnected = ownElasticSearchConnected;
	}

	public boolean isInvalidRepo() {
		return invalidRepo;
	}

	public void setInvalidRepo(boolean invalidRepo) {
		this.invalidRepo = invalidRepo;
	}

	public String getRepoCreationFailureReason() {
		return repoCreationFailureReason;
	}

	public void setRepoCreationFailureReason(String repoCreationFailureReason) {
		this.repoCreationFailureReason = repoCreationFailureReason;
	}
}
