package com.adobe.pms.bean;

/**
 * A row of _cat/indices: name, store size and document count (0 for a closed index).
 */
public class ElasticSearchIndex {

	private String index;
	private String ss;
	private long dc;

	public String getIndex() {
		return index;
	}

	public long getDc() {
		return dc;
	}
}
