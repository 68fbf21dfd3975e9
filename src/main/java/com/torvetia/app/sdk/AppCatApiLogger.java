/*
 * Writes each SDK API call as one debug line under its own tag: either the name alone, or the
 * name, a space and the parameters' JSON text.
 */
package com.torvetia.app.sdk;

import android.util.Log;

import org.json.JSONObject;

/**
 * Writes one line per SDK API call under its own tag. AppSdkBase makes one only when the
 * options hold "nol_devDebug".
 */
public class AppCatApiLogger {

    private static final String LOG_TAG = "AppCatApiLogger";

    /**
     * @param api    name of the API called
     * @param params its JSON parameters, or null when it has none
     */
    public void logApiCall(String api, JSONObject params) {
        Log.d(LOG_TAG, params == null ? api : api + " " + params);
    }
}
