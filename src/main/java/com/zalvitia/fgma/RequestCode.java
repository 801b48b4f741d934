/*
 * Groups integer request codes as constants so all callers share the same values.
 */
package com.zalvitia.fgma;

public class RequestCode {
    public final static int NEW_TAB = 6;
    public final static int APK = 9999;
    public static final int PERMISSION_FOR_DOWNLOAD = 133;
}
