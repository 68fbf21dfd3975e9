/*
 * Robolectric tests of AppSdk's public behaviour, checked through the log lines that SdkLog reads
 * back rather than through any collector. Each test builds instances with debug on, so accepted
 * calls and drop warnings reach the log. The exact call counts depend on each test starting with
 * an empty log and fresh preferences.
 */
package com.torvetia.app.sdk;

import static com.torvetia.app.sdk.SdkLog.assertCalls;
import static com.torvetia.app.sdk.SdkLog.hasLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSdkTest {

    private static AppSdk newSdk(String options) throws Exception {
        // The notifier is null, so no startup event is sent; this takes the JSONObject constructor
        // path.
        return new AppSdk(RuntimeEnvironment.getApplication(), new JSONObject(options), null);
    }

    private static AppSdk validSdk() throws Exception {
        // Debug is on because the "nol_devDebug" key is present; its value "DEBUG" is never read.
        return newSdk("{\"appid\":\"P123\",\"nol_devDebug\":\"DEBUG\"}");
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void validSdkMeasuresASessionAndInvalidOneDoesNothing() throws Exception {
        AppSdk sdk = validSdk();
        sdk.play(json("{\"channelName\":\"one\"}"));
        sdk.loadMetadata(json("{\"type\":\"content\",\"assetid\":\"C1\"}"));
        sdk.loadMetadata(json("{\"type\":\"preroll\",\"assetid\":\"AD1\"}"));
        sdk.setPlayheadPosition(1);
        sdk.setPlayheadPosition(2);
        sdk.sendID3("www.torvetia.com/id3");
        sdk.updateOTT(json("{\"ottStatus\":\"1\"}"));
        sdk.stop();
        sdk.end();
        // Each expected entry is only a prefix, so for the metadata calls just the start of the
        // logged JSON is checked.
        assertCalls("play {\"channelName\":\"one\"}", "loadMetadata {\"type\":\"content\"",
                "loadMetadata {\"type\":\"preroll\"", "setPlayheadPosition 1", "setPlayheadPosition 2",
                "sendID3 www.torvetia.com/id3", "updateOTT {\"ottStatus\":\"1\"}", "stop", "end");

        // With no "appid" the constructor returns early, so the debug key is never looked at.
        AppSdk invalid = newSdk("{\"appversion\":\"1.0\",\"nol_devDebug\":\"DEBUG\"}");
        assertFalse(invalid.isValid());
        assertNull(invalid.getAppApi());
        invalid.play(json("{}"));
        invalid.end();
        // Still 9: the invalid instance's play and end left no line at all.
        assertEquals(9, SdkLog.calls().size());
    }

    @Test
    public void optsOutAndBackIn() throws Exception {
        AppSdk sdk = validSdk();
        assertTrue(sdk.userOptOut("nielsenappsdk://1"));
        assertTrue(sdk.getOptOutStatus());
        // A brand-new instance reports the opt-out too, because the choice lives in shared
        // preferences and not in the instance.
        assertTrue(validSdk().getOptOutStatus());
        sdk.play(json("{}"));
        // The dropped play is absent because its warning line has no " Called: " in it.
        assertCalls("userOptOut nielsenappsdk://1");
        assertTrue(hasLine("play dropped: the user has opted out"));

        assertTrue(sdk.userOptOut("nielsenappsdk://0"));
        assertFalse(sdk.getOptOutStatus());
        // An unknown URL is refused and leaves the stored opt-in as it was.
        assertFalse(sdk.userOptOut("nielsenappsdk://2"));
        assertFalse(sdk.getOptOutStatus());
        sdk.play(json("{}"));
        // The log keeps every line of the test, so the earlier userOptOut entries are listed
        // again.
        assertCalls("userOptOut nielsenappsdk://1", "userOptOut nielsenappsdk://0", "play {}");
        assertTrue(sdk.userOptOutURLString().endsWith("?appid=P123"));
    }

    @Test
    public void answersMeterVersionAndKeepsTheDemographicId() throws Exception {
        assertEquals("8.2.0.0", AppSdk.getMeterVersion());
        String demographicId = validSdk().getDemographicId();
        assertFalse(demographicId.isEmpty());
        // The second instance reads back the id that the first one stored.
        assertEquals(demographicId, validSdk().getDemographicId());
    }

    @Test
    public void closeEndsTheSessionAndInvalidates() throws Exception {
        AppSdk sdk = validSdk();
        sdk.play(json("{}"));
        // close sends end because play left the session open; its own "close Called" line is not
        // counted as a call.
        sdk.close();
        assertFalse(sdk.isValid());
        // Dropped with no line at all, since the instance is no longer valid.
        sdk.play(json("{}"));
        assertCalls("play", "end");
    }

    @Test
    public void metadataNeedsAType() throws Exception {
        AppSdk sdk = validSdk();
        // Dropped because there is no "type", even though "assetid" is present.
        sdk.loadMetadata(json("{\"assetid\":\"C1\"}"));
        sdk.loadMetadata(json("{\"type\":\"content\"}"));
        assertCalls("loadMetadata {\"type\":\"content\"");
        assertTrue(hasLine("loadMetadata dropped: the metadata has no type"));
    }

    @Test
    public void jsonHelperRules() throws Exception {
        JsonHelper helper = new JsonHelper();
        JSONObject obj = json("{\"a\":1,\"b\":{\"c\":\"x\",\"d\":2}}");
        assertEquals("", helper.getString(null, "a"));
        assertEquals("", helper.getString(obj, null));
        assertEquals("", helper.getString(obj, "z"));
        assertEquals("1", helper.getString(obj, "a"));
        // "a" holds a number, not an object.
        assertNull(helper.getJSONObject(obj, "a"));

        assertFalse(helper.isDifferent(null, null));
        assertTrue(helper.isDifferent(obj, null));
        assertTrue(helper.isDifferent(null, obj));
        // Same content in a different key order, including inside "b", counts as equal.
        assertFalse(helper.isDifferent(obj, json("{\"b\":{\"d\":2,\"c\":\"x\"},\"a\":1}")));
        assertTrue(helper.isDifferent(obj, json("{\"a\":1,\"b\":{\"c\":\"y\",\"d\":2}}")));
        // Same length, but second has "e" instead of "b", so opt("b") on second is null and the
        // objects differ.
        assertTrue(helper.isDifferent(obj, json("{\"a\":1,\"e\":{\"c\":\"x\",\"d\":2}}")));
        // Caught by the length check alone: 2 keys against 1.
        assertTrue(helper.isDifferent(obj, json("{\"a\":1}")));
    }
}
