/*
 * Holds a dashboard account: name, password, roles, enabled flag, client-certificate flag and
 * theme. It is built empty for the mapper or through the five-argument constructor, which leaves
 * theme null.
 */
package com.adobe.pms.bean;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user of the dashboard, stored in users/details. The password holds the bcrypt hash. The JSON
 * names are fixed, so the document reads back the same through every mapper.
 */
public class User {

	@JsonProperty("username")
	private String username;
	/**
	 * Jackson writes a char[] as a single JSON string and reads it back the same way.
	 */
	@JsonProperty("password")
	private char[] password;
	@JsonProperty("rolesAllowed")
	private List<String> rolesAllowed;
	@JsonProperty("enabled")
	private boolean enabled;
	@JsonProperty("isClientCertAuthEnabled")
	private boolean isClientCertAuthEnabled;
	@JsonProperty("theme")
	private String theme;

	public User() {
	}

	/**
	 * The two boolean arguments take the client-certificate flag first and enabled second, the
	 * reverse of the field order. Swapping them still compiles.
	 */
	public User(String username, char[] password, List<String> rolesAllowed, boolean isClientCertAuthEnabled,
			boolean enabled) {
		this.username = username;
		// The caller's array is stored as is, not copied, so later changes to it show up here.
		// getPassword likewise hands out this same array.
		this.password = password;
		this.rolesAllowed = rolesAllowed;
		this.isClientCertAuthEnabled = isClientCertAuthEnabled;
		this.enabled = enabled;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public List<String> getRolesAllowed() {
		return rolesAllowed;
	}

	public void setRolesAllowed(List<String> rolesAllowed) {
		this.rolesAllowed = rolesAllowed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getIsClientCertAuthEnabled() {
		return isClientCertAuthEnabled;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}
}
