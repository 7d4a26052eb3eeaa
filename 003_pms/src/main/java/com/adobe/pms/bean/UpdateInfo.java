/*
 * Describes one update: its identity, target server, texts, download and checksum data, dates and
 * install locations. Field visibility is ANY, so the mapper reads and writes the private fields
 * directly, including those that have only a setter.
 */
package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * One hotfix, read from an item of the update feed or of the installed-updates list. Every field
 * is part of its JSON form.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class UpdateInfo {

	/**
	 * The fields id through checksum have getters and setters, so other code can read them back,
	 * such as the download link, file name and checksum.
	 */
	private String id;
	private String buildNo;
	private String server;
	private String title;
	private String description;
	private String downloadLink;
	private String fileName;
	/**
	 * Held as text exactly as received; nothing here checks its form.
	 */
	private String checksum;
	/**
	 * From type onward, fields have only setters, and their values leave the object only through
	 * field-visible serialization.
	 */
	private String type;
	/**
	 * pubDate and installDate are plain strings; no parsing or time zone is applied to them.
	 */
	private String pubDate;
	private String installDate;
	private String updateLevel;
	private String backupDir;
	private String logLocation;
	private String uninstallLocation;
	private String technoteLink;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBuildNo() {
		return buildNo;
	}

	public void setBuildNo(String buildNo) {
		this.buildNo = buildNo;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Values set from here down can be seen only in the serialized form.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public void setInstallDate(String installDate) {
		this.installDate = installDate;
	}

	public void setUpdateLevel(String updateLevel) {
		this.updateLevel = updateLevel;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public void setLogLocation(String logLocation) {
		this.logLocation = logLocation;
	}

	public void setUninstallLocation(String uninstallLocation) {
		this.uninstallLocation = uninstallLocation;
	}

	public void setTechnoteLink(String technoteLink) {
		this.technoteLink = technoteLink;
	}
}
