package com.adobe.pms.bean;

/**
 * The system document of a node (misc_data/node_system/<instance id>-system).
 */
public class CFNodeSystemData {

	private String totalSystemMemory;

	public String getTotalSystemMemory() {
		return totalSystemMemory;
	}
}
