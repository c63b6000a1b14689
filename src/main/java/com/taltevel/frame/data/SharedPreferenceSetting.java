/*
 * Keeps the app's settings in one preferences file and returns a fixed default for any value that
 * is missing: false for the complete-copy flag, true for first access, an empty string for
 * versions and IsFirstTime, and 0 for numbers and the check time. Every write opens its own editor
 * and calls commit, which writes synchronously, so the value is stored when the setter returns.
 * Since every pack key shares the same file, clearData removes the settings of all packs at once.
 */
package com.taltevel.frame.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in the SharedPreferences file "apponSetting". Each value is kept under its
 * name followed by the preference key of the bundled pack, and each call works through the
 * Context it is given.
 */
public class SharedPreferenceSetting {
	private static final String SETTING_FILE = "apponSetting";

	/** The callers open the settings file first; every call below works through its Context. */
	public static SharedPreferences getInstance(SharedPreferences preferences) {
		// Returns its argument unchanged. It neither opens nor caches the settings file; get opens
		// that file again on every call.
		return preferences;
	}

	private static SharedPreferences get(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read or write the file.
		return context.getSharedPreferences(SETTING_FILE, 0);
	}

	/**
	 * Each setter commits one value on its own, so writing two settings in turn means two separate
	 * writes, and the first stays stored even if the second fails.
	 */
	private static void putBoolean(Context context, String name, boolean value, String key) {
		get(context).edit().putBoolean(name + key, value).commit();
	}

	private static void putString(Context context, String name, String value, String key) {
		get(context).edit().putString(name + key, value).commit();
	}

	private static void putInt(Context context, String name, int value, String key) {
		get(context).edit().putInt(name + key, value).commit();
	}

	/**
	 * Removes every entry in the file, for every pack key, not just the entries of one pack.
	 */
	public static void clearData(Context context) {
		get(context).edit().clear().commit();
	}

	/**
	 * The stored name is the setting name with the key appended. For example, key "100" reads
	 * "PhoneCompleteCopy100", and an absent entry gives false.
	 */
	public static boolean getPhoneCompleteCopy(Context context, String key) {
		return get(context).getBoolean("PhoneCompleteCopy" + key, false);
	}

	public static void setPhoneCompleteCopy(Context context, boolean value, String key) {
		putBoolean(context, "PhoneCompleteCopy", value, key);
	}

	/** True until setPhoneFirstAccess(false). */
	public static boolean getPhoneFirstAccess(Context context, String key) {
		return get(context).getBoolean("PhoneFirstAccess" + key, true);
	}

	public static void setPhoneFirstAccess(Context context, boolean value, String key) {
		putBoolean(context, "PhoneFirstAccess", value, key);
	}

	public static String getPhoneCurrentVersion(Context context, String key) {
		// A version that was never stored reads as an empty string, never as null, so callers can
		// compare it without a null check.
		return get(context).getString("PhoneCurrentVersion" + key, "");
	}

	public static void setPhoneCurrentVersion(Context context, String value, String key) {
		putString(context, "PhoneCurrentVersion", value, key);
	}

	public static String getPhoneLastestVersion(Context context, String key) {
		return get(context).getString("PhoneLastestVersion" + key, "");
	}

	public static void setPhoneLastestVersion(Context context, String value, String key) {
		putString(context, "PhoneLastestVersion", value, key);
	}

	public static String getPhonePrvVersion(Context context, String key) {
		return get(context).getString("PhonePrvVersion" + key, "");
	}

	public static void setPhonePrvVersion(Context context, String value, String key) {
		putString(context, "PhonePrvVersion", value, key);
	}

	public static String getFailedPhoneLastestVersion(Context context, String key) {
		return get(context).getString("FailedPhoneLastestVersion" + key, "");
	}

	public static void setFailedPhoneLastestVersion(Context context, String value, String key) {
		putString(context, "FailedPhoneLastestVersion", value, key);
	}

	public static String getIsFirstTime(Context context, String key) {
		return get(context).getString("IsFirstTime" + key, "");
	}

	public static void setIsFirstTime(Context context, String value, String key) {
		putString(context, "IsFirstTime", value, key);
	}

	/**
	 * AppId, PhonePackVersion and PhoneBinaryVersion all read 0 until their setter has stored a
	 * value for that key.
	 */
	public static int getAppId(Context context, String key) {
		return get(context).getInt("AppId" + key, 0);
	}

	public static void setAppId(Context context, int value, String key) {
		putInt(context, "AppId", value, key);
	}

	public static int getPhonePackVersion(Context context, String key) {
		return get(context).getInt("PhonePackVersion" + key, 0);
	}

	public static void setPhonePackVersion(Context context, int value, String key) {
		putInt(context, "PhonePackVersion", value, key);
	}

	public static int getPhoneBinaryVersion(Context context, String key) {
		return get(context).getInt("PhoneBinaryVersion" + key, 0);
	}

	public static void setPhoneBinaryVersion(Context context, int value, String key) {
		putInt(context, "PhoneBinaryVersion", value, key);
	}

	public static void setPhoneForceUpgrade(Context context, int value, String key) {
		putInt(context, "PhoneForceUpgrade", value, key);
	}

	/** The time of the last update check, which getLastCheckTime reads. */
	public static void setLastCheck(Context context, long value, String key) {
		get(context).edit().putLong("LastCheck" + key, value).commit();
	}

	/**
	 * Reads the long that setLastCheck stored under the same "LastCheck" name and key; 0 means no
	 * check has been stored yet.
	 */
	public static long getLastCheckTime(Context context, String key) {
		return get(context).getLong("LastCheck" + key, 0);
	}
}
