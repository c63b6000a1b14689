/*
 * Mutable static fields through which the activity, the plugin and the screens it opens share
 * state without holding references to each other. Also builds the update-check address from the
 * fixed server base.
 */
package com.taltevel.frame.data.constant;

/**
 * Values shared by the activity, the plugin and the screens it opens.
 */
public class Constant {
	public static final String SERVER_URL = "http://app.vendor.example/";

	public static String currentVersion;
	public static String isFirstTime;
	/** False while a zoom view is open, so that a second one can't open over it. */
	public static boolean bolZoomImage = true;
	/** Set when a link is handed to another app. */
	public static boolean isEBP;
	public static String forceUpgradeUrl;
	public static int binaryVersion;
	public static String zoomImageUrl;

	/**
	 * Appends the path and the appId query to the server base; appId "100" gives the base followed
	 * by "product/checkUpdate.action?appId=100".
	 */
	public static String getServerCheckUpdateUrl(String appId) {
		return SERVER_URL + "product/checkUpdate.action?appId=" + appId;
	}
}
