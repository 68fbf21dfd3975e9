/*
 * Drives the video screen end to end under Robolectric: each test taps a LandingActivity button,
 * launches the intent that tap started, fires the surface callbacks by hand, then advances the
 * main looper clock so the shadow player runs. The create listener collects every MediaPlayer
 * built, so tests can count them and reach the first one. The recorded SDK calls are checked in
 * order with assertCalls. open must run before play, text or any direct activity callback, because
 * it is what sets controller and activity.
 */
package com.torvetia.simplestandardandroid8200.activities;

import static com.torvetia.app.sdk.SdkLog.assertCalls;
import static com.torvetia.app.sdk.SdkLog.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.simplestandardandroid8200.R;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Runs the video screen as its host does: opened from LandingActivity, with Robolectric's shadow
 * player standing in for the device's (every address plays 2.5 s).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds only the start of the content metadata call, with no closing brace, and is reused by
     * several expectations.
     */
    private static final String CONTENT = "loadMetadata {\"type\":\"content\",\"assetid\":\"C77664\"";
    /**
     * Filled by the create listener in order of creation, so index 0 is always the first player
     * the screen made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Every data source reports a 2500 ms duration and a zero preparation delay, so preparing
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Taps a choice on the landing screen, opens the screen it starts and lets the surface come.
     */
    private void open(int choice) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(choice).performClick();
        // setup takes the new activity through create, start and resume with the landing screen's
        // intent.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(landing).getNextStartedActivity()).setup();
        activity = controller.get();
        SurfaceView surfaceView = activity.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surfaceView)).getFakeSurfaceHolder();
        // The fake holder does not announce its surface on its own, so surfaceCreated is sent to
        // every registered callback, as a real surface would be once ready.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs whatever the surface callbacks posted without moving the clock.
        play(0);
    }

    private void play(long millis) {
        // The main looper is paused in these tests, so only tasks due within this window run,
        // including the shadow player's progress and its completion at 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void contentFlow() {
        open(R.id.btnContent);
        assertTrue(text(R.id.txtMetadata).contains("C77664"));
        // Three seconds passes the 2500 ms end, so both playhead ticks and the end call are
        // recorded.
        play(3000);
        assertCalls("play {\"channelName\":\"ChannelTitle\",\"mediaURL\":\"https:\\/\\/media.example\\/sdk3\\/assets\\/CanYouNameaCountry.mp4\"}",
                CONTENT, "setPlayheadPosition 1", "setPlayheadPosition 2", "end");
    }

    @Test
    public void adThenContentFlow() {
        open(R.id.btnAdContent);
        assertTrue(text(R.id.txtMetadata).contains("preroll"));
        // At 2600 ms the 2500 ms preroll has finished and its replacement player is already
        // showing content metadata.
        play(2600);
        assertTrue(text(R.id.txtMetadata).contains("C77664"));
        play(3000);
        assertCalls("play {\"channelName\":\"ChannelTitle\",\"mediaURL\":\"https:\\/\\/media.example\\/sdk3\\/assets\\/",
                CONTENT, "loadMetadata {\"type\":\"preroll\"", "setPlayheadPosition 1", "setPlayheadPosition 2",
                "stop", CONTENT, "setPlayheadPosition 1", "setPlayheadPosition 2", "end");
        // The first play call must carry the ad address, not the content one, so the ad really
        // plays first.
        assertFalse(calls().get(0).contains("CanYouNameaCountry"));
        // One player for the preroll and one for the content.
        assertEquals(2, players.size());
    }

    @Test
    public void dtvrFlowSendsId3() throws Exception {
        open(R.id.btnDtvr);
        play(2000);
        assertCalls("play {\"channelName\":\"ChannelTitle\",\"mediaURL\":\"https:\\/\\/media.example\\/assets\\/dtvr",
                "loadMetadata {\"type\":\"content\",\"adModel\":\"1\"}");

        MediaFormat id3Format = new MediaFormat();
        id3Format.setString(MediaFormat.KEY_MIME, "application/x-id3v4");
        id3Format.setString(MediaFormat.KEY_LANGUAGE, "und");
        // TrackInfo has no public constructor, so the (type, format) one is reached by reflection.
        Constructor<MediaPlayer.TrackInfo> trackInfo =
                MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
        trackInfo.setAccessible(true);
        MediaPlayer.TrackInfo[] tracks = {
                trackInfo.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaFormat.createVideoFormat("video/avc", 640, 360)),
                trackInfo.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_METADATA, id3Format)};
        MediaPlayer device = new MediaPlayer() {
            @Override
            public TrackInfo[] getTrackInfo() {
                return tracks;
            }
        };
        assertTrue(activity.onInfo(device, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0));
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .anyMatch(item -> item.msg.startsWith("Track #1 has been selected")));

        // The 317-character payload is expected to arrive cut to its first 249 characters; it is
        // call 2, after play and loadMetadata.
        String id3 = "www.torvetia.com/" + "0123456789".repeat(30);
        activity.onTimedMetaDataAvailable(players.get(0), new TimedMetaData(0, ("ID3PRIV" + id3).getBytes(StandardCharsets.UTF_8)));
        assertEquals("sendID3 " + id3.substring(0, 249), calls().get(2));
        activity.onTimedMetaDataAvailable(players.get(0), new TimedMetaData(0, "ID3PRIVwww.torvetia.com/P0".getBytes(StandardCharsets.UTF_8)));
        assertEquals("sendID3 www.torvetia.com/P0", calls().get(3));
    }

    @Test
    public void buttonPausesAndResumesAndLeavingPauses() {
        open(R.id.btnContent);
        // One second in, only the first playhead tick has fired.
        play(1000);
        Button button = activity.findViewById(R.id.btnPlay);
        assertEquals("Pause", button.getText().toString());
        button.performClick();
        assertEquals("Play", button.getText().toString());
        assertFalse(players.get(0).isPlaying());
        button.performClick();
        assertEquals("Pause", button.getText().toString());
        assertTrue(players.get(0).isPlaying());
        controller.pause();
        assertEquals("Play", button.getText().toString());
        // One stop comes from the button's pause and one from leaving the screen.
        assertCalls("play", CONTENT, "setPlayheadPosition 1", "stop", "stop");
        assertEquals(1, players.size());
        controller.stop().destroy();
        play(0);
        // getNextScheduledTaskTime is Duration.ZERO when nothing is left queued, so no ticking
        // survives the destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
