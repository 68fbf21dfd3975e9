package com.torvetia.app.sdk;

/**
 * Receives the events that an AppSdk or NielsenEventTracker reports to its app, such as its start.
 */
public interface IAppNotifier {

    /**
     * @param timestamp   time of the event in milliseconds since the epoch
     * @param code        event code, such as AppSdkBase.EVENT_STARTUP
     * @param description readable text of the event
     */
    void onAppSdkEvent(long timestamp, int code, String description);
}
