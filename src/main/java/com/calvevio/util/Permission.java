/*
 * String constants for Android permission names, so code can refer to a permission by field
 * instead of repeating the literal.
 */
package com.calvevio.util;

public class Permission {
	public static final String INTERNET = "android.permission.INTERNET";
	public static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
	public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
	public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	public static final String RECEIVE_BOOT_COMPLETED = "android.permission.RECEIVE_BOOT_COMPLETED";
	public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
	/**
	 * Unlike the other constants, this name sits under the browser's package rather than
	 * android.permission.
	 */
	public static final String READ_HISTORY_BOOKMARKS = "com.android.browser.permission.READ_HISTORY_BOOKMARKS";
	public static final String GET_TASKS = "android.permission.GET_TASKS";
}
