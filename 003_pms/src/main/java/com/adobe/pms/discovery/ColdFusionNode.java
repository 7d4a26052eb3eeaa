/*
 * Plain bean that Jackson maps to and from JSON, each property under its snake_case name:
 * instanceId is read from instance_id and isHttpsEnabled from https_enabled. Properties in the
 * JSON that have no field are ignored rather than causing an error, so a client may send extra
 * keys.
 */
package com.adobe.pms.discovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A CF node to enrol for monitoring, as sent by the settings page (snake_case JSON, like the
 * heartbeats), and the result of sending it the datastore details (message, status).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ColdFusionNode {

	private String instanceId;
	private String oldInstanceId;
	private String hostName;
	/**
	 * A primitive int, so a JSON body without port leaves it at 0 rather than null.
	 */
	private int port;
	private String uuid;
	/**
	 * A primitive boolean, like j2ee and manual, so it reads false when the JSON omits it.
	 */
	private boolean httpsEnabled;
	private boolean j2ee;
	private String j2eeContext;
	private boolean manual;
	private String message;
	/**
	 * message and status stay null until they are set, so a node just read from the settings page
	 * carries neither.
	 */
	private String status;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getOldInstanceId() {
		return oldInstanceId;
	}

	public void setOldInstanceId(String oldInstanceId) {
		this.oldInstanceId = oldInstanceId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isHttpsEnabled() {
		return httpsEnabled;
	}

	public void setHttpsEnabled(boolean httpsEnabled) {
		this.httpsEnabled = httpsEnabled;
	}

	public boolean isJ2ee() {
		return j2ee;
	}

	public void setJ2ee(boolean j2ee) {
		this.j2ee = j2ee;
	}

	public String getJ2eeContext() {
		return j2eeContext;
	}

	public void setJ2eeContext(String j2eeContext) {
		this.j2eeContext = j2eeContext;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
