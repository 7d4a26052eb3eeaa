/*
 * There are no setters. With the no-arg constructor every baseline and weight stays zero unless
 * set by means other than these methods.
 */
package com.adobe.pms.bean;

/**
 * Baselines and weights that turn the measured values of an entity into a health score: average
 * response time (ms), error percentage, CPU percentage and heap used percentage.
 */
public class HealthConfig {

	/**
	 * The snake_case fields and getters such as getArt_baseline give bean property names with
	 * underscores, e.g. art_baseline.
	 */
	private long art_baseline;
	private int art_weightage;
	private double error_baseline;
	private int error_weightage;
	private double cpu_baseline;
	private int cpu_weightage;
	private double memory_baseline;
	private int memory_weightage;

	public HealthConfig() {
	}

	/**
	 * Arguments come in baseline/weight pairs in the order art, error, cpu, memory. Only the art
	 * baseline is a long; the others are doubles.
	 */
	public HealthConfig(long art_baseline, int art_weightage, double error_baseline, int error_weightage,
			double cpu_baseline, int cpu_weightage, double memory_baseline, int memory_weightage) {
		this.art_baseline = art_baseline;
		this.art_weightage = art_weightage;
		this.error_baseline = error_baseline;
		this.error_weightage = error_weightage;
		this.cpu_baseline = cpu_baseline;
		this.cpu_weightage = cpu_weightage;
		this.memory_baseline = memory_baseline;
		this.memory_weightage = memory_weightage;
	}

	public long getArt_baseline() {
		return art_baseline;
	}

	public int getArt_weightage() {
		return art_weightage;
	}

	public double getError_baseline() {
		return error_baseline;
	}

	public int getError_weightage() {
		return error_weightage;
	}

	public double getCpu_baseline() {
		return cpu_baseline;
	}

	public int getCpu_weightage() {
		return cpu_weightage;
	}

	public double getMemory_baseline() {
		return memory_baseline;
	}

	public int getMemory_weightage() {
		return memory_weightage;
	}
}
