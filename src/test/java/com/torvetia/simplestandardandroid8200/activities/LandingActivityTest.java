/*
 * Checks that starting LandingActivity makes a valid SDK and that each of its three buttons starts
 * MainActivity with the expected flow number and video count.
 */
package com.torvetia.simplestandardandroid8200.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvetia.simplestandardandroid8200.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Test
    public void startsTheSdkAndOpensEachFlow() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertTrue(LandingActivity.appSdk.isValid());
        // The first line under the activity's tag is the startup event, which the SDK sends only
        // for a valid instance.
        assertTrue(ShadowLog.getLogsForTag(LandingActivity.TAG).get(0).msg.contains("started"));

        // Each row is a button, its expected video type and its expected total videos; only the ad
        // flow plays 2.
        int[][] choices = {{R.id.btnContent, 1, 1}, {R.id.btnAdContent, 2, 2}, {R.id.btnDtvr, 3, 1}};
        for (int[] choice : choices) {
            activity.findViewById(choice[0]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each loop pass reads the
            // intent from its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(choice[1], intent.getIntExtra("INTENT_VIDEO_TYPE", 0));
            assertEquals(choice[2], intent.getIntExtra("INTENT_TOTAL_VIDEOS", 0));
        }
    }
}
