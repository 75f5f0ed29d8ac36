/*
 * Key names under which the SDK keeps its values in the app's shared preferences (SP).
 */
package com.soldevel.passport.xdsdk;

/**
 * Each value is the key string written to the SDK's preferences file through SP, so changing a
 * string leaves values already stored under the old key unread.
 */
public class Constants {
    public static final String APPID = "appid";
    public static final String APPKEY = "appkey";
    /**
     * Read and written as an int (PassportHelpersTest uses SP.putInt), so reading it with
     * getString would throw.
     */
    public static final String UID = "uid";
    public static final String SID = "sid";
    public static final String USERNAME = "username";
    public static final String XD_UNAME = "xd_uname";
    public static final String DEVICEID = "device_id";
    public static final String ADVERTISING_ID = "advertising_id";
    public static final String LANGUAGE = "language";
    /**
     * Holds the Facebook app ID; with key 0 in the tests it ends up "100200300".
     */
    public static final String FACKBOOK_APP_ID = "facebook_app_id";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String ASSCESS_TOKEN = "access_token";
    public static final String FB_NAME = "fb_name";
    /**
     * Stored as an int, like UID.
     */
    public static final String FB_GENDER = "fb_gender";
    public static final String FB_AGE = "fb_age";
}
