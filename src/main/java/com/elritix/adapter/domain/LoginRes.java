/*
 * Holds two string values, loginDate and flag, with plain getters and setters and no parsing or
 * checks.
 */
package com.elritix.adapter.domain;

public class LoginRes {
	private String loginDate;
	private String flag;
	

	public String getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(String loginDate) {
		this.loginDate = loginDate;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
