/*
 * Holds four strings, downLoad, verFlag, versionInfo and versionNo, through plain getters and
 * setters. No field is parsed, checked or defaulted, so each getter returns null until its setter
 * has been called.
 */
package com.elritix.adapter.domain;

public class Version {
	private String downLoad;
	private String verFlag;
	private String versionInfo;
	private String versionNo;

	public String getDownLoad() {
		return downLoad;
	}

	public void setDownLoad(String downLoad) {
		this.downLoad = downLoad;
	}

	public String getVerFlag() {
		return verFlag;
	}

	public void setVerFlag(String verFlag) {
		this.verFlag = verFlag;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}
}
