/*
 * Immutable sample: the constructor sets every figure once and no setter exists. The constructor
 * is package-private, so only code in this package builds samples, and it reads each value from
 * the node stats JSON. The four nested holders each wrap one double and follow the grouping of
 * that JSON: cpu and memory under os, heap under jvm, and disk under fs.
 */
package com.adobe.pms.es.eshealth;

/**
 * One sample of a datastore node's health figures, all in percent, as read from _nodes/stats.
 */
public class ESNodeStat {

	private final SystemCPU systemCPU;
	private final SysMemory sysMemory;
	private final JvmStats jvmStats;
	private final SystemDisk systemDisk;

	/**
	 * Takes the four percentages in the order cpu, memory, heap, disk. They are all doubles, so
	 * swapped arguments still compile. ESStatScheduler passes a disk usage of 0 when a node
	 * reports no total disk size.
	 */
	ESNodeStat(double cpuPercentage, double memoryUsedPercentage, double heapUsedPercentage, double diskUsagePercent) {
		this.systemCPU = new SystemCPU(cpuPercentage);
		this.sysMemory = new SysMemory(memoryUsedPercentage);
		this.jvmStats = new JvmStats(heapUsedPercentage);
		this.systemDisk = new SystemDisk(diskUsagePercent);
	}

	public SystemCPU getSystemCPU() {
		return systemCPU;
	}

	public SysMemory getSysMemory() {
		return sysMemory;
	}

	public JvmStats getJvmStats() {
		return jvmStats;
	}

	public SystemDisk getSystemDisk() {
		return systemDisk;
	}

	/**
	 * Each holder is public so readers can chain getters, e.g.
	 * stat.getSystemCPU().getCpuPercentage().
	 */
	public static class SystemCPU {
		private final double cpuPercentage;

		SystemCPU(double cpuPercentage) {
			this.cpuPercentage = cpuPercentage;
		}

		public double getCpuPercentage() {
			return cpuPercentage;
		}
	}

	public static class SysMemory {
		private final double usedPercentage;

		SysMemory(double usedPercentage) {
			this.usedPercentage = usedPercentage;
		}

		public double getUsedPercentage() {
			return usedPercentage;
		}
	}

	public static class JvmStats {
		private final double heapUsedPercentage;

		JvmStats(double heapUsedPercentage) {
			this.heapUsedPercentage = heapUsedPercentage;
		}

		public double getHeapUsedPercentage() {
			return heapUsedPercentage;
		}
	}

	public static class SystemDisk {
		private final double diskUsagePercent;

		SystemDisk(double diskUsagePercent) {
			this.diskUsagePercent = diskUsagePercent;
		}

		public double getDiskUsagePercent() {
			return diskUsagePercent;
		}
	}
}
