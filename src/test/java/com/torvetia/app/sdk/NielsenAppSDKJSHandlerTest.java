/*
 * Robolectric tests of NielsenAppSDKJSHandler driven only by the JSON strings given to
 * postMessage, the replies it returns and the SDK log lines it leaves. Every message uses the
 * envelope that message builds: an owner, an action, and a payload holding an id, optional extra
 * fields and data. A handler is built with either "trackEvent" or "ggPM", and init replies are
 * expected under "init-" followed by that name.
 */
package com.torvetia.app.sdk;

import static com.torvetia.app.sdk.SdkLog.assertCalls;
import static com.torvetia.app.sdk.SdkLog.hasLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NielsenAppSDKJSHandlerTest {

    /**
     * An init with this id in "droidid" is expected to be answered "true", while an init with
     * "P123" is answered "false".
     */
    private static final String APP_ID = "PABCD1234-AB12-AB12-AB12-ABCDEF123456";

    private static String message(String action, String id, String extra, String data) {
        // extra is spliced in raw right after the id, so it must be empty or start with a comma;
        // data must already be JSON text.
        return "{\"owner\":\"NielsenAppSDKJSHandler\",\"action\":\"" + action + "\",\"payload\":{\"id\":\"" + id
                + "\"" + extra + ",\"data\":" + data + "}}";
    }

    private static String init(String id, String droidId) {
        // The app id travels in "droidid", and data carries ggParams with "nol_sdkDebug".
        return message("init", id, ",\"droidid\":\"" + droidId + "\"", "{\"ggParams\":{\"nol_sdkDebug\":\"DEBUG\"}}");
    }

    /**
     * Fails the test unless the reply's action matches, and returns its payload for the caller to
     * check.
     */
    private static JSONObject replyPayload(String reply, String action) throws Exception {
        JSONObject json = new JSONObject(reply);
        assertEquals(action, json.getString("action"));
        return json.getJSONObject("payload");
    }

    @Test
    public void routesTrackEventMessagesToTrackers() throws Exception {
        NielsenAppSDKJSHandler handler = new NielsenAppSDKJSHandler(RuntimeEnvironment.getApplication(), "trackEvent");
        assertEquals("true", replyPayload(handler.postMessage(init("p1", APP_ID)), "init-trackEvent").getString("result"));
        assertEquals("false", replyPayload(handler.postMessage(init("p2", "P123")), "init-trackEvent").getString("result"));

        String playhead = message("trackEvent", "p1", "", "{\"event\":\"playhead\",\"param1\":"
                + "{\"event\":\"playhead\",\"type\":\"content\",\"playheadPosition\":\"4\",\"metadata\":{\"content\":"
                + "{\"type\":\"content\",\"assetid\":\"C1\"}}}}");
        // A trackEvent message is answered with an empty string. This single playhead is expected
        // to log play, loadMetadata and setPlayheadPosition.
        assertEquals("", handler.postMessage(playhead));
        assertCalls("play {}", "loadMetadata {\"type\":\"content\"", "setPlayheadPosition 4");

        // Closing the handler is expected to end the open session of p1 and write "close Called".
        handler.close();
        assertCalls("play {}", "loadMetadata {\"type\":\"content\"", "setPlayheadPosition 4", "end");
        assertTrue(hasLine("close Called"));

        // A second init under the same id closes the tracker it replaces, which ends its session.
        handler.postMessage(init("p1", APP_ID));
        handler.postMessage(playhead);
        handler.postMessage(init("p1", APP_ID));
        // The calls from before the re-init are still in the log, so the list shows both sessions,
        // each closed by its own end.
        assertCalls("play {}", "loadMetadata", "setPlayheadPosition 4", "end", "play {}", "loadMetadata",
                "setPlayheadPosition 4", "end");
    }

    @Test
    public void routesGgPMMessagesToAppSdks() throws Exception {
        NielsenAppSDKJSHandler handler = new NielsenAppSDKJSHandler(RuntimeEnvironment.getApplication(), "ggPM");
        assertEquals("true", replyPayload(handler.postMessage(init("s1", APP_ID)), "init-ggPM").getString("result"));

        // ggPM events use lower-case names; the expected list still opens with "play {}", though
        // no play message is posted.
        handler.postMessage(message("ggPM", "s1", "", "{\"event\":\"loadmetadata\",\"param1\":{\"type\":\"content\"}}"));
        handler.postMessage(message("ggPM", "s1", "", "{\"event\":\"setplayheadposition\",\"param1\":5}"));
        handler.postMessage(message("ggPM", "s1", "", "{\"event\":\"stop\"}"));
        handler.postMessage(message("ggPM", "s1", "", "{\"event\":\"end\"}"));
        assertCalls("play {}", "loadMetadata {\"type\":\"content\"}", "setPlayheadPosition 5", "stop", "end");

        // Each row is a query event and the value expected in the reply payload, whose action
        // equals the query name.
        String[][] queries = {{"optoutstatus", "false"}, {"optouturl", "https://optout.example/optout?appid=" + APP_ID},
                {"meterversion", "8.2.0.0"}};
        for (String[] query : queries) {
            String reply = handler.postMessage(message("ggPM", "s1", "", "{\"event\":\"" + query[0] + "\"}"));
            assertEquals(query[1], replyPayload(reply, query[0]).getString("value"));
        }
        String demographic = handler.postMessage(message("ggPM", "s1", "", "{\"event\":\"demographicid\"}"));
        // Only non-empty is checked, because the id is generated at random.
        assertFalse(replyPayload(demographic, "demographicid").getString("value").isEmpty());

        assertFalse(hasLine("close Called"));
        // A "timeout" action for s1 is expected to close that instance.
        handler.postMessage(message("timeout", "s1", "", "{}"));
        assertTrue(hasLine("close Called"));
        // Once s1 is closed, messages to it are answered with an empty string.
        assertEquals("", handler.postMessage(message("ggPM", "s1", "", "{\"event\":\"meterversion\"}")));
    }

    @Test
    public void refusesMessagesItCannotRead() {
        NielsenAppSDKJSHandler handler = new NielsenAppSDKJSHandler(RuntimeEnvironment.getApplication(), "ggPM");
        // A wrong owner, null and text that is not JSON are all answered "false".
        assertEquals("false", handler.postMessage(init("s1", APP_ID).replace("NielsenAppSDKJSHandler", "Other")));
        assertEquals("false", handler.postMessage(null));
        assertEquals("false", handler.postMessage("{not json"));
    }
}
