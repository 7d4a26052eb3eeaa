package com.adobe.pms.security;

/**
 * How an admin is found from a client certificate: the request header that carries the
 * certificate subject, and the match criteria ("cn" or "exact").
 */
public class ClientCertAuthenticationMappingConfig {

	private String subjectHeader;
	private String matchCriteria;

	public String getSubjectHeader() {
		return subjectHeader;
	}

	public void setSubjectHeader(String subjectHeader) {
		this.subjectHeader = subjectHeader;
	}

	public String getMatchCriteria() {
		return matchCriteria;
	}

	public void setMatchCriteria(String matchCriteria) {
		this.matchCriteria = matchCriteria;
	}
}
