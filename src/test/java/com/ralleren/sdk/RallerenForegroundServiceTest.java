/*
 * Checks that the SDK starts its own foreground service when the whole app goes to the background
 * and asks it to stop when the app returns. Process state comes from ProcessLifecycleOwner. The
 * test installs its initializer, moves MainActivity through stop and resume, and reads each
 * service intent the app issued, in order.
 */
package com.ralleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import com.ralleren.stadium.ForegroundNotificationService;
import com.ralleren.stadium.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RallerenForegroundServiceTest {

    @Test
    public void runsWhileTheAppIsInTheBackgroundAndStopsWhenItComesBack() {
        Application application = RuntimeEnvironment.getApplication();
        // Installs the provider that initialises ProcessLifecycleOwner, which turns the activity
        // stops and resumes below into process events.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first started service is the app's own, from MainActivity.onCreate; reading it here
        // leaves the SDK's intents next in the queue.
        assertEquals(ForegroundNotificationService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());

        // These settings are given before any licence, and the notification checked below shows a
        // different text.
        RallerenSDK.setNotificationSettings(null, "Refused", "Refused before the licence", null);
        // A retried init with a context that records what it asks to run in the foreground.
        final List<String> foregroundRequests = new ArrayList<>();
        RallerenSDK.init("", new ContextWrapper(application) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                foregroundRequests.add(service.getAction());
                return super.startForegroundService(service);
            }
        });
        // ProcessLifecycleOwner reports the stop only after a short delay, so the main looper is
        // advanced by a second before the check.
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent start = shadowOf(application).getNextStartedService();
        assertEquals(RallerenForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals(RallerenForegroundService.ACTION_START_FOREGROUND_SERVICE, start.getAction());
        RallerenForegroundService service =
                Robolectric.buildService(RallerenForegroundService.class, start).create().get();
        // buildService(...).create() does not deliver the start intent, so onStartCommand is
        // called by hand.
        service.onStartCommand(start, 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ultrasonic sensor is running...",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is expected to be immutable and to open MainActivity.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        main.start().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Bringing the activity back issues a second intent to the same service, this time with
        // the stop action.
        Intent stop = shadowOf(application).getNextStartedService();
        assertEquals(RallerenForegroundService.class.getName(), stop.getComponent().getClassName());
        assertEquals(RallerenForegroundService.ACTION_STOP_FOREGROUND_SERVICE, stop.getAction());
        // Only the start asks for a foreground service, as the stop never calls startForeground.
        assertEquals(Arrays.asList(RallerenForegroundService.ACTION_START_FOREGROUND_SERVICE),
                foregroundRequests);
    }
}
