/*
 * Plays a sequence of videos on a SurfaceView with MediaPlayer and reports playback to the shared
 * LandingActivity.appSdk. onCreate reads the video type and count from the intent, has SDKMethods
 * pick the URL, and then waits for surfaceCreated, which builds a player and calls prepareAsync.
 * onPrepared sends play and metadata, starts a one-second playhead ticker and starts playback.
 * onCompletion counts finished videos, ends or stops the SDK session, releases the player and sets
 * up the next one until the count is reached. The isVideoStarted and isPaused flags are shared by
 * the pause, resume and surface callbacks and decide whether a player is reused or rebuilt.
 */
package com.torvetia.simplestandardandroid8200.activities;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.torvetia.app.sdk.IAppNotifier;
import com.torvetia.simplestandardandroid8200.R;
import com.torvetia.simplestandardandroid8200.models.SDKMethods;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements IAppNotifier, SurfaceHolder.Callback, View.OnClickListener,
        MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnTimedMetaDataAvailableListener, MediaPlayer.OnInfoListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    Button btnPlay;
    private ProgressDialog dialog;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;
    SDKMethods sdkMethods;

    /**
     * totalVideosPlayed counts completions and is compared with totalVideos from the intent.
     * videoType 1 selects content, 3 the DTVR stream, and any other value an ad.
     */
    private int totalVideosPlayed = 0, videoType, totalVideos;
    TextView txtMetadata;
    private SeekBar seek;
    private Handler playheadHandler;
    private Runnable playheadRunnable;
    /**
     * The two flags change together: pausing sets them to false and true, and resuming sets them
     * back to true and false.
     */
    private boolean isVideoStarted = true, isPaused = false;
    /**
     * Holds the last metadata object that was built or passed to loadMetadata.
     */
    JSONObject data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sdkMethods = new SDKMethods();
        initUI();
        // Must run after initUI, because it writes the chosen metadata into txtMetadata.
        getIntents();
        mSurfaceView = findViewById(R.id.surface_view);
        mSurfaceView.setVisibility(View.VISIBLE);
        showProgressDialog();
        mSurfaceHolder = mSurfaceView.getHolder();
        // The player is built only in surfaceCreated, once the surface exists, because setDisplay
        // needs a valid holder.
        mSurfaceHolder.addCallback(this);
    }

    /**
     *  Initialize the UI
     */
    private void initUI(){
        seek = findViewById(R.id.seek);
        btnPlay = findViewById(R.id.btnPlay);
        txtMetadata = findViewById(R.id.txtMetadata);
        btnPlay.setOnClickListener(this);

    }

    //Get the values from Intent
    private void getIntents(){
        videoType = getIntent().getIntExtra("INTENT_VIDEO_TYPE",0);
        totalVideos = getIntent().getIntExtra("INTENT_TOTAL_VIDEOS",0);
        // Types 1 and 3 each set their own URL and show their metadata. Every other value,
        // including the default 0, starts with a randomly chosen ad.
        if(videoType == 1){
            sdkMethods.setContentUrl();
            txtMetadata.setText(sdkMethods.loadContentData().toString());
        }else if(videoType == 3){
            sdkMethods.setDtvrUrl();
            txtMetadata.setText(sdkMethods.loadDtvr().toString());

        }else{
            sdkMethods.setAdUrl();
            txtMetadata.setText(sdkMethods.loadPreRollAdData().toString());
        }

    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        Log.v(TAG, "surfaceCreated Called");
        // After onPause the surface may be recreated on return. While paused, the existing player
        // is only reattached to the new holder and stays paused, rather than a new player being
        // built.
        if (isPaused) {
            if (mMediaPlayer != null) {
                mSurfaceHolder = mSurfaceView.getHolder();
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
        } else {
            setUpPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            playheadHandler.removeCallbacks(playheadRunnable);
            // Example: with type 2 and two videos, the first completion makes the count 1, so the
            // SDK is stopped and the next video is set up. The second completion makes it 2, so
            // the session ends and nothing more plays.
            totalVideosPlayed++;
            // End the session after type 1 content or the last video, otherwise only stop
            if(videoType == 1 || (totalVideosPlayed == totalVideos)){
                LandingActivity.appSdk.end();
            }else{
                LandingActivity.appSdk.stop();
            }
            // The old player is released before checkVideosToBePlayed stores a new one in the same
            // field.
            releaseMediaPlayer();
            checkVideosToBePlayed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkVideosToBePlayed() {
        if (totalVideosPlayed != totalVideos) {
            data = new JSONObject();
            // For type 2, loadContentData also switches sdkMethods.url to the content video, so
            // the ad is followed by content. For other types the URL is left as is and the same
            // source is played again.
            if (videoType == 2) {
                data = sdkMethods.loadContentData();
                txtMetadata.setText(sdkMethods.loadContentData().toString());
            }
            showProgressDialog();
            setUpPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Player error codes:"+what+", "+extra);
        // Returning false makes MediaPlayer call onCompletion, so a failed video is still counted
        // and the sequence moves on.
        return false;
    }


    /**
     * Set up all required variables for MediaPlayer
     */
    private void setUpPlayer() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setDataSource(sdkMethods.url);
            mMediaPlayer.setOnPreparedListener(this);
            // prepareAsync returns at once; playback starts only in onPrepared.
            mMediaPlayer.prepareAsync();
            // Timed-metadata and info callbacks are registered only for the DTVR stream, whose ID3
            // tags are forwarded to the SDK.
            if(videoType == 3) {
                mMediaPlayer.setOnTimedMetaDataAvailableListener(this);
                mMediaPlayer.setOnInfoListener(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged Called");
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        Log.v(TAG, "surfaceDestroyed Called");
    }

     /**
     * Called when the video is prepared to play
     **/
    @Override
    public void onPrepared(MediaPlayer mp) {

        // Dismisses the dialog that showProgressDialog opened before this player was built.
        if(dialog.isShowing()) dialog.dismiss();
        // play with the channel info is sent only before the first video. Later videos in the
        // sequence only load new metadata.
        if(totalVideosPlayed == 0) {
            LandingActivity.appSdk.play(sdkMethods.loadChannelInfo());
        }
        if(videoType == 3){
            data = sdkMethods.loadDtvr();
        }else{
            data = sdkMethods.loadContentData();
        }
        LandingActivity.appSdk.loadMetadata(data);
        // For type 2, on the first video only, the content metadata is loaded first and the
        // preroll metadata after it.
        if ( videoType == 2 && totalVideosPlayed == 0) {
            data = sdkMethods.loadPreRollAdData();
            LandingActivity.appSdk.loadMetadata(data);
        }

        // Max and progress are both in whole seconds, e.g. a 125400 ms video gives a max of 125.
        seek.setMax(convertTotime(mMediaPlayer.getDuration()));
        isVideoStarted = true;
        // The ticker is started before start(). If its first tick runs at once, the player is not
        // yet playing, so no playhead is sent.
        updateSeekbarAndPlayhead();
        mMediaPlayer.start();
    }

    @Override
    public void onAppSdkEvent(long timestamp, int code, String description) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        setPauseAction();
    }

    private void setPauseAction() {
        try {
            if (mMediaPlayer != null) {
                // The flags are set first, so the ticker stops sending positions and
                // surfaceCreated reattaches the player instead of rebuilding it.
                isVideoStarted = false;
                isPaused = true;
                mMediaPlayer.pause();
                LandingActivity.appSdk.stop();
                btnPlay.setText(getString(R.string.play));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ticker is removed first because it keeps reposting itself and reads mMediaPlayer.
        if (playheadHandler != null) {
            playheadHandler.removeCallbacks(playheadRunnable);
        }
        releaseMediaPlayer();
    }

    /**
     * Release all allocated resources for the Android media player
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Nulling the field lets the ticker, setPauseAction and surfaceCreated see that no
            // player exists.
            mMediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPlay) {
            playPauseMedia();
        }
    }

    private void playPauseMedia() {
        try {
            // isVideoStarted true means playing, so a press pauses. When paused, the same player
            // resumes, with no new prepare and no new play call to the SDK.
            if (!isVideoStarted) {
                btnPlay.setText(getString(R.string.pause));
                if (isPaused) {
                    isVideoStarted = true;
                    isPaused = false;
                    mMediaPlayer.start();
                } else {
                    // Otherwise the surface callback is registered again, so a later
                    // surfaceCreated builds a fresh player.
                    showProgressDialog();
                    mSurfaceHolder = mSurfaceView.getHolder();
                    mSurfaceHolder.addCallback(this);
                }
            } else {
               setPauseAction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSeekbarAndPlayhead() {
        try {
            // A new Handler is created on each call. onCompletion removes the old runnable before
            // the next video calls this again.
            playheadHandler = new Handler();
            // runOnUiThread runs the first tick at once when already on the UI thread. Each tick
            // then reposts itself every 1000 ms until onCompletion or onDestroy removes it.
            runOnUiThread(playheadRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mMediaPlayer != null) {
                        // Integer division drops milliseconds, e.g. 125400 gives 125.
                        int mCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000; // In seconds
                        seek.setProgress(mCurrentPosition);
                        try {
                            if (!isPaused) {
                                if (mMediaPlayer.isPlaying()) {
                                    // Playhead positions are not sent for the DTVR stream, which
                                    // reports through ID3 tags instead.
                                    if(videoType != 3) {
                                        LandingActivity.appSdk.setPlayheadPosition(mCurrentPosition);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reposts even while mMediaPlayer is null, so only removeCallbacks stops the
                    // loop.
                    playheadHandler.postDelayed(this, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert time from milliseconds to seconds
     */
    private int convertTotime(long miliSec) {
        return (int)(miliSec / 1000);
    }

    /**
     * To display the progress bar
     */
    private void showProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new non-cancelable dialog is created on each call, and the field points at the
                // newest one, which onPrepared dismisses.
                dialog = new ProgressDialog(MainActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.loading));
                dialog.show();
            }
        });
    }

    @Override
    public void onTimedMetaDataAvailable(MediaPlayer mediaPlayer, TimedMetaData timedMetaData) {
        if (timedMetaData != null && timedMetaData.getMetaData() != null) {
            // Tags are forwarded only while playing, and the bytes are read as UTF-8 text.
            if (mMediaPlayer.isPlaying()) {
                String id3Payload = new String(timedMetaData.getMetaData(), StandardCharsets.UTF_8);
                if (id3Payload.contains("www.torvetia.com")) {
                    // The first occurrence of the marker is used. For example, a marker at index
                    // 10 in a 200-character payload gives characters 10 to 199, since min(259,
                    // 200) is 200.
                    int index = id3Payload.indexOf("www.torvetia.com");
                    // Sends up to 249 characters, starting at the marker string.
                    String id3String = id3Payload.substring(index, Math.min(index + 249, id3Payload.length()));
                    Log.d(TAG, "TimedMetaData ID3 Tag:" + id3String);
                    LandingActivity.appSdk.sendID3(id3String);
                }
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only metadata updates are handled; returning false leaves every other code to default
        // handling.
        boolean isInfoHandled = false;
        if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE){
            selectId3Track(mp);
            isInfoHandled = true;
        }
        return isInfoHandled;
    }

    private void selectId3Track(MediaPlayer mp) {
        if (mp != null) {
            try {
                MediaPlayer.TrackInfo[] trackInfoList = mp.getTrackInfo();
                if (trackInfoList.length > 0) { // Select the first id3 track found
                    // Searches each track's toString for a mime value with a slash, then id3, then
                    // a comma, ignoring case. The loop breaks at the first match, so at most one
                    // track is selected.
                    Pattern id3Pattern = Pattern.compile("mime=.*\\/.*id3.*,", Pattern.CASE_INSENSITIVE);
                    for (int trackIndex = 0; trackIndex < trackInfoList.length; trackIndex++) {
                        MediaPlayer.TrackInfo trackInfo = trackInfoList[trackIndex];
                        Matcher matcher = id3Pattern.matcher(trackInfo.toString());
                        if (matcher.find()) {
                            mp.selectTrack(trackIndex);
                            Log.d(TAG, "Track #" + trackIndex + " has been selected ::: " + trackInfo);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // On failure the error is logged and no track is selected.
                Log.e(TAG, "Couldn't select ID3 track for MediaPlayer", e);
            }
        }
    }
}
