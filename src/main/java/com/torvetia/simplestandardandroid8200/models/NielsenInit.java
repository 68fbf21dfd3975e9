/*
 * Builds the app-info JSON with id, version and debug flag, creates an AppSdk from it with the
 * given context and notifier, and returns it.
 */
package com.torvetia.simplestandardandroid8200.models;

import android.content.Context;

import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenInit {
    private AppSdk mAppSdk = null;
    public AppSdk initAppSdk(Context context, IAppNotifier appNotifier) {
        JSONObject appInfo = null;
        try {
            appInfo = new JSONObject()
                    .put("appid", "YOUR_APP_ID")
                    .put("appversion", "1.0")
                    .put("nol_devDebug", "DEBUG");
            // If building the JSON throws, the constructor is skipped and the previous mAppSdk is
            // returned, which is null on the first call.
            mAppSdk = new AppSdk(context, appInfo, appNotifier );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mAppSdk;
    }
}
