package com.adobe.pms.bean;

/**
 * HTTPS settings of the server: the port and the keystore (password already decrypted).
 */
public class SSLConfig {

	private int port;
	private String keystorePath;
	private String keystorePassword;

	public SSLConfig(int port, String keystorePath, String keystorePassword) {
		this.port = port;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
	}

	public int getPort() {
		return port;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}
}
