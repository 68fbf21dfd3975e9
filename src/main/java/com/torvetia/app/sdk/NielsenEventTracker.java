/*
 * Translates player events, delivered as JSON with an event name, a type and optional metadata,
 * playhead position and ID3 data, into measurement calls inherited from the base class. trackEvent
 * applies opt-out and OTT data, normalizes and checks the payload in calibratePayload, copies its
 * fields into instance fields, then hands it to the handler for the current state. Each handler
 * compares the incoming content and ad metadata with the last loaded copies and an asset id, picks
 * numbered actions and sets the next state. performAction turns an action and four flags into SDK
 * calls in a fixed order, so every decision depends on what earlier calls loaded and on the state
 * they left.
 */
package com.torvetia.app.sdk;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks player events (playhead, pause, complete, adStop) passed as JSON and translates them
 * into the corresponding SDK calls (play, loadMetadata, setPlayheadPosition, sendID3, stop, end).
 */
public class NielsenEventTracker extends AppSdkBase {

    /**
     * User event states
     */
    private static final int STATE_IDLE = 0;
    /**
     * States kept in the state field; trackEvent dispatches on it, and only the five handlers plus
     * the adStop reset in performAction assign it. Nothing in this class sets it back to idle once
     * it has left.
     */
    private static final int STATE_CONTENT = 1;
    private static final int STATE_AD = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_COMPLETED = 4;

    /**
     * Actions handled by performAction
     */
    private static final int ACTION_RESUME = 1;
    /**
     * Action codes for performAction; each case reads only some of the four boolean flags, so
     * flags passed with the other actions have no effect.
     */
    private static final int ACTION_LOAD_AD_METADATA = 2;
    private static final int ACTION_STOP_OR_END = 3;
    private static final int ACTION_SEEK_PLAYHEAD = 4;
    private static final int ACTION_STOP = 5;
    private static final int ACTION_END = 6;
    private static final int ACTION_LOAD_STATIC_METADATA = 7;
    private static final int ACTION_RESET_AD = 8;
    private static final int ACTION_SEND_ID3 = 9;
    private static final int ACTION_PLAY_AD = 10;

    /**
     * Type codes returned by getTypeCode
     */
    private static final int POSTROLL_CODE = 0;
    /**
     * Codes returned by getTypeCode; static, ad, empty and unknown use the bare literals 4, 6, 7
     * and 8 in the code below. getAdType uses a different numbering (1 preroll, 2 midroll, 3
     * postroll), so a 3 from getAdType means postroll while a 3 from getTypeCode means content.
     */
    private static final int PREROLL_CODE = 1;
    private static final int MIDROLL_CODE = 2;
    private static final int CONTENT_CODE = 3;
    /**
     * Ad type strings, matched case-insensitively by getAdType, isPostrollAd and getTypeCode.
     */
    private static final String PREROLL_VALUE = "preroll";
    private static final String MIDROLL_VALUE = "midroll";
    private static final String POSTROLL_VALUE = "postroll";

    /**
     * Variable to hold the current user event state
     */
    private int state = STATE_IDLE;

    /**
     * JSON Helper
     */
    private JsonHelper jsonHelper = null;

    /**
     * Empty JSON
     */
    private JSONObject emptyMetadata = new JSONObject();

    /**
     * Event data-related JSON objects
     */
    private JSONObject eventData;
    //Current metadata
    private JSONObject currentMetadata;
    //Content metadata
    private JSONObject contentMetadata;
    //Ad metadata
    private JSONObject adMetadata;
    //Static metadata
    private JSONObject staticMetadata;
    //Last loaded content metadata
    private JSONObject lastContentMetadata;
    //Last loaded ad metadata
    private JSONObject lastAdMetadata;

    /**
     * Other variables for handling various event properties in the input JSON
     */
    private String playheadPosition;
    /**
     * Set together with playheadPosition from the latest accepted payload; a rejected call returns
     * before these are assigned, so both keep the previous values, and performAction reads them
     * directly when it seeks or sends ID3.
     */
    private String id3Data;

    /**
     * Internal variables for handling various conditions
     */
    private boolean pendingAdStop = false;
    /**
     * Set back to true at the start of each trackEvent call and cleared only by calibratePayload
     * when ad metadata carries an unrecognized type, so it blocks ad loading for that one call.
     */
    private boolean adTrackingEnabled = true;

    /**
     * @deprecated Need to pass in optionsJSON object explicitly
     */
    @Deprecated
    public NielsenEventTracker(Context tContext, String tOptions, IAppNotifier listenerNotifier) {
        super(tContext, tOptions, listenerNotifier, true);
    }

    public NielsenEventTracker(Context tContext, JSONObject tOptionsJSON, IAppNotifier listenerNotifier) {
        super(tContext, tOptionsJSON, listenerNotifier, true);
    }

    /**
     * @param tOptionsJSON Json object holding the event, type, metadata, playheadPosition, id3Data,
     *                     optout and ottData values
     */
    public void trackEvent(JSONObject tOptionsJSON) {
        /**
         * Return if the data or the app api is null
         */
        if (tOptionsJSON == null || getAppApi() == null)
            return;
        // Reset before anything else so that an invalid ad type seen in an earlier payload does
        // not keep blocking ad metadata in this one.
        adTrackingEnabled = true;
        // The payload reaches the API call logger before any validation, so rejected payloads are
        // passed to it too.
        AppCatApiLogger appCatApiLogger = getAppCatApiLogger();
        if (appCatApiLogger != null) {
            appCatApiLogger.logApiCall("trackEvent", tOptionsJSON);
        }
        getAppApi().log('I', "trackEvent Called: %s ", tOptionsJSON.toString());

        /**
         * Get the JSON helper from appapi
         */
        jsonHelper = getAppApi().getJsonHelper();
        // Without the helper no field can be read, so the call is dropped here; every later method
        // reads this field, which holds the helper fetched on the latest call.
        if (jsonHelper == null) return;

        /**
         * Declare variables to hold various values that might be of interest in the input JSON
         */
        String event = jsonHelper.getString(tOptionsJSON, TRACK_EVENT_PARAM_EVENT);
        // getTypeCode gives 7 for an empty string and 8 for null or any unrecognized value; for
        // example "Content" gives 3 and "clip" gives 8.
        int type = getTypeCode(jsonHelper.getString(tOptionsJSON, TRACK_EVENT_PARAM_TYPE));

        /**
         * If event is playhead and the type is invalid (8) or empty (7), replace it with 'content'
         */
        if (event != null && !event.isEmpty() && event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD) && (type == 8 || type == 7)) {
            // Only playhead events get this default. The input JSON is changed in place, so the
            // caller's object and calibratePayload then see type content. A top-level type of
            // preroll, midroll or postroll gives 1, 2 or 0 and is left as it is, and the handlers
            // then match none of their content, ad or static branches for it.
            try {
                tOptionsJSON.put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                getAppApi().log('W', "No video type passed or video type value is empty or it's invalid ! SDK will consider the video type as content.");
            } catch (Exception e) {
                // A failed insert is logged and processing continues with the type as it was.
                getAppApi().logException(e, 'E', "Exception occurred while inserting default type in JSON data.");
            }
        }

        /**
         * Check optOut value
         */
        String optout = jsonHelper.getString(tOptionsJSON, TRACK_EVENT_PARAM_OPTOUT);
        // Opt-out and OTT data are applied before the event check below, so they take effect even
        // when the rest of the payload is rejected.
        if (optout != null && !optout.isEmpty()) {
            userOptOut(optout);
        }

        /**
         * Check if we need to process OTT related data
         */
        JSONObject ottData = jsonHelper.getJSONObject(tOptionsJSON, TRACK_EVENT_PARAM_OTTDATA);
        if (ottData != null && ottData.length() != 0) {
            updateOTT(ottData);
        }

        /**
         * Check for a non-empty event and the validity of the passed JSON data
         */
        if (event == null || event.isEmpty() || !calibratePayload(tOptionsJSON)) {
            //invalid data
            getAppApi().log('W', "Unable to process trackEvent api call.");
            // A missing event name or a false from calibratePayload stops here, leaving the state
            // and all stored fields from the previous call untouched.
            return;
        }

        /**
         * If we're dealing with valid input JSON data, then set appropriate variables for handling the event and metadata
         */
        eventData = tOptionsJSON;
        // From here the payload, as adjusted by calibratePayload, is the current event; eventData
        // is read by isContentChangePending and by every handler.
        playheadPosition = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_PLAYHEADPOSITION);
        id3Data = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_ID3DATA);

        /**
         * Send to actual calibration logic
         */
        if (isContentChangePending()) {
            //ID3 data without new content metadata: only the ID3 is sent
            handlePlayheadId3(event);
        } else {
            // When isContentChangePending returns true the state machine is skipped: a playhead
            // event sends only its ID3 data and the state does not move, while a pause, complete
            // or adStop carrying ID3 data without content metadata does nothing. Otherwise one
            // handler runs, chosen by the state left by earlier calls, and it may move the state
            // for the next call.
            switch (state) {
                case STATE_IDLE:
                    handleIdleState(event);
                    break;
                case STATE_CONTENT:
                    handleContentState(event);
                    break;
                case STATE_AD:
                    handleAdState(event);
                    break;
                case STATE_PAUSED:
                    handlePausedState(event);
                    break;
                case STATE_COMPLETED:
                    handleCompletedState(event);
                    break;
            }
        }
    }

    /**
     * To extract various parameters & validate the passed json
     *
     * @param tOptionsJSONTemp
     * @return validity of passed json data
     */
    private boolean calibratePayload(JSONObject tOptionsJSONTemp) {
        //nothing to check
        if (tOptionsJSONTemp == null || jsonHelper == null) return true;

        // Normalizes the nested metadata in place and decides whether the payload is usable; the
        // check above counts a missing helper as valid. Any exception inside this try is logged
        // and the method falls through to true, so a payload that fails part-way is still
        // processed with whatever changes were already made.
        try {
            /**
             * First select the type of JSON structure received
             */
            String event = jsonHelper.getString(tOptionsJSONTemp, TRACK_EVENT_PARAM_EVENT);
            // trackEvent only calls this with a non-empty event, and pause, complete and adStop
            // are accepted without looking at metadata.
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE) || event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE) || event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP)) {
                //No need to check metadata if dealing with pause, complete, adstop events
                return true;
            }

            // type is the top-level type, which trackEvent may already have set to content for a
            // playhead event; the content, ad and static objects are read once here and reused
            // below.
            String type = jsonHelper.getString(tOptionsJSONTemp, TRACK_EVENT_PARAM_TYPE);
            JSONObject metadata = jsonHelper.getJSONObject(tOptionsJSONTemp, TRACK_EVENT_PARAM_METADATA);
            JSONObject content = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
            JSONObject ad = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_AD);
            JSONObject staticData = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC);

            // A content payload passes when it carries non-empty content metadata, whose own type
            // is then forced to content. When content metadata is missing or empty the result
            // rests only on the ID3 string: non-empty passes, empty fails.
            if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT)) {
                //content structure means we should have content metadata with proper type
                if (content != null && content.length() > 0) {
                    int contentType = getTypeCode(jsonHelper.getString(content, TRACK_EVENT_PARAM_TYPE));
                    // The nested type is rewritten whenever it is not the content code; a missing
                    // type (7 or 8) or "preroll" (1) both become "content". The object is fetched
                    // again by key to write into it.
                    if (contentType != CONTENT_CODE) {
                        //Insert 'content' type if it's not passed
                        jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                    }
                } else {
                    //Allow if ID3 is present, else there is no valid data
                    String id3 = jsonHelper.getString(tOptionsJSONTemp, TRACK_EVENT_PARAM_ID3DATA);
                    if (!id3.isEmpty()) {
                        return true;
                    }
                    return false;
                }
            } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD)) {
                // Only non-empty ad metadata is examined; an absent or empty ad object still
                // returns true, and the handlers then skip ad loading because they also require
                // non-empty ad metadata.
                if (ad != null && ad.length() > 0) {
                    int adType = getTypeCode(jsonHelper.getString(ad, TRACK_EVENT_PARAM_TYPE));
                    // The ad's own type must be preroll, midroll or postroll (codes 1, 2, 0);
                    // anything else, including "ad" (6), disables ad loading for this call without
                    // rejecting it, so the handlers still send ID3 and still move to the ad state.
                    if (adType != PREROLL_CODE && adType != MIDROLL_CODE && adType != POSTROLL_CODE) {
                        //Disable ad tracking if we don't see a correct type in 'ad' metadata
                        adTrackingEnabled = false;
                        getAppApi().log('W', "Unable to process the ad metadata in the trackEvent api call as the passed type is invalid.");
                    } else {
                        // Content next to a valid ad is adjusted only when the content key is
                        // present: non-empty content gets its type forced to content, and an empty
                        // object is replaced by the last loaded content when the helper finds the
                        // ad equal to the last loaded ad.
                        if (content != null) {
                            if (content.length() > 0) {
                                int contentType = getTypeCode(jsonHelper.getString(content, TRACK_EVENT_PARAM_TYPE));
                                if (contentType != CONTENT_CODE) {
                                    //Insert 'content' type if we don't see 'content' type with content metadata
                                    jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_CONTENT);
                                }
                            } else {
                                //Empty content metadata with an ad matching the last one: use the last content metadata
                                if (lastContentMetadata != null && lastAdMetadata != null && !jsonHelper.isDifferent(lastAdMetadata, ad)) {
                                    // The stored object itself is put into the payload, so later
                                    // handlers read lastContentMetadata under metadata.content and
                                    // compare it with itself.
                                    jsonHelper.getJSONObject(tOptionsJSONTemp, TRACK_EVENT_PARAM_METADATA).put(TRACK_EVENT_PARAM_METADATA_CONTENT, lastContentMetadata);
                                }
                            }
                        }
                    }
                }
            } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                //static structure means we should have static metadata with proper type
                if (staticData != null && staticData.length() > 0) {
                    // A static payload needs non-empty static metadata, whose nested type is
                    // forced to static unless getTypeCode already gives 4; an absent or empty
                    // static object rejects the call.
                    int staticType = getTypeCode(jsonHelper.getString(staticData, TRACK_EVENT_PARAM_TYPE));
                    if (staticType != 4) {
                        //Insert 'static' type if we don't see 'static' type
                        jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_STATIC).put(TRACK_EVENT_PARAM_TYPE, TRACK_EVENT_PARAM_TYPE_STATIC);
                    }
                } else {
                    //Return in this case
                    return false;
                }
            }
        } catch (JSONException jsonExcp) {
            getAppApi().logException(jsonExcp, 'E', "JSONException occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", jsonExcp.getMessage());
        } catch (Exception exception) {
            getAppApi().logException(exception, 'E', "Exception occurred while calibrating the trackEvent Json payload. EXCEPTION : %s ", exception.getMessage());
        }
        // Reached for any other top-level type, such as "preroll", and after a caught exception;
        // both count as valid.
        return true;
    }

    /**
     * True when id3Data is non-empty and there is no content metadata, or when merging the new
     * content over lastContentMetadata gives an object the helper does not report as different
     * from lastContentMetadata. For example, new content {title:A} with ID3 data over last content
     * {title:A, length:60} merges back to the same keys and values, so only the ID3 goes out. It
     * reads the fields trackEvent has just set, so it must run after them.
     */
    private boolean isContentChangePending() {
        if (jsonHelper != null) {
            JSONObject metadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
            JSONObject content = jsonHelper.getJSONObject(metadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
            if (id3Data != null && !id3Data.isEmpty() && content == null) {
                return true;
            } else if (id3Data != null && !id3Data.isEmpty() && content != null) {
                content = mergeMetadata(lastContentMetadata, content);
                return !jsonHelper.isDifferent(lastContentMetadata, content);
            }

        }
        return false;
    }

    /**
     * stop chooses stop() over end() in ACTION_STOP_OR_END, play sends play with the shared empty
     * object, and loadContent and loadAd load contentMetadata and adMetadata and record them as
     * the last loaded copies. Where several steps run the order is fixed: stop or end, play,
     * content, ad, then the playhead. Each case catches and logs its own exception, so a failure
     * skips only the rest of that action and the caller's following actions still run.
     */
    void performAction(int action, boolean stop, boolean play, boolean loadAd, boolean loadContent) {
        /**
         * Perform actions taking into account various boolean params
         */
        switch (action) {
            // Ignores the stop flag; with play, loadContent and loadAd all false it only seeks.
            case ACTION_RESUME:
                try {
                    if (play) {
                        play(emptyMetadata);
                    }
                    if (loadContent) {
                        loadMetadata(contentMetadata);
                        // lastContentMetadata becomes the very object just loaded, including a
                        // merged object built by a handler, so later comparisons use exactly what
                        // was sent.
                        lastContentMetadata = contentMetadata;
                    }
                    if (loadAd) {
                        loadMetadata(adMetadata);
                        lastAdMetadata = adMetadata;
                    }
                    if (playheadPosition != null && !playheadPosition.isEmpty()) {
                        // Long.parseLong throws on a value such as "12.5" or "abc"; the catch
                        // below logs it, and since the seek is the last step the play and loads
                        // above have already gone out.
                        setPlayheadPosition(Long.parseLong(playheadPosition));
                    }
                } catch (Exception resumeExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(resumeExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            // Reads only loadAd; the loadContent flag some callers pass has no effect here.
            case ACTION_LOAD_AD_METADATA:
                try {
                    if (loadAd) {
                        loadMetadata(adMetadata);
                        lastAdMetadata = adMetadata;
                    }
                    if (playheadPosition != null && !playheadPosition.isEmpty()) {
                        setPlayheadPosition(Long.parseLong(playheadPosition));
                    }
                } catch (Exception adPreloadExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(adPreloadExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            // stop true sends stop() unless pendingAdStop is set, and clears the flag either way;
            // stop false sends end() instead. For example, handleAdState sets pendingAdStop and
            // then asks for this action with stop true, so that one call loads the new metadata
            // without a stop and leaves the flag false.
            case ACTION_STOP_OR_END:
                try {
                    if (stop) {
                        if (!pendingAdStop) {
                            //Send stop only if pendingAdStop is not marked as true
                            stop();
                        }
                        pendingAdStop = false;
                    } else {
                        end();
                    }
                    if (play) {
                        play(emptyMetadata);
                    }
                    if (loadContent) {
                        loadMetadata(contentMetadata);
                        lastContentMetadata = contentMetadata;
                    }
                    if (loadAd) {
                        loadMetadata(adMetadata);
                        lastAdMetadata = adMetadata;
                    }
                    if (playheadPosition != null && !playheadPosition.isEmpty()) {
                        setPlayheadPosition(Long.parseLong(playheadPosition));
                    }
                } catch (Exception stopOrEndExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(stopOrEndExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            // Only seeks; an empty or missing position makes this do nothing.
            case ACTION_SEEK_PLAYHEAD:
                try {
                    if (playheadPosition != null && !playheadPosition.isEmpty()) {
                        setPlayheadPosition(Long.parseLong(playheadPosition));
                    }
                } catch (Exception seekPlayheadExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(seekPlayheadExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            // ACTION_STOP, ACTION_END, ACTION_LOAD_STATIC_METADATA, ACTION_RESET_AD,
            // ACTION_SEND_ID3 and ACTION_PLAY_AD read none of the four flags.
            case ACTION_STOP:
                try {
                    // Unlike ACTION_STOP_OR_END, this stop neither checks nor clears
                    // pendingAdStop.
                    stop();
                } catch (Exception stopExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(stopExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            case ACTION_END:
                try {
                    end();
                } catch (Exception endExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(endExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            case ACTION_LOAD_STATIC_METADATA:
                try {
                    // Static metadata is loaded but not recorded as last loaded content, so later
                    // content comparisons are unaffected by it.
                    loadMetadata(staticMetadata);
                } catch (Exception staticMetadataExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(staticMetadataExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            // Runs on adStop in the ad state: after notifying the app API, the next state is taken
            // from the last loaded ad, completed after a postroll (getAdType 3) and paused
            // otherwise. The state must be chosen before the keys are removed, because getAdType
            // returns 0 for an empty object.
            case ACTION_RESET_AD:
                try {
                    if (getAppApi() != null)
                        getAppApi().onAdStop();
                    state = (getAdType(lastAdMetadata) == 3) ? STATE_COMPLETED : STATE_PAUSED;
                    /**
                     * Clear lastAdMetadata
                     */
                    if (lastAdMetadata != null) {
                        // The ad object is emptied in place rather than set to null, so
                        // adMetadata, while it still holds the object last loaded, becomes empty
                        // too, and later checks find lastAdMetadata non-null but empty.
                        Iterator<String> keys = lastAdMetadata.keys();
                        while (keys.hasNext() && lastAdMetadata.length() > 0) {
                            // Each pass removes the first key of a fresh key iterator, and the
                            // length check ends the loop once the object is empty.
                            lastAdMetadata.remove(lastAdMetadata.keys().next());
                        }
                    }
                } catch (Exception resetAdExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(resetAdExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            case ACTION_SEND_ID3:
                try {
                    // Only a non-empty ID3 string is sent; the handlers call this at the end of
                    // their content and ad branches, so a payload without ID3 just skips it.
                    if (id3Data != null && !id3Data.isEmpty())
                        sendID3(id3Data);
                } catch (Exception id3Excp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(id3Excp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
            case ACTION_PLAY_AD:
                try {
                    // Starts play with the shared empty object and loads nothing; the handlers
                    // follow it with the loads they need.
                    play(emptyMetadata);
                } catch (Exception playExcp) {
                    if (getAppApi() != null) {
                        getAppApi().logException(playExcp, 'E', "Exception occurred while handling track event idle state");
                    }
                }
                break;
        }

    }

    /**
     * Handles events before the state has ever changed. Content and ad playheads call play, load
     * the metadata they carry, send ID3 and move to content or ad; static loads static metadata
     * and stays idle; pause sends stop and moves to paused; complete sends end and moves to
     * completed.
     */
    private void handleIdleState(String event) {
        /**
         * Our goal is to detect asset metadata here
         */
        try {
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                /**
                 * Playhead, let's check type of data received
                 */
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                /*
                 * Content, let's play, load asset metadata, seek to the position and send ID3.
                 */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    // A playhead acts only with a position or ID3 data; a content playhead with
                    // neither falls through every branch and the state stays idle.
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    performAction(ACTION_PLAY_AD, false,false, false, false);
                    // Empty content metadata skips RESUME, and with it the seek, so only play and
                    // the ID3 go out, yet the state still becomes content.
                    if (contentMetadata != null && contentMetadata.length() != 0)
                        performAction(ACTION_RESUME, false,false, false, true);
                    performAction(ACTION_SEND_ID3, false,false, false, false);

                    /**
                     * Set appropriate state
                     */
                    state = STATE_CONTENT;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                /*
                 * Ad, let's play, load asset + ad metadata, seek to the ad position and send ID3
                 */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);

                    performAction(ACTION_PLAY_AD, false,false, false, false);
                    // Content and ad metadata must both be non-empty and ad tracking enabled to
                    // load anything; otherwise play and ID3 still go out and the state still
                    // becomes ad.
                    if (contentMetadata != null && contentMetadata.length() != 0 && adMetadata != null && adMetadata.length() != 0 && adTrackingEnabled)
                        performAction(ACTION_RESUME, false,false, true, true);
                    performAction(ACTION_SEND_ID3, false,false, false, false);

                    /**
                     * Set appropriate state
                     */
                    state = STATE_AD;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                /*
                 * Static metadata type, let's load static metadata
                 */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    // Static metadata is loaded without a state change, so the next event is still
                    // handled as idle.
                    staticMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC_METADATA, false,false, false, true);
                    }
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                /**
                 * Pause event, marks user event state as paused
                 */
                performAction(ACTION_STOP, false,false, false, true);
                state = STATE_PAUSED;
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                // A complete whose type is static is ignored; any other type string sends end and
                // moves to completed.
                if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    /**
                     * End event, marks user event state as completed
                     */
                    performAction(ACTION_END, false,false, false, true);
                    state = STATE_COMPLETED;
                }
            }
        } catch (RuntimeException runtimeExcp) {
            // Runtime failures, such as equalsIgnoreCase on a null type, are logged here, and any
            // state change made before the failure is kept.
            if (getAppApi() != null) {
                getAppApi().logException(runtimeExcp, 'E', "RuntimeException occured while handling track event idle state");
            }
        } catch (Exception exception) {
            if (getAppApi() != null) {
                getAppApi().logException(exception, 'E', "Exception occured while handling track event idle state");
            }
        }
    }

    /**
     * Handles events while content plays. A content playhead compares the new content with
     * lastContentMetadata and an asset id to choose between a plain seek, a merged reload, or play
     * plus reload for a new asset, and the state stays content. An ad playhead loads the ad,
     * sending end() first for a postroll, and moves to ad.
     */
    void handleContentState(String event) {
        /**
         * Our goal is to detect change in contentID and reset play or
         * trigger ad info or change content
         */
        try {
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                /**
                 * Playhead, let's check type of data received
                 */
                String assetIdKey = getAssetId();
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    /**
                     * For Content, let's load asset metadata, seek to the position and send ID3.
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);

                    // No new content while some is already loaded means only the playhead moved;
                    // this branch sends the ID3 itself because the early return skips the call at
                    // the end.
                    if (lastContentMetadata != null && lastContentMetadata.length() != 0 && (contentMetadata == null || contentMetadata.length() == 0)) {
                        //No new content metadata: only seek and send ID3
                        performAction(ACTION_SEEK_PLAYHEAD, false,false, false, false);
                        performAction(ACTION_SEND_ID3, false,false, false, false);
                        return;
                    }
                    if (contentMetadata != null && contentMetadata.length() != 0) {
                        // Asset ids are read from both objects under the key that getAssetId
                        // returns; the checks below treat an empty id on either side as a match.
                        String lastAssetId = jsonHelper.getString(lastContentMetadata, assetIdKey);
                        String newAssetId = jsonHelper.getString(contentMetadata, assetIdKey);
                        if (lastContentMetadata != null && lastContentMetadata.length() != 0) {
                            // Metadata the helper finds unchanged means the same content
                            // continues, so only the playhead moves and play is not resent.
                            if (!jsonHelper.isDifferent(lastContentMetadata, contentMetadata)) {
                                //Same content metadata, only seek
                                performAction(ACTION_SEEK_PLAYHEAD, false,false, false, false);
                            } else if (lastContentMetadata.length() != 0 && (lastAssetId.equals(newAssetId) || lastAssetId.isEmpty() || newAssetId.isEmpty())) {
                                /**
                                 * Let's merge the last metadata with latest metadata.
                                 */
                                if (lastAssetId.equals(newAssetId) || lastAssetId.isEmpty() || newAssetId.isEmpty()) {
                                    // For example, last {title:A} and new {title:B} with the same
                                    // asset id merge to the new title plus every other old key,
                                    // which is loaded without play and becomes
                                    // lastContentMetadata. The inner test repeats the outer one
                                    // and holds whenever this line is reached.
                                    contentMetadata = mergeMetadata(lastContentMetadata, contentMetadata);
                                    performAction(ACTION_RESUME, false,false, false, true);
                                }
                            } else {
                                // Both asset ids non-empty and different means new content: play
                                // is sent before the new metadata is loaded.
                                performAction(ACTION_RESUME, false,true, false, true);
                            }
                        } else {
                            //No content loaded before
                            performAction(ACTION_RESUME, false,false, false, true);
                        }
                    }
                    // ID3 is sent last, after any loads and seek made above.
                    performAction(ACTION_SEND_ID3, false,false, false, false);
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    /**
                     * Ad, let's load asset + ad metadata, seek to the ad position and send ID3
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);

                    // With tracking disabled or empty ad metadata nothing is loaded, yet ID3 is
                    // sent and the state still moves to ad. Missing content falls back to
                    // lastContentMetadata itself, so the comparison below is then made between one
                    // object and itself.
                    if (adMetadata != null && adMetadata.length() != 0 && adTrackingEnabled) {
                        if ((contentMetadata == null || contentMetadata.length() == 0) && lastContentMetadata != null) {
                            //No content metadata with the ad, use the last one
                            contentMetadata = lastContentMetadata;
                        }
                        if (contentMetadata != null && contentMetadata.length() != 0) {
                            String lastAssetId = jsonHelper.getString(lastContentMetadata, assetIdKey);
                            String newAssetId = jsonHelper.getString(contentMetadata, assetIdKey);
                            // With no content loaded before, content and then ad are loaded,
                            // without play.
                            if (lastContentMetadata == null) {
                                performAction(ACTION_RESUME, false,false, true, true);
                            } else if (!jsonHelper.isDifferent(lastContentMetadata, contentMetadata)) {
                                // getAdType 3 is postroll: end() goes out before the ad metadata
                                // is loaded, and no play is sent. Pre- and midrolls load only the
                                // ad and its playhead, without reloading content.
                                if (getAdType(adMetadata) == 3) {
                                    //Postroll: end the content, then load the ad
                                    performAction(ACTION_END, false,false, false, false);
                                    performAction(ACTION_RESUME, false,false, true, false);
                                } else {
                                    //Anything else should just load ad metadata
                                    performAction(ACTION_LOAD_AD_METADATA, false,false, true, false);
                                }
                            } else if (lastContentMetadata.length() != 0 && (lastAssetId.equals(newAssetId) || lastAssetId.isEmpty() || newAssetId.isEmpty())) {
                                /**
                                 * Ad comes on the same asset
                                 */
                                if (getAdType(adMetadata) == 3) {
                                    // Same or empty asset id but changed content: content and ad
                                    // are reloaded without play, after end() for a postroll.
                                    performAction(ACTION_END, false,false, false, false);
                                }
                                performAction(ACTION_RESUME, false,false, true, true);
                            } else {
                                /**
                                 * Ad comes on a different asset
                                 */
                                if (getAdType(adMetadata) == 3) {
                                    // A different asset gets play before both loads, again after
                                    // end() for a postroll.
                                    performAction(ACTION_END, false,false, false, false);
                                }
                                performAction(ACTION_RESUME, false,true, true, true);
                            }
                        }
                    }
                    performAction(ACTION_SEND_ID3, false,false, false, false);

                    /**
                     * Set appropriate state
                     */
                    state = STATE_AD;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    /**
                     * Static metadata type, let's load static metadata
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    // Static metadata is loaded and the state stays content.
                    staticMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC_METADATA, false,false, false, true);
                    }
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                /**
                 * Pause event, marks user event state as paused
                 */
                performAction(ACTION_STOP, false,false, false, true);
                // Pause sends stop and moves to paused, so the next playhead is handled by
                // handlePausedState.
                state = STATE_PAUSED;
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                /**
                 * End event, marks user event state as completed
                 */
                if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    // As in the other states, a complete whose type is static changes nothing.
                    performAction(ACTION_END, false,false, false, true);
                    state = STATE_COMPLETED;
                }
            }
        } catch (RuntimeException runtimeExcp) {
            if (getAppApi() != null) {
                getAppApi().logException(runtimeExcp, 'E', "RuntimeException occurred while handling track event content state");
            }
        } catch (Exception exception) {
            if (getAppApi() != null) {
                getAppApi().logException(exception, 'E', "Exception occurred while handling track event content state");
            }
        }
    }

    /**
     * Handles events while an ad plays, and is the only handler that reacts to adStop. A content
     * playhead returns to content, with stop() first after a postroll or end() first for a new
     * asset. An ad playhead swaps ad or content metadata with stop or end as needed and keeps the
     * ad state. adStop clears the last ad and moves to completed or paused.
     */
    void handleAdState(String event) {
        /**
         * Our goal is to detect change in contentID and reset play
         */
        try {
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                /**
                 * Playhead, let's check type of data received
                 */
                String assetIdKey = getAssetId();
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    /**
                     * For Content, let's load asset metadata, seek to the position and send ID3.
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    String lastAssetId = jsonHelper.getString(lastContentMetadata, assetIdKey);
                    String newAssetId = jsonHelper.getString(contentMetadata, assetIdKey);

                    if (contentMetadata != null && contentMetadata.length() != 0) {
                        // No content loaded before: content is loaded without play.
                        if (lastContentMetadata == null) {
                            performAction(ACTION_RESUME, false,false, false, true);
                        } else if (!jsonHelper.isDifferent(lastContentMetadata, contentMetadata)) {
                            // Unchanged content is resumed only when the new asset id is
                            // non-empty; with an empty id nothing is loaded, but ID3 is still sent
                            // and the state still becomes content.
                            if (!newAssetId.isEmpty()) {
                                // After a postroll the flag is cleared first so the stop() is not
                                // skipped, then play and the content follow; after any other ad
                                // the content is reloaded without play.
                                if (getAdType(lastAdMetadata) == 3) {
                                    //If the last ad was a postroll, let's stop it and resume content
                                    pendingAdStop = false;
                                    performAction(ACTION_STOP_OR_END, true,true, false, true);
                                } else {
                                    //Anything else just resume content
                                    performAction(ACTION_RESUME, false,false, false, true);
                                }
                            }
                        } else if (lastContentMetadata.length() != 0 && lastAssetId.equals(newAssetId)) {
                            /**
                             * Content on the same asset
                             */
                            if (!newAssetId.isEmpty()) {
                                // Same handling for changed metadata on the same asset; here,
                                // unlike the other handlers, an empty id on one side is not a
                                // match and falls to the next test.
                                if (getAdType(lastAdMetadata) == 3) {
                                    //If the last ad was a postroll, let's stop it and resume content
                                    pendingAdStop = false;
                                    performAction(ACTION_STOP_OR_END, true,true, false, true);
                                } else {
                                    //Anything else just resume content
                                    performAction(ACTION_RESUME, false,false, false, true);
                                }
                            }
                        } else if (!newAssetId.isEmpty()) {
                            /**
                             * Content on a different asset
                             */
                            if (getAdType(lastAdMetadata) == 3) {
                                //If the last ad was a postroll, let's stop it and resume content
                                pendingAdStop = false;
                                // A different asset after a postroll still uses stop(); after any
                                // other ad end() goes out before play and the new content. An
                                // empty new id skips loading altogether.
                                performAction(ACTION_STOP_OR_END, true,true, false, true);
                            } else {
                                //Anything else ends the previous content and plays the new one
                                performAction(ACTION_STOP_OR_END, false,true, false, true);
                            }
                        }
                    } else if (lastContentMetadata != null && lastContentMetadata.length() != 0 && !lastAssetId.isEmpty()) {
                        //No content metadata: merge with the last one and load it if it changed
                        contentMetadata = mergeMetadata(lastContentMetadata, contentMetadata);
                        if (jsonHelper.isDifferent(contentMetadata, lastContentMetadata)) {
                            performAction(ACTION_RESUME, false,false, false, true);
                        }
                    }
                    performAction(ACTION_SEND_ID3, false,false, false, false);

                    /**
                     * Set appropriate state
                     */
                    state = STATE_CONTENT;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    /**
                     * Ad, let's load asset + ad metadata, seek to the ad position and send ID3
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);

                    if (adMetadata != null && adMetadata.length() != 0 && adTrackingEnabled) {
                        if ((contentMetadata == null || contentMetadata.length() == 0) && lastContentMetadata != null) {
                            //No content metadata with the ad, use the last one
                            contentMetadata = lastContentMetadata;
                        }
                        if (contentMetadata != null && contentMetadata.length() != 0) {
                            String lastAssetId = jsonHelper.getString(lastContentMetadata, assetIdKey);
                            String newAssetId = jsonHelper.getString(contentMetadata, assetIdKey);
                            // With both last copies present there are four cases: same content and
                            // ad, seek only; same content with a new ad, stop or end then load the
                            // ad; changed content on the same asset, load both with the stop
                            // skipped; a different asset, end, play and load both. An adStop
                            // earlier leaves lastAdMetadata empty rather than null, so this group
                            // still applies after it. If either copy is null both are loaded
                            // without play.
                            if (lastContentMetadata != null && lastAdMetadata != null) {
                                if (!jsonHelper.isDifferent(lastContentMetadata, contentMetadata) && !jsonHelper.isDifferent(lastAdMetadata, adMetadata)) {
                                    //Same content and same ad, only seek
                                    performAction(ACTION_SEEK_PLAYHEAD, false,false, false, true);
                                } else if (!jsonHelper.isDifferent(lastContentMetadata, contentMetadata) && jsonHelper.isDifferent(lastAdMetadata, adMetadata)) {
                                    // For a new postroll, stop() goes out through ACTION_STOP,
                                    // then ACTION_STOP_OR_END with stop false sends end() and
                                    // loads the ad; pre- and midrolls get stop(), unless
                                    // pendingAdStop is set, and the ad load.
                                    if (getAdType(adMetadata) == 3) {
                                        /**
                                         * Postroll: stop, end and load the new ad
                                         */
                                        performAction(ACTION_STOP, false,false, false, false);

                                        performAction(ACTION_STOP_OR_END, false,false, true, false);
                                    } else {
                                        /**
                                         * Stop and load the new ad
                                         */
                                        performAction(ACTION_STOP_OR_END, true,false, true, false);
                                    }
                                } else if (lastContentMetadata.length() != 0 && (lastAssetId.equals(newAssetId) || lastAssetId.isEmpty() || newAssetId.isEmpty())) {
                                    /**
                                     * Set pendingAdStop to true so that the next stop request is skipped once
                                     */
                                    pendingAdStop = true;
                                    // performAction sees the flag just set, so this call skips
                                    // stop(), clears the flag and then loads content followed by
                                    // the ad.
                                    performAction(ACTION_STOP_OR_END, true,false, true, true);
                                } else {
                                    // Different asset: end(), play, then content and ad.
                                    performAction(ACTION_STOP_OR_END, false,true, true, true);
                                }
                            } else {
                                // No last content or no last ad: both are loaded without play.
                                performAction(ACTION_RESUME, false,false, true, true);
                            }
                        }
                    }
                    performAction(ACTION_SEND_ID3, false,false, false, false);
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    /**
                     * Static metadata type, let's load static metadata
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC_METADATA, false,false, false, true);
                    }
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                /**
                 * Pause event, marks user event state as paused
                 */
                performAction(ACTION_STOP, false,false, false, true);
                state = STATE_PAUSED;
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    /**
                     * End event, marks user event state as completed
                     */
                    performAction(ACTION_END, false,false, false, true);
                    state = STATE_COMPLETED;
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_ADSTOP)) {
                /**
                 * AdStop event, clears the last ad metadata
                 */
                performAction(ACTION_RESET_AD, false,false, false, false);
            }
        } catch (RuntimeException runtimeExcp) {
            if (getAppApi() != null) {
                getAppApi().logException(runtimeExcp, 'E', "RuntimeException occurred while handling track event ad state");
            }
        } catch (Exception exception) {
            if (getAppApi() != null) {
                getAppApi().logException(exception, 'E', "Exception occurred while handling track event ad state");
            }
        }
    }

    /**
     * Handles events after end(): a content playhead calls play again and loads content as the
     * idle handler does, and an ad playhead loads ad and content; the state moves to content or
     * ad. Pause and complete act as in the other states.
     */
    private void handleCompletedState(String event) {
        /**
         * Our goal is to detect ad scenario or change content
         */
        try {
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                /**
                 * Playhead, let's check type of data received
                 */
                String assetIdKey = getAssetId();
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    /**
                     * For Content, let's play, load asset metadata, seek to the position and send ID3.
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    performAction(ACTION_PLAY_AD, false,false, false, false);
                    if (contentMetadata != null && contentMetadata.length() != 0)
                        performAction(ACTION_RESUME, false,false, false, true);
                    performAction(ACTION_SEND_ID3, false,false, false, false);

                    /**
                     * Set appropriate state
                     */
                    state = STATE_CONTENT;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    /**
                     * Ad, let's load asset + ad metadata, seek to the ad position and send ID3
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);

                    // Unlike the other handlers lastContentMetadata must be non-null here, so
                    // after a complete with no content ever loaded an ad playhead only sends ID3
                    // and moves to ad.
                    if (adMetadata != null && adMetadata.length() != 0 && lastContentMetadata != null && adTrackingEnabled) {
                        if (contentMetadata == null || contentMetadata.length() == 0) {
                            //No content metadata with the ad, use the last one
                            contentMetadata = lastContentMetadata;
                        }
                        if (contentMetadata != null && contentMetadata.length() != 0) {
                            String lastAssetId = jsonHelper.getString(lastContentMetadata, assetIdKey);
                            String newAssetId = jsonHelper.getString(contentMetadata, assetIdKey);
                            if (!jsonHelper.isDifferent(lastContentMetadata, contentMetadata)) {
                                // Same content with a pre- or midroll sends play and reloads
                                // content and ad.
                                if (getAdType(adMetadata) != 3) {
                                    //Not a postroll: play, load content and ad metadata
                                    performAction(ACTION_RESUME, false,true, true, true);
                                } else {
                                    // A postroll on the same content loads only the ad, and only
                                    // when it differs from the last loaded ad or none was loaded.
                                    // A repeated postroll loads nothing and, as the seek lives
                                    // inside the load action, sets no playhead either.
                                    if (lastAdMetadata != null) {
                                        //If the new ad metadata and the last sent ad metadata are different, load ad only
                                        if (jsonHelper.isDifferent(adMetadata, lastAdMetadata)) {
                                            performAction(ACTION_LOAD_AD_METADATA, false,false, true, true);
                                        }
                                    } else {
                                        performAction(ACTION_LOAD_AD_METADATA, false,false, true, true);
                                    }
                                }
                            } else {
                                // Changed content on the same asset, or with an empty id on either
                                // side, reloads both without play; a different asset adds play
                                // first.
                                if (lastAssetId.equals(newAssetId) || lastAssetId.isEmpty() || newAssetId.isEmpty()) {
                                    performAction(ACTION_RESUME, false,false, true, true);
                                } else {
                                    /**
                                     * Different asset: play and load metadata
                                     */
                                    performAction(ACTION_RESUME, false,true, true, true);
                                }
                            }
                        }
                    }
                    performAction(ACTION_SEND_ID3, false,false, false, false);
                    /**
                     * Set appropriate state
                     */
                    state = STATE_AD;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    /**
                     * Static metadata type, let's load static metadata
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC_METADATA, false,false, false, true);
                    }
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                /**
                 * Pause event, marks user event state as paused
                 */
                performAction(ACTION_STOP, false,false, false, true);
                state = STATE_PAUSED;
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    /**
                     * End event, marks user event state as completed
                     */
                    performAction(ACTION_END, false,false, false, true);
                    state = STATE_COMPLETED;
                }
            }
        } catch (RuntimeException runtimeExcp) {
            if (getAppApi() != null) {
                getAppApi().logException(runtimeExcp, 'E', "RuntimeException occurred while handling track event completed state");
            }
        } catch (Exception exception) {
            if (getAppApi() != null) {
                getAppApi().logException(exception, 'E', "Exception occurred while handling track event completed state");
            }
        }
    }

    /**
     * Handles events after a pause. A content playhead reloads content, adding play only when both
     * asset ids are non-empty and differ, and moves to content. An ad playhead loads the ad,
     * sending end() first for a postroll, and moves to ad.
     */
    void handlePausedState(String event) {
        /**
         * Our goal is to detect change in contentID and reset play or
         * trigger ad info or change content
         */
        try {
            String type = jsonHelper.getString(eventData, TRACK_EVENT_PARAM_TYPE);
            if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
                /**
                 * Playhead, let's check type of data received
                 */
                String assetIdKey = getAssetId();
                if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    /**
                     * For Content, let's load asset metadata, seek to the position and send ID3.
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    if (contentMetadata != null && contentMetadata.length() != 0) {
                        String lastAssetId = jsonHelper.getString(lastContentMetadata, assetIdKey);
                        String newAssetId = jsonHelper.getString(contentMetadata, assetIdKey);
                        if (lastContentMetadata == null) {
                            /**
                             * No content loaded before
                             */
                            performAction(ACTION_RESUME, false,false, false, true);
                        } else if (!jsonHelper.isDifferent(lastContentMetadata, contentMetadata)) {
                            // Unchanged content still goes through RESUME, reloading the same
                            // metadata and seeking, where the content state only seeks.
                            performAction(ACTION_RESUME, false,false, false, true);
                        } else if (lastContentMetadata.length() != 0 && (lastAssetId.equals(newAssetId) || lastAssetId.isEmpty() || newAssetId.isEmpty())) {
                            performAction(ACTION_RESUME, false,false, false, true);
                        } else {
                            /**
                             * Different asset: play and load metadata
                             */
                            performAction(ACTION_RESUME, false,true, false, true);
                        }
                    }
                    performAction(ACTION_SEND_ID3, false,false, false, false);

                    /**
                     * Set appropriate state
                     */
                    state = STATE_CONTENT;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD) && ((playheadPosition != null && !playheadPosition.isEmpty()) || (id3Data != null && !id3Data.isEmpty()))) {
                    /**
                     * Ad, let's load asset + ad metadata, seek to the ad position and send ID3
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    contentMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_CONTENT);
                    adMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_AD);

                    if (adMetadata != null && adMetadata.length() != 0 && adTrackingEnabled) {
                        if ((contentMetadata == null || contentMetadata.length() == 0) && lastContentMetadata != null) {
                            //No content metadata with the ad, use the last one
                            contentMetadata = lastContentMetadata;
                        }
                        if (contentMetadata != null && contentMetadata.length() != 0) {
                            String lastAssetId = jsonHelper.getString(lastContentMetadata, assetIdKey);
                            String newAssetId = jsonHelper.getString(contentMetadata, assetIdKey);
                            if (lastContentMetadata == null) {
                                /**
                                 * No content loaded before
                                 */
                                performAction(ACTION_RESUME, false,false, true, true);
                            } else if (!jsonHelper.isDifferent(lastContentMetadata, contentMetadata)) {
                                // For a postroll, ACTION_STOP_OR_END with stop false sends end()
                                // and then loads the ad in one action, where the content state
                                // uses two.
                                if (getAdType(adMetadata) == 3) {
                                    /**
                                     * Postroll: end the content, then load the ad
                                     */
                                    performAction(ACTION_STOP_OR_END, false,false, true, false);
                                } else {
                                    /**
                                     * Else if the ad type is pre or mid, load the ad
                                     */
                                    performAction(ACTION_LOAD_AD_METADATA, false,false, true, false);
                                }
                            } else if (lastContentMetadata.length() != 0 && (lastAssetId.equals(newAssetId) || lastAssetId.isEmpty() || newAssetId.isEmpty())) {
                                // Changed content on the same asset loads content then ad without
                                // play; a different asset adds play first.
                                performAction(ACTION_RESUME, false,false, true, true);
                            } else {
                                /**
                                 * Different asset: play and load metadata
                                 */
                                performAction(ACTION_RESUME, false,true, true, true);
                            }
                        }
                    }
                    performAction(ACTION_SEND_ID3, false,false, false, false);

                    /**
                     * Set appropriate state
                     */
                    state = STATE_AD;
                } else if (type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    /**
                     * Static metadata type, let's load static metadata
                     */
                    currentMetadata = jsonHelper.getJSONObject(eventData, TRACK_EVENT_PARAM_METADATA);
                    staticMetadata = jsonHelper.getJSONObject(currentMetadata, TRACK_EVENT_PARAM_METADATA_STATIC);
                    if (staticMetadata != null && staticMetadata.length() != 0) {
                        performAction(ACTION_LOAD_STATIC_METADATA, false,false, false, true);
                    }
                }
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PAUSE)) {
                /*
                 * Pause event, marks user event state as paused
                 */
                performAction(ACTION_STOP, false,false, false, true);
                state = STATE_PAUSED;
            } else if (event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_COMPLETE)) {
                if (!type.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                    /**
                     * End event, marks user event state as completed
                     */
                    performAction(ACTION_END, false,false, false, true);
                    state = STATE_COMPLETED;
                }
            }
        } catch (RuntimeException runtimeExcp) {
            if (getAppApi() != null) {
                getAppApi().logException(runtimeExcp, 'E', "RuntimeException occurred while handling track event paused state");
            }
        } catch (Exception exception) {
            if (getAppApi() != null) {
                getAppApi().logException(exception, 'E', "Exception occurred while handling track event paused state");
            }
        }
    }

    /**
     * Used when isContentChangePending is true: only playhead events send their ID3 data, and the
     * state is left as it is.
     */
    private void handlePlayheadId3(String event) {
        if (event != null && event.equalsIgnoreCase(TRACK_EVENT_PARAM_EVENT_PLAYHEAD)) {
            performAction(ACTION_SEND_ID3, false,false, false, false);
        }
    }

    /**
     * Returns the value stored under nol_assetid in the session's asset properties, which the
     * handlers use as the key for reading asset ids out of content metadata. If the app API,
     * session or asset properties are missing, the result is an empty string.
     */
    String getAssetId() {
        if (getAppApi() != null) {
            SessionInfo session = getAppApi().getSessionInfo();
            if (session != null) {
                AssetProperties assetProperties = session.getAssetProperties();
                if (assetProperties != null) {
                    return assetProperties.getValue("nol_assetid");
                }
            }
        }
        return "";
    }

    /**
     * @param tAdMetadata ad metadata
     * @return 1 for preroll, 2 for midroll, 3 for postroll, 0 otherwise
     */
    int getAdType(JSONObject tAdMetadata) {
        // Numbering differs from getTypeCode: 1 preroll, 2 midroll, 3 postroll, and 0 for null,
        // empty or any other string. A missing type key makes getString throw JSONException, which
        // is logged and gives 0; {type:"PostRoll"} gives 3.
        int adType = 0;
        //Validity check
        if (tAdMetadata == null || tAdMetadata.length() == 0) {
            return adType;
        }

        try {
            String type = tAdMetadata.getString(TRACK_EVENT_PARAM_TYPE);
            if (type.equalsIgnoreCase(PREROLL_VALUE)) {
                adType = 1;
            } else if (type.equalsIgnoreCase(MIDROLL_VALUE)) {
                adType = 2;
            } else if (type.equalsIgnoreCase(POSTROLL_VALUE)) {
                adType = 3;
            }
        } catch (JSONException jsonExcp) {
            if (getAppApi() != null) {
                getAppApi().logException(jsonExcp, 'E', "Exception occurred while fetching ad type from metadata");
            }
        }
        return adType;
    }

    /**
     * Looks only at lastAdMetadata, so it follows the last loaded ad and returns false once an
     * adStop has emptied it; the has check keeps a missing type off the JSONException path.
     */
    boolean isPostrollAd() {
        boolean postroll = false;
        if (lastAdMetadata == null || lastAdMetadata.length() == 0 || !lastAdMetadata.has(TRACK_EVENT_PARAM_TYPE)) {
            //No ad type information
            return postroll;
        }

        try {
            String type = lastAdMetadata.getString(TRACK_EVENT_PARAM_TYPE);
            if (type.equalsIgnoreCase(POSTROLL_VALUE)) {
                postroll = true;
            }
        } catch (JSONException jsonExcp) {
            if (getAppApi() != null) {
                getAppApi().logException(jsonExcp, 'E', "Exception occurred while fetching ad type from metadata");
            }
        }
        return postroll;
    }

    /**
     * @param strType type value
     * @return 0 postroll, 1 preroll, 2 midroll, 3 content, 4 static, 6 ad, 7 empty, 8 null or invalid
     */
    int getTypeCode(String strType) {
        // Checks are case-insensitive and run in order, empty first: "Static" gives 4, "" gives 7,
        // and null or "clip" give 8.
        if (strType != null) {
            if (strType.isEmpty()) {
                return 7;
            } else if (strType.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_CONTENT)) {
                return CONTENT_CODE;
            } else if (strType.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_AD)) {
                return 6;
            } else if (strType.equalsIgnoreCase(PREROLL_VALUE)) {
                return PREROLL_CODE;
            } else if (strType.equalsIgnoreCase(MIDROLL_VALUE)) {
                return MIDROLL_CODE;
            } else if (strType.equalsIgnoreCase(POSTROLL_VALUE)) {
                return POSTROLL_CODE;
            } else if (strType.equalsIgnoreCase(TRACK_EVENT_PARAM_TYPE_STATIC)) {
                return 4;
            }
        }
        return 8;
    }

    /**
     * To merge two JSON data and return a single JSON.
     *
     * @param old
     * @param fresh
     * @return merged JSON
     */
    private JSONObject mergeMetadata(JSONObject old, JSONObject fresh) {
        if (old != null && fresh != null) {
            // Builds a new object from every key of old, then every key of fresh, so fresh wins on
            // a clash: old {a:1, b:2} and fresh {b:3, c:4} give {a:1, b:3, c:4}. Values are put as
            // they are, so nested objects are shared with the inputs. If one side is null the
            // other is returned itself, not copied, and both null gives null.
            JSONObject mergedData = new JSONObject();

            try {
                Iterator<String> keys = old.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = old.get(key);
                    mergedData.put(key, value);
                }

                Iterator<String> keyf = fresh.keys();
                while (keyf.hasNext()) {
                    String key = keyf.next();
                    Object valuef = fresh.get(key);
                    mergedData.put(key, valuef);
                }
            } catch (JSONException jsonExcp) {
                if (getAppApi() != null) {
                    getAppApi().logException(jsonExcp, 'E', "Exception occurred while merging the metadata");
                }
            }
            return mergedData;
        } else {
            //at least one them is null
            if (old == null)
                return fresh;
        }
        return old;
    }

    /**
     * Keys read from the trackEvent payload; metadata holds the nested content, ad and static
     * objects.
     */
    public static final String TRACK_EVENT_PARAM_EVENT = "event";
    public static final String TRACK_EVENT_PARAM_TYPE = "type";
    public static final String TRACK_EVENT_PARAM_ID3DATA = "id3Data";
    public static final String TRACK_EVENT_PARAM_PLAYHEADPOSITION = "playheadPosition";
    public static final String TRACK_EVENT_PARAM_OTTDATA = "ottData";
    public static final String TRACK_EVENT_PARAM_OPTOUT = "optout";
    public static final String TRACK_EVENT_PARAM_METADATA = "metadata";
    public static final String TRACK_EVENT_PARAM_METADATA_AD = "ad";
    public static final String TRACK_EVENT_PARAM_METADATA_CONTENT = "content";
    public static final String TRACK_EVENT_PARAM_METADATA_STATIC = "static";

    /**
     * Values of the top-level type key; they equal the nested metadata keys above, while inside ad
     * metadata the type key holds preroll, midroll or postroll instead.
     */
    public static final String TRACK_EVENT_PARAM_TYPE_AD = "ad";
    public static final String TRACK_EVENT_PARAM_TYPE_CONTENT = "content";
    public static final String TRACK_EVENT_PARAM_TYPE_STATIC = "static";

    /**
     * Event names compared case-insensitively; pause, complete and adStop skip the metadata checks
     * in calibratePayload, and adStop acts only in the ad state.
     */
    public static final String TRACK_EVENT_PARAM_EVENT_PLAYHEAD = "playhead";
    public static final String TRACK_EVENT_PARAM_EVENT_PAUSE = "pause";
    public static final String TRACK_EVENT_PARAM_EVENT_COMPLETE = "complete";
    public static final String TRACK_EVENT_PARAM_EVENT_ADSTOP = "adStop";
}
