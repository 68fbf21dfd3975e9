/*
 * Bridges JSON messages posted from JavaScript to native measurement objects and returns JSON text
 * replies. postMessage parses each message, accepts it only if its owner matches LOG_TAG, and
 * hands it to processMessage, which dispatches on the action field. An init action creates either
 * an event tracker or an AppSdk instance, depending on the apiType given at construction, and
 * registers it under the payload id in one of two maps. Later trackEvent, ggPM and timeout actions
 * look the instance up by that id, so init must come first for each id. Replies are an init
 * result, a query answer built by prepareMiscResponse, "false" or an empty string, and close
 * releases every registered instance.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenAppSDKJSHandler {

    /**
     * Keys and values read from or written into the JSON exchanged with BSDK; value and event
     * names are matched ignoring case, while JSON keys are looked up exactly as written here.
     */
    private static final String PLATFORM_KEY = "platform";
    private static final String VALUE_KEY = "value";
    private static final String OPTOUT_KEY = "optout";
    private static final String ANDROID_VALUE = "android";
    private static final String YES_VALUE = "yes";
    private static final String NO_VALUE = "no";
    private static final String ONE_VALUE = "1";
    private static final String ZERO_VALUE = "0";
    private static final String PAUSE_EVENT = "pause" ;
    private static final String TRUE_VALUE = "true";
    private static final String FALSE_VALUE = "false";
    private static final String SDK_DEBUG_KEY = "nol_sdkDebug";
    private static final String DEV_DEBUG_KEY = "nol_devDebug";
    private static final String APID_KEY = "apid";
    private static final String APPID_KEY = "appid";
    private static final String INT_TYPE_KEY = "intType";
    private static final String HYBRID_WEBVIEW = "HybridWebview";
    private static final String REACT_WEBVIEW = "ReactWebview";
    private static final String HYBRID_CODE = "h";
    private static final String REACT_CODE = "w";

    private static final String TRACK_EVENT_ACTION = "trackEvent";
    private static final String INIT_ACTION = "init";
    private static final String GG_PM_ACTION = "ggPM";
    private static final String TIMEOUT_ACTION = "timeout";
    private static final String UPDATE_OTT_EVENT = "updateott";
    private static final String OPTOUT_STATUS_EVENT = "optoutstatus";
    private static final String INVALID_PAYLOAD_MSG = " Invalid payload ";
    private static final String INVALID_ACTION_MSG = " Invalid action ";
    private static final String INVALID_JSON_MSG = "Invalid json data received from BSDK";
    private static final String INVALID_DATA_MSG = " Invalid data ";
    private static final String INVALID_ID_MSG = " Invalid id ";
    private static final String INVALID_APP_ID_MSG = "Invalid app id passed by BSDK : ";

    /**
     * Event names for both dispatch paths; incoming events are lowercased with Locale.ENGLISH
     * before the switch statements, so these constants must stay lowercase to match.
     */
    private static final String OPTOUT_URL_EVENT = "optouturl";
    private static final String METER_VERSION_EVENT = "meterversion";
    private static final String DEMOGRAPHIC_ID_EVENT = "demographicid" ;
    private static final String LOAD_METADATA_EVENT = "loadmetadata";
    private static final String SET_PLAYHEAD_EVENT = "setplayheadposition";
    private static final String SEND_ID3_EVENT = "sendid3";
    private static final String END_EVENT = "end";
    private static final String STOP_EVENT = "stop";
    private static final String FLUSH_EVENT = "flush";
    private static final String STATIC_START_EVENT = "staticstart";
    private static final String UNKNOWN_OWNER_MSG = "Unknown owner :";
    private static final String JSON_ERROR_MSG = "JSON serialization message :";
    private static final String EXCEPTION_MSG = "Exception :";
    private static final String RECEIVED_MSG = "Received postMessage : " ;
    private static final String RETURNING_MSG = "Returning response to BSDK :";
    private static final String TRACKER_ALREADY_CREATED_MSG = "NielsenEventTracker instance already created with id ";
    private static final String TRACKER_INVALID_MSG = "NielsenEventTracker instance is created but it's invalid ";
    private static final String TRACKER_CREATE_FAILURE_MSG = "Failure to create NielsenEventTracker instance: ";
    private static final String TRACKER_NOT_CREATED_MSG = "NielsenEventTracker instance not created for id : ";
    private static final String SDK_ALREADY_CREATED_MSG = "AppSdk instance already created with id " ;
    private static final String SDK_INVALID_MSG = "AppSdk instance is created but it's invalid " ;
    private static final String SDK_CREATE_FAILURE_MSG = "Failure to create AppSdk instance: ";
    private static final String TRACKER_UNKNOWN_EVENT_MSG = "NielsenEventTracker Unknown event " ;
    private static final String SDK_UNKNOWN_EVENT_MSG = "AppSdk Unknown event ";
    private static final String SDK_NOT_CREATED_MSG = "AppSdk instance not created for id : ";
    private static final String UNKNOWN_ACTION_MSG = "Unknown action : ";
    private static final String ACTION_KEY = "action";
    private static final String PAYLOAD_KEY = "payload";
    private static final String DATA_KEY = "data";
    private static final String ID_KEY = "id";
    private static final String GG_PARAMS_KEY = "ggParams";
    private static final String PARAM1_KEY = "param1";
    private static final String EVENT_KEY = "event";
    private static final String OWNER_KEY = "owner";
    /**
     * Besides naming the class, this is the owner value that postMessage requires; log output uses
     * tag instead.
     */
    private static final String LOG_TAG = "NielsenAppSDKJSHandler";
    private static final String TYPE_KEY = "type";
    private static final String CONTENT_VALUE = "content";
    private static final String DROID_ID_KEY = "droidid";

    /**
     * Action names written into init replies only; incoming messages are never compared against
     * them.
     */
    private static final String INIT_TRACK_EVENT_ACTION = "init-trackEvent";
    private static final String INIT_GG_PM_ACTION = "init-ggPM";
    private static final String RESULT_KEY = "result";


    /**
     * Fully qualified runtime class name, so a subclass logs under its own name; it is not the
     * same string as LOG_TAG.
     */
    private final String tag = getClass().getName();

    /**
     * The two URL strings sent as opt-out choices; the AppSdk path passes them straight to
     * userOptOut, while the tracker path wraps them in the JSON fields below.
     */
    private String optInUrl = "nielsenappsdk://1";
    private String optOutUrl = "nielsenappsdk://0";
    /**
     * Reply skeleton for init actions; each init parses a fresh copy and overwrites action, id,
     * result and platform, so the placeholder values here never reach BSDK.
     */
    private String initGgPMTemplate = "{\"action\" : \"init-ggPM\"," +
            "\"payload\" : { \"id\" : \"player_id\", \"result\" : \"true\",\"platform\":\"android\"}}";


    /**
     * Reply skeleton for query events; prepareMiscResponse fills in action, payload id and value.
     */
    private String miscResponseTemplate = "{\"action\" : \"\",\"payload\" : { \"id\" : \"\", \"value\" : \"\"}}";

    private String optInJson = "{\"optout\":\"" + optInUrl + "\"}";

    private String optOutJson = "{\"optout\":\"" + optOutUrl + "\"}";

    /**
     * Passed to every tracker and AppSdk constructor.
     */
    private Context context;

    /**
     * Instances keyed by the BSDK payload id; trackers and AppSdk instances live in separate maps,
     * so the same id can appear in both.
     */
    private HashMap<String, NielsenEventTracker> trackers;
    private HashMap<String, AppSdk> sdks;
    /**
     * Chooses the init path: "trackEvent" in any case builds trackers, any other value builds
     * AppSdk instances.
     */
    private String apiType;


    /**
     * Leaves both maps and apiType null; close tolerates the null maps, but processMessage
     * dereferences apiType on every init message.
     */
    private NielsenAppSDKJSHandler() {

    }

    /**
     * apiType must be non-null, since processMessage calls equalsIgnoreCase on it for each init
     * message; a null would surface as a NullPointerException caught by the generic handler in
     * postMessage. Both maps start empty.
     */
    public NielsenAppSDKJSHandler(Context context, String apiType) {
        this.context = context;
        this.trackers = new HashMap<>();
        this.sdks = new HashMap<>();
        this.apiType = apiType;
    }


    /**
     * JavaScript entry point for messages sent from bsdk to the app sdk.
     *
     * @param  msg   Input string contains json object
     * @return String contains json string or ""
     * @see #processMessage(JSONObject)
     */
    @JavascriptInterface
    public String postMessage(String msg) {
        Log.d(tag, RECEIVED_MSG + msg);
        // Default reply for null or empty input, a message with a foreign owner, or any exception;
        // only messages owned by this handler get the reply of processMessage, which may be an
        // empty string.
        String result = "false";
        if (msg != null && !msg.isEmpty()) {
            try {
                JSONObject jsonData = new JSONObject(msg);
                // The owner field must be present and equal LOG_TAG ignoring case; messages
                // without it are logged and answered with "false".
                if(jsonData.has(OWNER_KEY) && jsonData.getString(OWNER_KEY).equalsIgnoreCase(LOG_TAG))   {
                    result = this.processMessage(jsonData);
                } else   {
                    // The payload id, when present, routes the error to the logger of the AppSdk
                    // registered under that id.
                    logError(UNKNOWN_OWNER_MSG + msg, getIdFromPayload(jsonData));
                }
            } catch (JSONException ex) {
                logError("postMessage::" + JSON_ERROR_MSG + "::" + ex.getLocalizedMessage(), null);
            }   catch (Exception e) {
                logError("Exception :::postMessage : " + e.getLocalizedMessage(), null);
            }
        }
        Log.d(tag, RETURNING_MSG + result);
        return result;
    }

    /** This method implements send data to aspdk and aspdk may respond with json object to bsdk.
     *
     *  @param  jsonData Input json object sent by bsdk
     *  @return String contains json string or ""
     */
    String processMessage(JSONObject jsonData) {
        String result = "";
        if (jsonData != null) {
            if (jsonData.has(ACTION_KEY)) {
                if (jsonData.has(PAYLOAD_KEY)) {
                        try {
                            String actionKey = jsonData.getString(ACTION_KEY);
                            JSONObject payloadObj = jsonData.getJSONObject(PAYLOAD_KEY);
                            // The tracker-style init is tested first, so when apiType is
                            // "trackEvent" every init creates a tracker, and the AppSdk branch
                            // below is reached only for other apiType values.
                            if (actionKey.equalsIgnoreCase(INIT_ACTION) && apiType.equalsIgnoreCase(TRACK_EVENT_ACTION)) {
                                //Reply to bsdk with action = init-trackEvent; result becomes true once the tracker is valid
                                if (isValidPayload(payloadObj) ) {
                                    // id and data were already checked by isValidPayload, so these
                                    // reads are expected to succeed.
                                    String id = payloadObj.getString(ID_KEY);
                                    JSONObject dataObj = payloadObj.getJSONObject(DATA_KEY);
                                    JSONObject initTrackerRecvJson = new JSONObject(initGgPMTemplate);
                                    initTrackerRecvJson.put(ACTION_KEY, INIT_TRACK_EVENT_ACTION);
                                    JSONObject payload = initTrackerRecvJson.getJSONObject(PAYLOAD_KEY);
                                    payload.put(ID_KEY, id);
                                    // The reply starts as a failure and flips to "true" only after
                                    // the tracker reports valid; every earlier exit returns this
                                    // reply, e.g.
                                    // {"action":"init-trackEvent","payload":{"id":"p1","result":"false","platform":"android"}}
                                    // for id p1.
                                    payload.put(RESULT_KEY, FALSE_VALUE);
                                    payload.put(PLATFORM_KEY, ANDROID_VALUE);
                                    result = initTrackerRecvJson.toString();
                                    // A repeated id is only logged. Creation still goes ahead, and
                                    // the earlier tracker is closed when put replaces it.
                                    if (trackers.containsKey(id)) {
                                        logError(TRACKER_ALREADY_CREATED_MSG + id, id);
                                    }
                                    // Both droidid in the payload and a ggParams object in data
                                    // are required; an empty droidid ends init with the false
                                    // reply and logs nothing.
                                    if (payloadObj.has(DROID_ID_KEY) && dataObj.has(GG_PARAMS_KEY)) {
                                        String appId = payloadObj.getString(DROID_ID_KEY);
                                        if(!appId.isEmpty())   {
                                            // ggParams is changed in place, so the tracker
                                            // receives the message's own config object with the
                                            // renamed and added keys.
                                            JSONObject config = dataObj.getJSONObject(GG_PARAMS_KEY);
                                            config.put(APID_KEY, appId);
                                            // Here the app id is validated before the debug key is
                                            // renamed, so a rejected id leaves nol_sdkDebug
                                            // untouched; the AppSdk branch renames first.
                                            if(handleBsdkApId(config))    {
                                                handleBsdkDebug(config);
                                                // intType is added only for a recognised integration
                                                // type; otherwise the key is left out of the config.
                                                String intType = getIntegrationType(payloadObj);
                                                if(!intType.isEmpty()) {
                                                    config.put(INT_TYPE_KEY, intType);
                                                }
                                                NielsenEventTracker eventTracker = new NielsenEventTracker(context, config, null);
                                                // put returns the tracker previously held under this
                                                // id, which is closed so that only the new one stays
                                                // active.
                                                NielsenEventTracker earlierTracker = trackers.put(id, eventTracker);
                                                if (earlierTracker != null) {
                                                    earlierTracker.close();
                                                }
                                                // The new tracker is registered before its validity
                                                // check, so an invalid one stays in the map;
                                                // trackEvent messages check isValid again before
                                                // using it.
                                                if (eventTracker.isValid()) {
                                                    // An optout of true, 1 or yes sends optInJson,
                                                    // false, 0 or no sends optOutJson, and any other
                                                    // value sends nothing; this only happens for a valid
                                                    // tracker.
                                                    if (config.has(OPTOUT_KEY)) {
                                                        String optoutValue = config.getString(OPTOUT_KEY).toLowerCase(Locale.ENGLISH);
                                                        if (optoutValue.equalsIgnoreCase(TRUE_VALUE) || optoutValue.equalsIgnoreCase(ONE_VALUE) || optoutValue.equalsIgnoreCase(YES_VALUE)) {
                                                            JSONObject outObj = new JSONObject(optInJson);
                                                            eventTracker.trackEvent(outObj);
                                                        }
                                                        else if (optoutValue.equalsIgnoreCase(FALSE_VALUE) || optoutValue.equalsIgnoreCase(ZERO_VALUE) || optoutValue.equalsIgnoreCase(NO_VALUE)) {
                                                            JSONObject outObj = new JSONObject(optOutJson);
                                                            eventTracker.trackEvent(outObj);
                                                        }
                                                    }
                                                    payload.put(RESULT_KEY, TRUE_VALUE); //Make true
                                                    // Serialized again because the string built earlier
                                                    // still holds "false".
                                                    result = initTrackerRecvJson.toString();
                                                } else {
                                                    logError(TRACKER_INVALID_MSG, id);
                                                }
                                            }
                                        }
                                    } else {
                                        // Reached when droidid or ggParams is missing; the reply
                                        // still says false.
                                        logError(TRACKER_CREATE_FAILURE_MSG, id);
                                    }
                                    return result;
                                } else {
                                    // An invalid payload skips the return above, so processMessage
                                    // ends with an empty string instead of an init reply.
                                    logError(TRACKER_CREATE_FAILURE_MSG, null);
                                }
                            } else if (actionKey.equalsIgnoreCase(INIT_ACTION)) {
                                if (isValidPayload(payloadObj)) {
                                    String id = payloadObj.getString(ID_KEY);
                                    JSONObject dataObj = payloadObj.getJSONObject(DATA_KEY);
                                    JSONObject initTrackerRecvJson = new JSONObject(initGgPMTemplate);
                                    initTrackerRecvJson.put(ACTION_KEY, INIT_GG_PM_ACTION);
                                    JSONObject payload = initTrackerRecvJson.getJSONObject(PAYLOAD_KEY);
                                    payload.put(ID_KEY, id);
                                    payload.put(RESULT_KEY, FALSE_VALUE);
                                    payload.put(PLATFORM_KEY, ANDROID_VALUE);
                                    result = initTrackerRecvJson.toString();
                                    // Duplicate ids are handled as in the tracker branch: logged
                                    // here, then replaced and closed after the put below.
                                    if (sdks.containsKey(id)) {
                                        logError(SDK_ALREADY_CREATED_MSG + id, id);
                                    }
                                    if (payloadObj.has(DROID_ID_KEY) && dataObj.has(GG_PARAMS_KEY)) {
                                        String appId = payloadObj.getString(DROID_ID_KEY);
                                        if(!appId.isEmpty())   {
                                            JSONObject config = dataObj.getJSONObject(GG_PARAMS_KEY);
                                            config.put(APID_KEY, appId);
                                            // The debug key is renamed before the app id check, so
                                            // ggParams changes even when the id is then rejected.
                                            handleBsdkDebug(config);
                                            if(handleBsdkApId(config)) {
                                                String intType = getIntegrationType(payloadObj);
                                                if(!intType.isEmpty()) {
                                                    config.put(INT_TYPE_KEY, intType);
                                                }
                                                AppSdk appSdk = new AppSdk(context, config, null);
                                                AppSdk earlierSdk = sdks.put(id, appSdk);
                                                if (earlierSdk != null) {
                                                    earlierSdk.close();
                                                }
                                                // Opt-out is applied before the validity check,
                                                // unlike the tracker branch; true, 1 or yes pass
                                                // optInUrl, false, 0 or no pass optOutUrl to
                                                // userOptOut, other values pass nothing.
                                                if (config.has(OPTOUT_KEY)) {
                                                    String optoutValue = config.getString(OPTOUT_KEY).toLowerCase(Locale.ENGLISH);
                                                    if (optoutValue.equalsIgnoreCase(TRUE_VALUE) || optoutValue.equalsIgnoreCase(ONE_VALUE) || optoutValue.equalsIgnoreCase(YES_VALUE)) {
                                                        appSdk.userOptOut(optInUrl);
                                                    } else if (optoutValue.equalsIgnoreCase(FALSE_VALUE) || optoutValue.equalsIgnoreCase(ZERO_VALUE) || optoutValue.equalsIgnoreCase(NO_VALUE)) {
                                                        appSdk.userOptOut(optOutUrl);
                                                    }
                                                }
                                                // An invalid instance stays registered under id;
                                                // ggPM messages check isValid again before use.
                                                if (appSdk.isValid()) {
                                                    payload.put(RESULT_KEY, TRUE_VALUE);
                                                    result = initTrackerRecvJson.toString();
                                                } else {
                                                    logError(SDK_INVALID_MSG, id);
                                                }
                                            }
                                        }
                                    } else {
                                        logError(SDK_CREATE_FAILURE_MSG, id);
                                    }
                                    return result;
                                } else {
                                    // As in the tracker branch, an invalid payload falls through
                                    // to the final empty reply.
                                    logError(SDK_CREATE_FAILURE_MSG, null);
                                }
                            } else if (actionKey.equalsIgnoreCase(TRACK_EVENT_ACTION)) {
                                // Routes an event to the tracker registered by an earlier
                                // tracker-style init; only the four query events produce a
                                // non-empty reply.
                                if (isValidPayload(payloadObj)) {
                                    String id = payloadObj.getString(ID_KEY);
                                    JSONObject dataObj = payloadObj.getJSONObject(DATA_KEY);
                                    if (this.trackers.containsKey(id)) {
                                        NielsenEventTracker eventTracker = this.trackers.get(id);
                                        if (eventTracker != null && eventTracker.isValid()) {
                                            JSONObject param1 = new JSONObject();
                                            // flush is turned into a pause event; every other
                                            // event must carry a param1 object, read here before
                                            // the switch, so a query event without param1 also
                                            // fails with a JSONException and gets an empty reply.
                                            if (dataObj.getString(EVENT_KEY).equalsIgnoreCase(FLUSH_EVENT)) {
                                                param1.put(EVENT_KEY, PAUSE_EVENT);
                                            } else {
                                                param1 = dataObj.getJSONObject(PARAM1_KEY);
                                            }
                                            if (dataObj.has(EVENT_KEY)) {
                                                String event = dataObj.getString(EVENT_KEY);
                                                // Query events return a filled reply from
                                                // prepareMiscResponse without calling trackEvent;
                                                // any other name goes to trackEvent as param1.
                                                // Example: data {"event":"flush"} sends
                                                // {"event":"pause"}.
                                                switch (event.toLowerCase(Locale.ENGLISH)) {
                                                    case OPTOUT_STATUS_EVENT:
                                                        String status = eventTracker.getOptOutStatus() ? TRUE_VALUE : FALSE_VALUE;
                                                        return prepareMiscResponse(OPTOUT_STATUS_EVENT, id, status);
                                                    case OPTOUT_URL_EVENT:
                                                        return prepareMiscResponse(OPTOUT_URL_EVENT, id, eventTracker.userOptOutURLString());
                                                    case METER_VERSION_EVENT:
                                                        return prepareMiscResponse(METER_VERSION_EVENT, id, NielsenEventTracker.getMeterVersion());
                                                    case DEMOGRAPHIC_ID_EVENT:
                                                        return prepareMiscResponse(DEMOGRAPHIC_ID_EVENT, id, eventTracker.getDemographicId());
                                                    default:
                                                        eventTracker.trackEvent(param1);
                                                }
                                            } else {
                                                logError(TRACKER_UNKNOWN_EVENT_MSG, id);
                                            }
                                        } else {
                                            logError(TRACKER_INVALID_MSG, id);
                                        }
                                    } else {
                                        // No tracker holds this id, for example before its init or
                                        // after a timeout removed it.
                                        logError(TRACKER_NOT_CREATED_MSG + id, id);
                                    }
                                }
                            } else if (actionKey.equalsIgnoreCase(GG_PM_ACTION)) {
                                if (isValidPayload(payloadObj)) {
                                    String id = payloadObj.getString(ID_KEY);
                                    JSONObject dataObj = payloadObj.getJSONObject(DATA_KEY);
                                    if (sdks.containsKey(id)) {
                                        AppSdk appSdk = sdks.get(id);
                                        if(appSdk != null && appSdk.isValid()) {
                                            String event = dataObj.getString(EVENT_KEY);
                                            if (event != null && !event.isEmpty()) {
                                                // processAppSdkEvent answers with a query reply, an
                                                // empty string after a handled event, or "false"
                                                // when reading dataObj fails.
                                                return processAppSdkEvent(event, dataObj, appSdk, id);
                                            } else {
                                                logError(SDK_UNKNOWN_EVENT_MSG, id);
                                            }
                                        } else    {
                                            logError(SDK_INVALID_MSG, id);
                                        }
                                    } else {
                                        logError(SDK_NOT_CREATED_MSG + id, id);
                                    }
                                }
                            } else if(actionKey.equalsIgnoreCase(TIMEOUT_ACTION))   {
                                // Only the payload id is used here, yet isValidPayload still
                                // requires a data object.
                                if(isValidPayload(payloadObj)) {
                                    String id = payloadObj.getString(ID_KEY);
                                    // The AppSdk map is checked first, so if both maps hold the id
                                    // only the AppSdk is closed and removed; remove returns the
                                    // instance, which is closed and dropped, so a later init may
                                    // reuse the id.
                                    if(sdks.containsKey(id)) {
                                        sdks.remove(id).close();
                                        // The instance is already removed, so findAppApi no longer
                                        // finds it and this message goes to the Android log.
                                        logError("Timeout from bsdk hence deactivated AppSdk instance with id :" + id, id);
                                    } else if(trackers.containsKey(id)) {
                                        trackers.remove(id).close();
                                        logError("Timeout from bsdk hence deactivated NielsenEventTracker instance with id :" + id, id);
                                    } else  {
                                        logError("AppSdk instance not exist for id :" + id, id);
                                    }
                                }
                            }
                            else {
                                logError(UNKNOWN_ACTION_MSG + actionKey, getIdFromPayload(jsonData));
                            }
                        } catch (JSONException e) {
                            logError(EXCEPTION_MSG + " : processMessageFromBSDK() :: " + e.getLocalizedMessage(), null);
                            // In the init branches result already holds the reply with result
                            // "false" once built, so a JSON failure later in init still answers
                            // with that reply rather than an empty string.
                            return result;
                        }
                } else {
                    logError(INVALID_PAYLOAD_MSG, null);
                }
            } else {
                logError(INVALID_ACTION_MSG, getIdFromPayload(jsonData));
            }
        } else {
            logError(INVALID_JSON_MSG, null);
        }
        // Every path that did not return above answers with an empty string, including handled
        // trackEvent events and timeouts.
        return "";
    }

    /**
     * Accepts a payload only with a non-empty id and a data object; a missing id or a data value
     * that is not an object throws, and the catch turns that into false. Example:
     * {"id":"p1","data":{}} passes, while {"id":"","data":{}} logs an invalid id.
     */
    boolean isValidPayload(JSONObject payloadObj) {
            boolean isValid = false;
            if (payloadObj != null) {
                try {
                    String id = payloadObj.getString(ID_KEY);
                    JSONObject dataObj = payloadObj.getJSONObject(DATA_KEY);
                    if (id != null && !id.isEmpty()) {
                        if (dataObj != null && dataObj.keys() != null) {
                            isValid = true;
                        } else {
                            logError(INVALID_DATA_MSG, id);
                        }
                    } else {
                        logError(INVALID_ID_MSG, null);
                    }
                } catch (Exception ex) {
                    logError(EXCEPTION_MSG + " isvalidPayload() :: " + ex.getLocalizedMessage(), null);
                }
            }
            return isValid;
    }

    /**
     * Runs one event on appSdk by its lowercased name; returns "false" only when reading dataObj
     * throws a JSONException, a prepareMiscResponse reply for the four query events, and an empty
     * string otherwise, including unknown events and null arguments.
     */
    private String processAppSdkEvent(String event, JSONObject dataObj, AppSdk appSdk, String id) {
            String result = FALSE_VALUE;
            if(appSdk != null && event != null && !event.isEmpty() && dataObj != null) {
                String lowEvent = event.toLowerCase(Locale.ENGLISH);
                try {
                    switch (lowEvent) {
                        // Metadata of type content, in any case, starts playback with an empty
                        // object before loadMetadata; other types only load metadata. A missing
                        // param1 or type throws and yields "false".
                        case LOAD_METADATA_EVENT:
                            JSONObject paramObj = dataObj.getJSONObject(PARAM1_KEY);
                            String dataType = paramObj.getString(TYPE_KEY);
                            if(dataType.equalsIgnoreCase(CONTENT_VALUE)) {
                                    appSdk.play(new JSONObject());
                            }
                            appSdk.loadMetadata(paramObj);
                            break;
                        case END_EVENT:
                            appSdk.end();
                            break;
                        // stop and flush share the same stop call.
                        case STOP_EVENT:
                        case FLUSH_EVENT:
                            appSdk.stop();
                            break;
                        case OPTOUT_URL_EVENT:
                            return prepareMiscResponse(OPTOUT_URL_EVENT, id, appSdk.userOptOutURLString());
                        case METER_VERSION_EVENT:
                            return prepareMiscResponse(METER_VERSION_EVENT, id, AppSdk.getMeterVersion());
                        case DEMOGRAPHIC_ID_EVENT:
                            return prepareMiscResponse(DEMOGRAPHIC_ID_EVENT, id, appSdk.getDemographicId());
                        case OPTOUT_STATUS_EVENT:
                            String status = appSdk.getOptOutStatus() ? TRUE_VALUE : FALSE_VALUE;
                            return prepareMiscResponse(OPTOUT_STATUS_EVENT, id, status);
                        // staticstart loads param1 as metadata without the play call that content
                        // metadata gets.
                        case STATIC_START_EVENT:
                            JSONObject params = dataObj.getJSONObject(PARAM1_KEY);
                            appSdk.loadMetadata(params);
                            break;
                        case SET_PLAYHEAD_EVENT:
                            // param1 must be numeric here and is read as a long; a non-numeric
                            // value throws and yields "false".
                            appSdk.setPlayheadPosition(dataObj.getLong(PARAM1_KEY));
                            break;
                        case SEND_ID3_EVENT:
                            appSdk.sendID3(dataObj.getString(PARAM1_KEY));
                            break;

                        case UPDATE_OTT_EVENT:
                            JSONObject ottData = dataObj.getJSONObject(PARAM1_KEY);
                            appSdk.updateOTT(ottData);
                            break;
                        default:
                            logError(SDK_UNKNOWN_EVENT_MSG + lowEvent, null);
                            break;
                    }
                    // Reached after each break, so handled and unknown events alike return an
                    // empty string.
                    result = "";
                }catch (JSONException ex) {
                    logError(EXCEPTION_MSG + " processAppSdkLegacyEvent() :: " + ex.getLocalizedMessage(), null);
                }
            } else {
                result = "";
            }
            return result;
    }

    /**
     * Handle BSDK config "apid" key to sdk specfic "appid" key
     *
     * @param  config   BSDK config json data
     * @return boolean
     */
    boolean handleBsdkApId(JSONObject config)   {
        boolean isValid = false;
        if(config != null) {
            try {
                // A config without apid throws here; the catch logs it and the result stays false.
                String apId = config.getString(APID_KEY);
                // Accepts P or T, then eight, three groups of four, and twelve uppercase letters
                // or digits joined by hyphens, and the whole string must match. Example:
                // T1A2B3C4D-0000-1111-2222-333344445555 (37 characters) matches; the same with a
                // lowercase letter or no leading letter does not.
                String regex = "([PT])([A-Z0-9]{8})((-([A-Z0-9]{4})){3})-([A-Z0-9]{12})";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(apId);
                if(matcher.matches()) {
                    // On a match the value moves from apid to appid in the same object; on failure
                    // apid stays and init ends with the false reply.
                    config.remove(APID_KEY);
                    config.put(APPID_KEY, apId);
                    isValid = true;
                } else  {
                    logError(INVALID_APP_ID_MSG + apId, null);
                }
            } catch (Exception ex)  {
                logError(EXCEPTION_MSG + " handleBsdkApId() :: " + ex.getLocalizedMessage(), null);
            }
        }
        return  isValid;
    }

    /**
     * Handle BSDK config "nol_sdkDebug" key to sdk specfic "nol_devDebug" key
     *
     * @param  config   BSDK config json data
     * @return void
     */
    void handleBsdkDebug(JSONObject config) {
        if(config != null) {
            try {
                // A config without nol_sdkDebug throws here, which is only logged; the config
                // stays as it was and init goes on.
                String debug = config.getString(SDK_DEBUG_KEY);
                config.remove(SDK_DEBUG_KEY);
                config.put(DEV_DEBUG_KEY, debug);
            } catch (Exception ex)  {
                logError(EXCEPTION_MSG + " handleBsdkDebug() :: " + ex.getLocalizedMessage(), null);
            }
        }
    }

    /**
     * Extract "id" from the payload of a message
     *
     * @param  msgObj   message json
     * @return String
     */
    String getIdFromPayload(JSONObject msgObj)    {
        // Returns null when there is no payload or it has no id; only a missing payload is logged.
        // A null result sends later errors to the Android log.
        String result = null;
        try {
            if (msgObj != null && msgObj.has(PAYLOAD_KEY))  {
                JSONObject payloadObj = msgObj.getJSONObject(PAYLOAD_KEY);
                if (payloadObj.has(ID_KEY)) {
                    result = payloadObj.getString(ID_KEY);
                }
            }
            else {
                logError(INVALID_PAYLOAD_MSG, null);
            }
        }catch (Exception ex) {
            logError(EXCEPTION_MSG + " getIdFromPlayload() :: " + ex.getLocalizedMessage(), null);
        }
        return result;
    }

    /**
     * Looks only in the AppSdk map, so errors for tracker ids reach an AppApi logger only when an
     * AppSdk shares the id.
     */
    AppApi findAppApi(String id) {
        if (id!= null && !id.isEmpty() && sdks.containsKey(id)) {
            AppSdk appSdk = this.sdks.get(id);
            if (appSdk != null) {
                return appSdk.getAppApi();
            }
        }
        return null;
    }

    /**
     * The message goes to the AppApi logger of the AppSdk registered under id, at level 'E' and
     * prefixed with tag; a null, empty or unregistered id sends it to Log.e under tag.
     */
    void logError(String formatString, String id) {
        if(id != null && !id.isEmpty()) {
            AppApi appApi = findAppApi(id);
            if(appApi != null) {
                appApi.log('E', tag + " :: " + formatString, new Object[0]);
            } else {
                Log.e(tag, formatString);
            }
        } else  {
            Log.e(tag, formatString);
        }

    }


    /**
     * Builds a reply with action at the top and id and value in the payload, from a fresh parse of
     * the template; a null value gives an empty string, which callers return as is. Example:
     * ("meterversion", "p1", "x") yields action meterversion, payload id p1, value x.
     */
    String prepareMiscResponse(String action, String id, String value) {
        String result = "";
        if(value != null) {
            try {
                JSONObject jsonData = new JSONObject(miscResponseTemplate);
                jsonData.put(ACTION_KEY, action);
                JSONObject payload = jsonData.getJSONObject(PAYLOAD_KEY);
                payload.put(ID_KEY, id);
                payload.put(VALUE_KEY, value);
                result = jsonData.toString();
            } catch (Exception ex)  {
                logError(EXCEPTION_MSG + " prepareMiscCmdResponse() :: " + ex.getLocalizedMessage(), id);
            }
        }
        return  result;
    }

    /**
     * Closes every tracker and AppSdk instance and empties both maps; the handler stays usable, so
     * a later init registers new instances. The null checks cover the private constructor, which
     * leaves the maps unset.
     */
    public void close() {
        if (this.trackers != null) {
            for(Map.Entry<String, NielsenEventTracker> entry: trackers.entrySet()) {
                NielsenEventTracker tracker = entry.getValue();
                if (tracker != null) {
                    tracker.close();
                }
            }
            // Cleared after the loop, since removing entries while iterating the entry set would
            // throw ConcurrentModificationException.
            this.trackers.clear();
        }

        if (this.sdks != null) {
            for(Map.Entry<String, AppSdk> entry: sdks.entrySet()) {
                AppSdk sdk = entry.getValue();
                if (sdk != null) {
                    sdk.close();
                }
            }
            this.sdks.clear();
        }
    }

    /**
     * Handle integration type to sdk specfic "h" or "w" key
     *
     * @param  payloadObj   BSDK payload json data
     * @return String
     */
    String getIntegrationType(JSONObject payloadObj) {
        // Maps HybridWebview to "h" and ReactWebview to "w", ignoring case; a missing intType, any
        // other value or an exception gives an empty string, so the caller adds no intType to the
        // config.
        String intType = "";
        if(payloadObj != null) {
            try {
                if(payloadObj.has(INT_TYPE_KEY)) {
                    String type = payloadObj.getString(INT_TYPE_KEY);
                    if (type.equalsIgnoreCase(HYBRID_WEBVIEW)) {
                        intType = HYBRID_CODE;
                    } else if (type.equalsIgnoreCase(REACT_WEBVIEW)) {
                        intType = REACT_CODE;
                    } else  {
                        logError(" Invalid integration type passed by BSDK " + type, null);
                    }
                }
            } catch (Exception ex)  {
                logError(EXCEPTION_MSG + " handleIntegrationType() :: " + ex.getLocalizedMessage(), null);
            }
        }
        return intType;
    }


}
