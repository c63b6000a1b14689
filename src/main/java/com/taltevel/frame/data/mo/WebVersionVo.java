/*
 * A mutable holder filled through its setters. Every field is a boxed number, a String or a List,
 * so each one reads null until it is set.
 */
package com.taltevel.frame.data.mo;

import java.util.List;

/**
 * A version file: its product version, app id, server and the files it lists.
 */
public class WebVersionVo {
	private Integer productVersion;
	private Integer appId;
	private String server;
	private List<FileVo> checkingList;

	public Integer getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(Integer productVersion) {
		this.productVersion = productVersion;
	}

	public Integer getAppId() {
		return appId;
	}

	public void setAppId(Integer appId) {
		this.appId = appId;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Returns the same list that setCheckingList stored, so a change made through either reference
	 * shows up in the other.
	 */
	public List<FileVo> getCheckingList() {
		return checkingList;
	}

	public void setCheckingList(List<FileVo> checkingList) {
		this.checkingList = checkingList;
	}
}
