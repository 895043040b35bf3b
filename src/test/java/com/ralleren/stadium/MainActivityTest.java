/*
 * Runs MainActivity through setup and checks its launch steps. The SDK refuses the key from
 * resources, the microphone permission is requested, and the listening service is started with the
 * start action.
 */
package com.ralleren.stadium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.ralleren.sdk.RallerenSDK;
import com.ralleren.sdk.RallerenSDKInitTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRefusesTheMissingKeyAsksForTheMicrophoneAndStartsTheListeningService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(RallerenSDK.isInitialized());
        // The key from resources is refused for its format.
        assertTrue(RallerenSDKInitTest.logged("Bad Key format"));
        // Robolectric does not grant RECORD_AUDIO by default, so onCreate takes the request
        // branch.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals(ForegroundNotificationService.ACTION_START_FOREGROUND_SERVICE, service.getAction());
    }
}
