/*
 * A mutable bean for a node's overall health, its four scores and the raw values behind them. The
 * long constructor fills every field except trakingEnabled, which starts false and has only a
 * setter.
 */
package com.adobe.pms.bean;

/**
 * Health of a node: the measured values and their scores (0 to 100). health stays null until it
 * is computed. Heap sizes are in bytes and the average response time in ms.
 */
public class InstanceHealth {

	/**
	 * A boxed Double, so null can mark health as not computed. The long constructor takes a
	 * primitive double, so an instance built that way never has null health.
	 */
	private Double health;
	private double artScore;
	private double cpuScore;
	private double errorScore;
	private double memoryScore;
	/**
	 * Stored as a long, so the average response time holds whole milliseconds only.
	 */
	private long averageResponseTime;
	private double errorPercentage;
	private double systemCpuLoad;
	private double heapUsedPercentage;
	private long maxHeapSize;
	/**
	 * usedHeapSize is a boxed Long and can become null through its setter, while maxHeapSize is
	 * primitive. The constructor's long argument is autoboxed, so it never yields null.
	 */
	private Long usedHeapSize;
	private boolean trakingEnabled;

	public InstanceHealth() {
	}

	/**
	 * Argument order differs from field order. Heap figures come first, then response time, error
	 * percentage, CPU load and health, then the scores art, cpu, error, memory. Swapping two
	 * neighbouring doubles still compiles.
	 */
	public InstanceHealth(double heapUsedPercentage, long maxHeapSize, long usedHeapSize, long averageResponseTime,
			double errorPercentage, double systemCpuLoad, double health, double artScore, double cpuScore,
			double errorScore, double memoryScore) {
		this.heapUsedPercentage = heapUsedPercentage;
		this.maxHeapSize = maxHeapSize;
		this.usedHeapSize = usedHeapSize;
		this.averageResponseTime = averageResponseTime;
		this.errorPercentage = errorPercentage;
		this.systemCpuLoad = systemCpuLoad;
		this.health = health;
		this.artScore = artScore;
		this.cpuScore = cpuScore;
		this.errorScore = errorScore;
		this.memoryScore = memoryScore;
	}

	public Double getHealth() {
		return health;
	}

	public void setHealth(Double health) {
		this.health = health;
	}

	public double getArtScore() {
		return artScore;
	}

	public void setArtScore(double artScore) {
		this.artScore = artScore;
	}

	public double getCpuScore() {
		return cpuScore;
	}

	public void setCpuScore(double cpuScore) {
		this.cpuScore = cpuScore;
	}

	public double getErrorScore() {
		return errorScore;
	}

	public void setErrorScore(double errorScore) {
		this.errorScore = errorScore;
	}

	public double getMemoryScore() {
		return memoryScore;
	}

	public void setMemoryScore(double memoryScore) {
		this.memoryScore = memoryScore;
	}

	public long getAverageResponseTime() {
		return averageResponseTime;
	}

	public void setAverageResponseTime(long averageResponseTime) {
		this.averageResponseTime = averageResponseTime;
	}

	public double getErrorPercentage() {
		return errorPercentage;
	}

	public void setErrorPercentage(double errorPercentage) {
		this.errorPercentage = errorPercentage;
	}

	public double getSystemCpuLoad() {
		return systemCpuLoad;
	}

	public void setSystemCpuLoad(double systemCpuLoad) {
		this.systemCpuLoad = systemCpuLoad;
	}

	public double getHeapUsedPercentage() {
		return heapUsedPercentage;
	}

	public void setHeapUsedPercentage(double heapUsedPercentage) {
		this.heapUsedPercentage = heapUsedPercentage;
	}

	public long getMaxHeapSize() {
		return maxHeapSize;
	}

	public void setMaxHeapSize(long maxHeapSize) {
		this.maxHeapSize = maxHeapSize;
	}

	/**
	 * Unboxing this result, e.g. in arithmetic, throws NullPointerException when it was set to
	 * null.
	 */
	public Long getUsedHeapSize() {
		return usedHeapSize;
	}

	public void setUsedHeapSize(Long usedHeapSize) {
		this.usedHeapSize = usedHeapSize;
	}

	public void setTrakingEnabled(boolean trakingEnabled) {
		this.trakingEnabled = trakingEnabled;
	}
}
