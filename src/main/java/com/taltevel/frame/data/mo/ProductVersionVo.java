/*
 * Copies the five update fields out of the JSON object once, in the constructor, and then exposes
 * them only through getters. If any field is missing, or a number field can't be read as an int,
 * the get call throws JSONException, so no partly filled object is ever returned.
 */
package com.taltevel.frame.data.mo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "product" object of the update-check answer.
 */
public class ProductVersionVo {
	private String packUrl;
	private int packVersion;
	private int binaryVersion;
	private int forceUpgrade;
	private String storeUrl;

	public ProductVersionVo(JSONObject json) throws JSONException {
		packUrl = json.getString("packUrl");
		packVersion = json.getInt("packVersion");
		binaryVersion = json.getInt("binaryVersion");
		forceUpgrade = json.getInt("forceUpgrade");
		storeUrl = json.getString("storeUrl");
	}

	public String getPackUrl() {
		return packUrl;
	}

	public int getPackVersion() {
		return packVersion;
	}

	public int getBinaryVersion() {
		return binaryVersion;
	}

	public int getForceUpgrade() {
		return forceUpgrade;
	}

	public String getStoreUrl() {
		return storeUrl;
	}
}
