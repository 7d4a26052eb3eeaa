package com.adobe.pms.bean;

/**
 * One worker of a load-balanced site in a connector record. instanceState 0 is uninitialized, 2
 * down and 3 busy. instancePoolSizeNew is -1 when auto-tuning proposes no size.
 */
public class CFLoadBalanceInstance {

	private String instanceId;
	private int instanceState;
	private int instancePoolSize;
	private int instancePoolSizeNew;
	private int instanceBusy;
	private double instanceLoad;

	public String getInstanceId() {
		return instanceId;
	}

	public int getInstanceState() {
		return instanceState;
	}

	public int getInstancePoolSize() {
		return instancePoolSize;
	}

	public int getInstancePoolSizeNew() {
		return instancePoolSizeNew;
	}

	public int getInstanceBusy() {
		return instanceBusy;
	}

	public double getInstanceLoad() {
		return instanceLoad;
	}
}
