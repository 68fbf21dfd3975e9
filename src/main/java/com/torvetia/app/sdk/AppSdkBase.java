/*
 * Turns the app's JSON options into a measurement instance and gates every API call through take.
 * A call is logged, and handed to the debug API logger, only when the instance is valid and the
 * user has not opted out. Validity means appApi is set: the constructor sets it when "appid" is
 * non-empty, and close clears it, so every later call is dropped without a line. sessionOpen is
 * the only play/end state, and close reads it to send a last end. The opt-out choice and the
 * demographic id live in one private shared-preferences file, so every instance in the app sees
 * the same values.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of AppSdk and NielsenEventTracker. An instance is valid when its options hold a non-empty
 * "appid". Its calls are taken whatever the viewing session; play opens the session, end
 * closes it, and close ends one that is still open. Every accepted call is written to the log
 * through AppApi; the collector it reports to is not part of this package.
 */
public class AppSdkBase {

    /**
     * Event code sent to the notifier once a valid instance has started.
     */
    public static final int EVENT_STARTUP = 2000;

    private static final String METER_VERSION = "8.2.0.0";
    private static final String APP_ID_KEY = "appid";
    private static final String DEV_DEBUG_KEY = "nol_devDebug";
    private static final String TYPE_KEY = "type";
    /**
     * userOptOut compares its argument with this and OPT_IN_URL by exact string equality; no other
     * value changes the stored choice.
     */
    private static final String OPT_OUT_URL = "nielsenappsdk://1";
    private static final String OPT_IN_URL = "nielsenappsdk://0";
    /**
     * The app id is appended as it stands, with no encoding.
     */
    private static final String OPT_OUT_PAGE_URL = "https://optout.example/optout?appid=";
    private static final String PREFS_NAME = "com.torvetia.app.sdk";
    private static final String PREF_OPT_OUT = "optout";
    private static final String PREF_DEMOGRAPHIC_ID = "demographicid";

    private final Context context;
    /**
     * Starts empty, so a null options object falls through to the same invalid path as a missing
     * "appid".
     */
    private String appId = "";
    private AppApi appApi;
    private AppCatApiLogger appCatApiLogger;
    /**
     * True from play until end; a stop keeps the session open.
     */
    private boolean sessionOpen = false;

    /**
     * @param eventTracker true for a NielsenEventTracker; it only names the kind in the start
     *                     message
     */
    public AppSdkBase(Context context, JSONObject options, IAppNotifier notifier, boolean eventTracker) {
        this.context = context;
        if (options != null) {
            // optString gives "" for an absent key and turns a non-string value into text, so
            // {"appid":123} yields "123".
            appId = options.optString(APP_ID_KEY);
        }
        // Returning before appApi is made keeps isValid false; take then drops every call without
        // even a warning, because it needs appApi to write one.
        if (appId.isEmpty()) {
            return;
        }
        // Only the key's presence counts: any value, even "false", turns on debug lines and the
        // API logger.
        boolean debug = options.has(DEV_DEBUG_KEY);
        appApi = new AppApi(debug);
        if (debug) {
            appCatApiLogger = new AppCatApiLogger();
        }
        // For app id "P123" this reads "AppSdk started for app id P123".
        String started = (eventTracker ? "Event tracker" : "AppSdk") + " started for app id " + appId;
        // Passed with no args, so an id containing '%' is not read as a format pattern.
        appApi.log('I', started);
        // The notifier is optional; without one the start is still logged, but no EVENT_STARTUP is
        // sent.
        if (notifier != null) {
            notifier.onAppSdkEvent(System.currentTimeMillis(), EVENT_STARTUP, started);
        }
    }

    /**
     * @param options the options as a JSON string; one that does not parse makes an invalid
     *                instance
     */
    public AppSdkBase(Context context, String options, IAppNotifier notifier, boolean eventTracker) {
        // parse yields null for null or malformed text, and the main constructor treats that like
        // a missing app id, giving an invalid instance.
        this(context, parse(options), notifier, eventTracker);
    }

    private static JSONObject parse(String options) {
        try {
            // null is checked first because the JSONObject constructor does not accept null text.
            return options == null ? null : new JSONObject(options);
        } catch (JSONException e) {
            return null;
        }
    }

    public AppApi getAppApi() {
        return appApi;
    }

    AppCatApiLogger getAppCatApiLogger() {
        return appCatApiLogger;
    }

    public boolean isValid() {
        return appApi != null;
    }

    /**
     * Writes an accepted call to the log, or drops it with a warning.
     *
     * @param dropReason why the call is dropped, or null to take it
     * @return whether the call was taken
     */
    private boolean take(String api, Object value, String dropReason) {
        // A closed or never-valid instance drops the call silently; no warning is possible without
        // appApi.
        if (appApi == null) {
            return false;
        }
        // The stored choice is read on every call, so an opt-out made through another instance
        // applies at once, and it overrides any other drop reason.
        if (getOptOutStatus()) {
            dropReason = "the user has opted out";
        }
        if (dropReason != null) {
            // This goes out at 'W', so it appears only with debug, for example "play dropped: the
            // user has opted out".
            appApi.log('W', "%s dropped: %s", api, dropReason);
            return false;
        }
        // The value is the only format arg, so a long 4 is logged as "setPlayheadPosition Called:
        // 4 ", with a trailing space; the tests' log reader depends on the " Called: " text.
        appApi.log('I', api + " Called: %s ", value);
        if (appCatApiLogger != null) {
            // Only JSONObject values reach the API logger as parameters; a String or a number is
            // logged there as the bare name.
            appCatApiLogger.logApiCall(api, value instanceof JSONObject ? (JSONObject) value : null);
        }
        return true;
    }

    /**
     * Opens the viewing session.
     */
    public void play(JSONObject channelInfo) {
        // The session opens only when play is taken; a dropped play leaves sessionOpen unchanged.
        if (take("play", channelInfo, null)) {
            sessionOpen = true;
        }
    }

    /**
     * Metadata needs a "type".
     */
    public void loadMetadata(JSONObject metadata) {
        // A null metadata object and a missing or empty "type" both give "", which turns into the
        // drop reason below.
        String type = metadata == null ? "" : metadata.optString(TYPE_KEY);
        take("loadMetadata", metadata, type.isEmpty() ? "the metadata has no type" : null);
    }

    public void setPlayheadPosition(long position) {
        take("setPlayheadPosition", position, null);
    }

    public void sendID3(String id3) {
        take("sendID3", id3, null);
    }

    /**
     * Pauses the session; a later call goes on with it.
     */
    public void stop() {
        // The value is "", so the line reads "stop Called:  " and carries no data.
        take("stop", "", null);
    }

    /**
     * Closes the session; a new play is needed after it.
     */
    public void end() {
        // sessionOpen is cleared only when end is taken; while opted out it stays true, and close
        // will attempt end again.
        if (take("end", "", null)) {
            sessionOpen = false;
        }
    }

    public void updateOTT(JSONObject ottInfo) {
        take("updateOTT", ottInfo, null);
    }

    /**
     * @param optOutUrl "nielsenappsdk://1" to opt out, "nielsenappsdk://0" to opt back in
     * @return true when the value was taken; any other value changes nothing
     */
    public boolean userOptOut(String optOutUrl) {
        boolean optOut = OPT_OUT_URL.equals(optOutUrl);
        // && binds before ||, so the method refuses an invalid instance or any value other than
        // the two URLs, null included, without touching preferences.
        if (appApi == null || !optOut && !OPT_IN_URL.equals(optOutUrl)) {
            return false;
        }
        // apply updates the in-memory preferences at once, so getOptOutStatus sees the change
        // right away. This path skips take, so an opted-out user can still opt back in.
        preferences().edit().putBoolean(PREF_OPT_OUT, optOut).apply();
        appApi.log('I', "userOptOut Called: %s ", optOutUrl);
        return true;
    }

    /**
     * @return true while the user has opted out; the choice outlives the instance
     */
    public boolean getOptOutStatus() {
        // Defaults to false when no choice was ever stored. The check needs only context, so it
        // also works on an invalid instance.
        return preferences().getBoolean(PREF_OPT_OUT, false);
    }

    /**
     * @return the address of the opt-out page for this app id, or null for an invalid instance
     */
    public String userOptOutURLString() {
        return appApi == null ? null : OPT_OUT_PAGE_URL + appId;
    }

    public static String getMeterVersion() {
        return METER_VERSION;
    }

    /**
     * @return an id for this install, made at random on first use and kept from then on
     */
    public String getDemographicId() {
        SharedPreferences preferences = preferences();
        String demographicId = preferences.getString(PREF_DEMOGRAPHIC_ID, null);
        // The first call on an install generates and stores a random UUID; every later call, from
        // any instance, reads that stored value back.
        if (demographicId == null) {
            demographicId = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_DEMOGRAPHIC_ID, demographicId).apply();
        }
        return demographicId;
    }

    /**
     * Ends an open session; the instance is not valid afterwards.
     */
    public void close() {
        if (appApi == null) {
            return;
        }
        // end goes through take, so it is logged (or dropped while opted out) before the close
        // line.
        if (sessionOpen) {
            end();
        }
        appApi.log('I', "close Called");
        // Cleared only after end and the close line, because both need appApi to be written;
        // clearing it first would drop them silently.
        appApi = null;
        appCatApiLogger = null;
    }

    private SharedPreferences preferences() {
        // Every call asks for the same named file, so all instances share one store of the opt-out
        // choice and the id.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
