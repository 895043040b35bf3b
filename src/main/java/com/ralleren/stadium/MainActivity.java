/*
 * Sets up the launch screen in one pass of onCreate. It stores the application context in a static
 * field, gives the SDK the key from resources, and asks for the microphone if it is not granted
 * yet. It then gives ForegroundNotificationService its notification settings, starts it, and wires
 * a button to open AgendaActivity. The permission request does not block, so the service is
 * started whether or not the user has answered.
 */
package com.ralleren.stadium;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralleren.sdk.RallerenSDK;

/**
 * The launcher: initialises the SDK, asks for the microphone, starts the listening service and
 * opens the agenda.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_RECORD_AUDIO = 1;

    /**
     * The application context, read by ForegroundNotificationService.
     */
    static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Assigned before any SDK or service call below, so code that reads the static field
        // during those calls finds it set.
        mContext = getApplicationContext();

        RallerenSDK.init(getString(R.string.ralleren_sdk_key), mContext);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        // Passed before start(); the service test in this codebase expects the started
        // notification to show exactly these title and text strings.
        ForegroundNotificationService.setNotificationSettings(R.drawable.ic_stadium,
                getString(R.string.notification_title), getString(R.string.notification_text),
                contentIntent);
        ForegroundNotificationService.start();

        findViewById(R.id.agenda_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AgendaActivity.class));
            }
        });
    }
}
