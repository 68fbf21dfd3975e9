/*
 * Adds nothing to AppSdkBase; it passes the app's options through with the event-tracker flag set
 * to false.
 */
package com.torvetia.app.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * The measurement SDK as an app creates it. All behaviour is in AppSdkBase.
 */
public class AppSdk extends AppSdkBase {

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier appNotifier) {
        super(context, appInfo, appNotifier, false);
    }
}
