package com.braratec;

/**
 * The API's addresses, all built on one base URL. It points at this machine, where the API
 * stand-in of stubs/ listens, unless the "braratec.api" system property names another base.
 */
public class APIConstant {

    public static final String BASE_URL = System.getProperty("braratec.api", "http://localhost:8085/");

    public static final String API_WALLET = BASE_URL + "wallet";
    public static final String API_GET_PROFILE = BASE_URL + "get_profile";
    public static final String API_UPDATE_PROFILE = BASE_URL + "update_profile";
    public static final String API_VERIFY_MOBILE = BASE_URL + "verify_mobile";
    public static final String API_TASK = BASE_URL + "task";
    public static final String API_CAPCHA = BASE_URL + "capcha";
    public static final String API_IMPRESSION = BASE_URL + "impression";
    public static final String API_CLICK_CONFIG = BASE_URL + "click_config";
    public static final String API_VIDEO_TASK = BASE_URL + "video_task";
    public static final String API_ADs_APP = BASE_URL + "ads_app";
}
