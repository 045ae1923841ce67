package com.dorrira.app.fzjh;

public class Constants {
    /** Base URL of the game server; the system property fzjh.server points it elsewhere. */
    public static final String SERVER = System.getProperty("fzjh.server", "http://127.0.0.1:8686");

    public static final String GET_UUID = SERVER + "/api/get_uuid";
    public static final String UPDATE_UUID = SERVER + "/api/update_uuid";
    public static final String GET_UPDATE_INFO = SERVER + "/api/get_update_info";
    public static final String GET_GOOD_INFO = SERVER + "/api/get_good_info";

    // Set by LauncherActivity from the server's update info.
    public static String ADS_DEFAULT_PLAT = "youmi";
    public static String YOUMI_ADS_APP_ID = "";
    public static String YOUMI_ADS_APP_SECRET = "";
    public static String VUNGLE_ADS_APP_ID = "";
    public static String UNITY_ADS_APP_ID = "";
    public static String WEIXIN_APP_ID = "";
    public static String DCN_APP_ID = "";
    public static String DCN_APP_KEY = "";
    public static String DCN_MERCHAT_ID = "";
}
