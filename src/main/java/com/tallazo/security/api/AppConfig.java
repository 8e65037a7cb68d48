/*
 * Holds the API base address as shared static state: init fills it from the base_url resource only
 * if nothing set it earlier, and setBaseUrl adds a missing trailing slash.
 */
package com.tallazo.security.api;

import android.content.Context;

import kr.co.hcncctv.security.R;

/**
 * API settings. The base address comes from the string resource base_url unless it was set
 * before (a test or the start example points it at its own server).
 */
public class AppConfig {
    /** API base address; ends with "/" since endpoint names are appended to it. */
    public static String baseUrl = null;

    /**
     * Reads base_url from the resources when no address was set.
     */
    public static void init(Context context) {
        if (baseUrl == null) {
            setBaseUrl(context.getString(R.string.base_url));
        }
    }

    public static void setBaseUrl(String url) {
        baseUrl = (url == null || url.endsWith("/")) ? url : url + "/";
    }
}
