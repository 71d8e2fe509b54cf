/*
 * Holds a code and a dataRes string with plain accessors; neither value is parsed or checked here.
 */
package com.elritix.adapter.domain;

public class ReturnData {
	private String code;
	private String dataRes;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDataRes() {
		return dataRes;
	}

	public void setDataRes(String dataRes) {
		this.dataRes = dataRes;
	}
}
