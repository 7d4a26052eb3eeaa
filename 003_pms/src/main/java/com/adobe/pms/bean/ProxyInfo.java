package com.adobe.pms.bean;

/**
 * Proxy used to reach the update server. The port is kept as text and the password encrypted.
 */
public class ProxyInfo {

	private String host;
	private String port;
	private String user;
	private String pswd;

	public ProxyInfo(String host, String port, String user, String pswd) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pswd = pswd;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPswd() {
		return pswd;
	}
}
