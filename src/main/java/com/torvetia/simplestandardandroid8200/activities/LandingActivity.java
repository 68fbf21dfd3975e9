/*
 * Entry screen that creates the SDK in onCreate and keeps it in the public static appSdk, with
 * this activity as its notifier. The notifier callback only writes the event to the log under this
 * activity's tag. Each button starts MainActivity with a flow number and the number of videos that
 * flow plays.
 */
package com.torvetia.simplestandardandroid8200.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;
import com.torvetia.simplestandardandroid8200.R;
import com.torvetia.simplestandardandroid8200.models.NielsenInit;

/**
 * The app's start. Creates the SDK that MainActivity reports to, and opens MainActivity for one
 * of three flows: content (1), ad then content (2) or a DTVR stream (3).
 */
public class LandingActivity extends AppCompatActivity implements IAppNotifier, View.OnClickListener {

    public static final String TAG = LandingActivity.class.getSimpleName();
    /**
     * Replaced by a new instance each time onCreate runs.
     */
    public static AppSdk appSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        // This activity is passed as the IAppNotifier, so the SDK's startup event arrives in
        // onAppSdkEvent below.
        appSdk = new NielsenInit().initAppSdk(getApplicationContext(), this);
        findViewById(R.id.btnContent).setOnClickListener(this);
        findViewById(R.id.btnAdContent).setOnClickListener(this);
        findViewById(R.id.btnDtvr).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 3 is the default, covering btnDtvr and any other view wired to this listener.
        int videoType = 3;
        if (v.getId() == R.id.btnContent) {
            videoType = 1;
        } else if (v.getId() == R.id.btnAdContent) {
            videoType = 2;
        }
        // Only the ad flow plays two videos: the ad, then the content.
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("INTENT_VIDEO_TYPE", videoType)
                .putExtra("INTENT_TOTAL_VIDEOS", videoType == 2 ? 2 : 1);
        startActivity(intent);
    }

    @Override
    public void onAppSdkEvent(long timestamp, int code, String description) {
        // For example "onAppSdkEvent 2000: AppSdk started for app id …" for the startup event;
        // LandingActivityTest looks for "started" in the first such line.
        Log.d(TAG, "onAppSdkEvent " + code + ": " + description);
    }
}
