/*
 * Robolectric tests of how NielsenEventTracker turns playhead, adStop, pause and complete events
 * into AppSdkBase calls, read back from the log in order. Each test starts from a new debug
 * tracker, and events are built as JSON text. The tests vary the content's "assetid" and "title"
 * and the ad type to show when metadata is reloaded, when a new play starts and when stop or end
 * is sent.
 */
package com.torvetia.app.sdk;

import static com.torvetia.app.sdk.SdkLog.assertCalls;
import static com.torvetia.app.sdk.SdkLog.hasLine;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NielsenEventTrackerTest {

    /**
     * Content asset C1 titled "A"; other tests change only the title or only the asset id against
     * it.
     */
    private static final String CONTENT_C1 = "{\"type\":\"content\",\"assetid\":\"C1\",\"title\":\"A\"}";

    private NielsenEventTracker tracker;

    @Before
    public void setUp() throws Exception {
        // Made again before every test, with a null notifier, so no state carries over between
        // tests.
        tracker = new NielsenEventTracker(RuntimeEnvironment.getApplication(),
                new JSONObject("{\"appid\":\"P123\",\"nol_devDebug\":\"DEBUG\"}"), null);
    }

    private void track(String event) throws Exception {
        tracker.trackEvent(new JSONObject(event));
    }

    private void playhead(String type, long position, String content, String ad) throws Exception {
        // The position is sent as a string, and the "ad" metadata is added only when ad is not
        // null.
        track("{\"event\":\"playhead\",\"type\":\"" + type + "\",\"playheadPosition\":\"" + position
                + "\",\"metadata\":{\"content\":" + content + (ad == null ? "" : ",\"ad\":" + ad) + "}}");
    }

    @Test
    public void tracksContentAdPauseAndComplete() throws Exception {
        playhead("content", 1, CONTENT_C1, null);
        playhead("ad", 0, "{}", "{\"type\":\"preroll\",\"assetid\":\"AD1\"}");
        track("{\"event\":\"adStop\"}");
        playhead("content", 2, CONTENT_C1, null);
        track("{\"event\":\"pause\",\"ottData\":{\"ottStatus\":\"1\"}}");
        track("{\"event\":\"complete\"}");
        track("{\"event\":\"playhead\",\"type\":\"content\",\"playheadPosition\":\"3\"}");
        track("{\"event\":\"pause\",\"optout\":\"nielsenappsdk://1\"}");
        // The expected order: first content gives play, then an ad loads its preroll and position
        // 0; content again reloads metadata; pause sends updateOTT then stop; complete sends end;
        // the pause carrying an optout value sends userOptOut, with no stop listed after it.
        assertCalls("play {}", "loadMetadata {\"type\":\"content\"", "setPlayheadPosition 1",
                "loadMetadata {\"type\":\"preroll\"", "setPlayheadPosition 0",
                "loadMetadata {\"type\":\"content\"", "setPlayheadPosition 2",
                "updateOTT {\"ottStatus\":\"1\"}", "stop", "end", "userOptOut nielsenappsdk://1");
        assertTrue(hasLine("onAdStop Called"));
        // The playhead without metadata is refused with this line and adds no call.
        assertTrue(hasLine("Unable to process trackEvent api call."));
        assertTrue(tracker.getOptOutStatus());
    }

    @Test
    public void postrollEndsTheContentFirst() throws Exception {
        playhead("content", 1, CONTENT_C1, null);
        playhead("ad", 0, "{}", "{\"type\":\"postroll\",\"assetid\":\"AD9\"}");
        // The content session is ended before the postroll metadata loads, and no new play is sent
        // for the ad.
        assertCalls("play", "loadMetadata", "setPlayheadPosition 1", "end",
                "loadMetadata {\"type\":\"postroll\",\"assetid\":\"AD9\"}", "setPlayheadPosition 0");
    }

    @Test
    public void pendingAdStopSkipsExactlyOneStop() throws Exception {
        playhead("content", 1, CONTENT_C1, null);
        playhead("ad", 0, "{}", "{\"type\":\"preroll\",\"assetid\":\"AD1\"}");
        String contentB = "{\"type\":\"content\",\"assetid\":\"C1\",\"title\":\"B\"}";
        playhead("ad", 1, contentB, "{\"type\":\"preroll\",\"assetid\":\"AD2\"}");
        playhead("ad", 2, contentB, "{\"type\":\"midroll\",\"assetid\":\"AD3\"}");
        // No stop is listed between the AD1 preroll and the AD2 preroll; a single stop comes
        // before the midroll, after the changed content and AD2 have loaded.
        assertCalls("play", "loadMetadata", "setPlayheadPosition 1", "loadMetadata", "setPlayheadPosition 0",
                "loadMetadata {\"type\":\"content\",\"assetid\":\"C1\",\"title\":\"B\"}",
                "loadMetadata {\"type\":\"preroll\",\"assetid\":\"AD2\"}", "setPlayheadPosition 1",
                "stop", "loadMetadata {\"type\":\"midroll\"", "setPlayheadPosition 2");
    }

    @Test
    public void newAssetIdPlaysAnew() throws Exception {
        playhead("content", 1, CONTENT_C1, null);
        playhead("content", 2, "{\"type\":\"content\",\"assetid\":\"C1\",\"title\":\"B\"}", null);
        playhead("content", 3, "{\"type\":\"content\",\"assetid\":\"C2\"}", null);
        // A new title on C1 only reloads metadata; the new asset id C2 brings a fresh "play {}"
        // before its metadata, with no end listed between.
        assertCalls("play", "loadMetadata", "setPlayheadPosition 1",
                "loadMetadata {\"type\":\"content\",\"assetid\":\"C1\",\"title\":\"B\"}", "setPlayheadPosition 2",
                "play {}", "loadMetadata {\"type\":\"content\",\"assetid\":\"C2\"}", "setPlayheadPosition 3");
    }

    @Test
    public void assetIdAfterContentWithoutOneLoadsTheMergedContent() throws Exception {
        playhead("content", 1, "{\"type\":\"content\",\"title\":\"A\"}", null);
        playhead("content", 2, CONTENT_C1, null);
        // The second load carries the first content's title with the new assetid added after it.
        assertCalls("play", "loadMetadata", "setPlayheadPosition 1",
                "loadMetadata {\"type\":\"content\",\"title\":\"A\",\"assetid\":\"C1\"}", "setPlayheadPosition 2");
    }
}
