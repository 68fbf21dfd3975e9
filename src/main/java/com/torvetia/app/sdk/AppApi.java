/*
 * Holds one SDK instance's services and writes its log lines to the Android log under the "AppSdk"
 * tag. log and logException both go through write. write drops the line by level unless debug was
 * set at construction, formats it, adds any stack trace and maps the level letter to an Android
 * priority. The JSON helper and session information are made once with the instance, and the same
 * objects are returned every time.
 */
package com.torvetia.app.sdk;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's services for one instance: its log, its JSON helper and its session information.
 * Without debug ("nol_devDebug" in the options) only 'E' lines are written.
 */
public class AppApi {

    private static final String LOG_TAG = "AppSdk";
    /**
     * Log levels in order, from Log.DEBUG on.
     */
    private static final String LEVELS = "DIWE";

    private final boolean debug;
    private final JsonHelper jsonHelper = new JsonHelper();
    private final SessionInfo sessionInfo = new SessionInfo();

    public AppApi(boolean debug) {
        this.debug = debug;
    }

    /**
     * @param level  'D', 'I', 'W' or 'E'
     * @param format String.format pattern, written as it is when no args are given
     */
    public void log(char level, String format, Object... args) {
        write(level, format, args, null);
    }

    public void logException(Exception exception, char level, String format, Object... args) {
        write(level, format, args, exception);
    }

    private void write(char level, String format, Object[] args, Exception exception) {
        if (level != 'E' && !debug) {
            return;
        }
        // Without args the text goes out unformatted, so a '%' in it is never read as a pattern;
        // Locale.US keeps numbers formatted the same on every device.
        String message = args.length == 0 ? format : String.format(Locale.US, format, args);
        if (exception != null) {
            message += "\n" + Log.getStackTraceString(exception);
        }
        // Log.DEBUG is 3, so 'D' gives 3, 'I' 4 (INFO), 'W' 5 (WARN) and 'E' 6 (ERROR); any other
        // letter has index -1 and comes out as 2, Log.VERBOSE.
        Log.println(Log.DEBUG + LEVELS.indexOf(level), LOG_TAG, message);
    }

    public JsonHelper getJsonHelper() {
        return jsonHelper;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Called when the player reports that an ad has stopped.
     */
    public void onAdStop() {
        log('I', "onAdStop Called");
    }
}
