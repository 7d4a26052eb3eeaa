package com.adobe.pms.bean;

import java.util.List;

/**
 * One connector record of a site (type connector of the request-data indices): its pool, busy
 * connections and load, and its workers when the site balances over a cluster. poolSizeNew is the
 * size auto-tuning proposes.
 */
public class ConnectorData {

	private String siteName;
	private String clusterId;
	private int poolSize;
	private int poolSizeNew;
	private int siteBusy;
	private double connectorLoad;
	private List<CFLoadBalanceInstance> siteInstances;

	public String getSiteName() {
		return siteName;
	}

	public String getClusterId() {
		return clusterId;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getPoolSizeNew() {
		return poolSizeNew;
	}

	public int getSiteBusy() {
		return siteBusy;
	}

	public double getConnectorLoad() {
		return connectorLoad;
	}

	public List<CFLoadBalanceInstance> getSiteInstances() {
		return siteInstances;
	}
}
