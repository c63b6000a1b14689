/*
 * Pairs a key with a version number. The version is a boxed Integer, so it reads null until
 * setVersion is called.
 */
package com.taltevel.frame.data.mo;

/**
 * One entry of a version file's CheckingList.
 */
public class FileVo {
	private String key;
	private Integer version;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
}
