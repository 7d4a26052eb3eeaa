/*
 * password has a getter but no setter, so only username can be changed through this class.
 */
package com.adobe.pms.bean;

/**
 * Body of a login request.
 */
public class LoginDetails {

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
}
