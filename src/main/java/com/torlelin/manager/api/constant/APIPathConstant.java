/*
 * Holds the Reporter server's API path strings as constants; the pair and unpair paths extend the
 * shared pairing base path.
 */
package com.torlelin.manager.api.constant;

public final class APIPathConstant {

    /**
     * Private so the class cannot be instantiated.
     */
    private APIPathConstant() {
    }

    public static final String REPORTER_PAIRING_BASE_PATH = "/api/management/pairing";
    public static final String REPORTER_PAIR_PATH = REPORTER_PAIRING_BASE_PATH + "/pair";
    public static final String REPORTER_UNPAIR_PATH = REPORTER_PAIRING_BASE_PATH + "/unpair";
    public static final String REPORTER_CLOUD_INFO = "/api/cloud/info";
    public static final String REPORTER_INFO = "/manage/info";
    public static final String REPORTER_CONFIGURATION_PATH = "/api/serverConfiguration";
}
