/*
 * Preference key strings for the image, cookie, WJ and download-path settings, kept in one place
 * for every reader.
 */
package com.zalvitia.fgma;

public class WJSettings {
	public static final String PREF_NO_IMAGE = "com.zalvitia.mobile.android.browser.PREF_NO_IMAGE";
	public static final String PREF_NO_COOKIE = "com.zalvitia.mobile.android.browser.PREF_NO_COOKIE";
	public static final String PREF_WJ = "com.zalvitia.mobile.android.browser.PREF_WJ";
	public static final String PREF_DOWNLOAD_PATH = "com.zalvitia.mobile.android.browser.PREF_DOWNLOAD_PATH";
}
