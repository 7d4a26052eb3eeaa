/*
 * A mutable bean of four integer thresholds and two delivery flags, each with a getter and a
 * setter and no checks.
 */
package com.adobe.pms.bean;

/**
 * Thresholds (in percent) above which the datastore node raises health alerts, and where the
 * alerts go.
 */
public class ESHealthAlertConfig {

	/**
	 * No range check is made: a value outside 0 to 100 is stored as given, and each threshold is 0
	 * until set.
	 */
	private int esCpuUtilizationPercent;
	private int esMemoryUtilizationPercent;
	private int esHeapUtilizationPercent;
	private int esDiskUtilizationPercent;
	/**
	 * Both flags default to false, so an instance from the implicit constructor sends nowhere
	 * until a setter turns one on.
	 */
	private boolean sendMail;
	private boolean sendSlack;

	public int getEsCpuUtilizationPercent() {
		return esCpuUtilizationPercent;
	}

	public void setEsCpuUtilizationPercent(int esCpuUtilizationPercent) {
		this.esCpuUtilizationPercent = esCpuUtilizationPercent;
	}

	public int getEsMemoryUtilizationPercent() {
		return esMemoryUtilizationPercent;
	}

	public void setEsMemoryUtilizationPercent(int esMemoryUtilizationPercent) {
		this.esMemoryUtilizationPercent = esMemoryUtilizationPercent;
	}

	public int getEsHeapUtilizationPercent() {
		return esHeapUtilizationPercent;
	}

	public void setEsHeapUtilizationPercent(int esHeapUtilizationPercent) {
		this.esHeapUtilizationPercent = esHeapUtilizationPercent;
	}

	public int getEsDiskUtilizationPercent() {
		return esDiskUtilizationPercent;
	}

	public void setEsDiskUtilizationPercent(int esDiskUtilizationPercent) {
		this.esDiskUtilizationPercent = esDiskUtilizationPercent;
	}

	public boolean isSendMail() {
		return sendMail;
	}

	public void setSendMail(boolean sendMail) {
		this.sendMail = sendMail;
	}

	public boolean isSendSlack() {
		return sendSlack;
	}

	public void setSendSlack(boolean sendSlack) {
		this.sendSlack = sendSlack;
	}
}
