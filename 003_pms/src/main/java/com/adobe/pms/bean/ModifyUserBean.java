package com.adobe.pms.bean;

/**
 * Body of a modify-user request: the name of the user to change and its new state.
 */
public class ModifyUserBean {

	private String username;
	private User user;

	public String getUsername() {
		return username;
	}

	public User getUser() {
		return user;
	}
}
