/*
 * A mutable bean for one alert record. The long constructor takes every field in declaration
 * order, so swapping neighbouring String or boolean arguments compiles without error. Several
 * fields have only setters: read, groupName, name, criterion, displayName, snapshotName,
 * alertState, timeStamp and sendMail. autoTunedPoolSize has only a getter, and appName and
 * dataSourceName have neither a getter nor a setter.
 */
package com.adobe.pms.bean;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An alert (alerts/notification/<alertId>). A recovery alert points at the alert it ends through
 * relatedAlertId. actions records what was done for the alert, one map (name, success, message)
 * per action. timeStamp is in epoch milliseconds.
 */
public class Notification {

	private boolean read;
	private boolean recoveryAlert;
	private String groupId;
	private String groupName;
	private String name;
	private String criterion;
	private String message;
	private String displayName;
	private String instanceId;
	private String clusterId;
	private String snapshotName;
	private String siteName;
	private String alertState;
	private long timeStamp;
	private String type;
	/**
	 * With the no-arg constructor alertId and relatedAlertId stay null until their setters run.
	 */
	private UUID alertId;
	private UUID relatedAlertId;
	/**
	 * toRaise, like the other booleans, defaults to false with the no-arg constructor.
	 */
	private boolean toRaise;
	/**
	 * There is no setter, so only the long constructor gives autoTunedPoolSize a value other than
	 * 0.
	 */
	private long autoTunedPoolSize;
	/**
	 * actions is stored and returned as the same list, not a copy. A caller that appends to the
	 * result of getActions changes this notification.
	 */
	private List<Map<String, String>> actions;
	private String mailSubject;
	private String mailBody;
	private boolean sendMail;
	/**
	 * appName and dataSourceName are set only through the long constructor, and no method here
	 * reads them.
	 */
	private String appName;
	private String dataSourceName;

	public Notification() {
	}

	/**
	 * Parameters follow the field declaration order exactly, from read through dataSourceName.
	 * Lists, maps and UUIDs are stored as given.
	 */
	public Notification(boolean read, boolean recoveryAlert, String groupId, String groupName, String name,
			String criterion, String message, String displayName, String instanceId,
			String clusterId, String snapshotName, String siteName, String alertState,
			long timeStamp, String type, UUID alertId, UUID relatedAlertId, boolean toRaise,
			long autoTunedPoolSize, List<Map<String, String>> actions, String mailSubject,
			String mailBody, boolean sendMail, String appName, String dataSourceName) {
		this.read = read;
		this.recoveryAlert = recoveryAlert;
		this.groupId = groupId;
		this.groupName = groupName;
		this.name = name;
		this.criterion = criterion;
		this.message = message;
		this.displayName = displayName;
		this.instanceId = instanceId;
		this.clusterId = clusterId;
		this.snapshotName = snapshotName;
		this.siteName = siteName;
		this.alertState = alertState;
		this.timeStamp = timeStamp;
		this.type = type;
		this.alertId = alertId;
		this.relatedAlertId = relatedAlertId;
		this.toRaise = toRaise;
		this.autoTunedPoolSize = autoTunedPoolSize;
		this.actions = actions;
		this.mailSubject = mailSubject;
		this.mailBody = mailBody;
		this.sendMail = sendMail;
		this.appName = appName;
		this.dataSourceName = dataSourceName;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isRecoveryAlert() {
		return recoveryAlert;
	}

	public void setRecoveryAlert(boolean recoveryAlert) {
		this.recoveryAlert = recoveryAlert;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCriterion(String criterion) {
		this.criterion = criterion;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public void setAlertState(String alertState) {
		this.alertState = alertState;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public UUID getAlertId() {
		return alertId;
	}

	public void setAlertId(UUID alertId) {
		this.alertId = alertId;
	}

	public UUID getRelatedAlertId() {
		return relatedAlertId;
	}

	public void setRelatedAlertId(UUID relatedAlertId) {
		this.relatedAlertId = relatedAlertId;
	}

	public boolean isToRaise() {
		return toRaise;
	}

	public void setToRaise(boolean toRaise) {
		this.toRaise = toRaise;
	}

	public long getAutoTunedPoolSize() {
		return autoTunedPoolSize;
	}

	public List<Map<String, String>> getActions() {
		return actions;
	}

	public void setActions(List<Map<String, String>> actions) {
		this.actions = actions;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailBody() {
		return mailBody;
	}

	public void setMailBody(String mailBody) {
		this.mailBody = mailBody;
	}

	public void setSendMail(boolean sendMail) {
		this.sendMail = sendMail;
	}
}
