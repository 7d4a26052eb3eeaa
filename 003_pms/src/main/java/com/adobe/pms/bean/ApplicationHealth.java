package com.adobe.pms.bean;

/**
 * Health of an application: the measured values and their scores (0 to 100, -1 when there is no
 * data). health is null for an application not scored yet.
 */
public class ApplicationHealth {

	private Double health;
	private int artScore;
	private double errorScore;
	private double errorPercentage;
	private double averageResponseTime;

	public void setHealth(Double health) {
		this.health = health;
	}

	public int getArtScore() {
		return artScore;
	}

	public void setArtScore(int artScore) {
		this.artScore = artScore;
	}

	public double getErrorScore() {
		return errorScore;
	}

	public void setErrorScore(double errorScore) {
		this.errorScore = errorScore;
	}

	public double getErrorPercentage() {
		return errorPercentage;
	}

	public void setErrorPercentage(double errorPercentage) {
		this.errorPercentage = errorPercentage;
	}

	public double getAverageResponseTime() {
		return averageResponseTime;
	}

	public void setAverageResponseTime(double averageResponseTime) {
		this.averageResponseTime = averageResponseTime;
	}
}
