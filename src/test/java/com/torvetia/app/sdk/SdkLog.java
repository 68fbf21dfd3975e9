/*
 * Turns the "AppSdk" lines kept by Robolectric's ShadowLog into the list of accepted SDK calls
 * that the tests compare against. A call is any line containing " Called: ", as written by
 * AppSdkBase.take and userOptOut. Drop warnings and lines such as "close Called" or "onAdStop
 * Called" do not match.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Reads the SDK's log as the tests see it through ShadowLog.
 */
public final class SdkLog {

    private SdkLog() {
    }

    /**
     * @return the calls that the SDK took, in order, each as "name value" (trackEvent aside)
     */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppSdk")) {
            // trackEvent lines are left out, so the tracker tests list only the calls made beneath
            // it.
            if (item.msg.contains(" Called: ") && !item.msg.startsWith("trackEvent")) {
                // "play Called: {} " becomes "play {}", and "stop Called:  " trims down to "stop".
                calls.add(item.msg.replaceFirst(" Called: ", " ").trim());
            }
        }
        return calls;
    }

    /**
     * Checks that the SDK took exactly these calls, each starting with the given text.
     */
    public static void assertCalls(String... expected) {
        List<String> calls = calls();
        // On a count mismatch, the failure message shows every logged call, one per line.
        assertEquals(String.join("\n", calls), expected.length, calls.size());
        for (int i = 0; i < expected.length; i++) {
            // Only a prefix must match, so "play" also matches "play {}".
            assertTrue(calls.get(i), calls.get(i).startsWith(expected[i]));
        }
    }

    /**
     * @return whether the SDK wrote a line that contains the text
     */
    public static boolean hasLine(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppSdk")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
