/*
 * Exercises ForegroundNotificationService as MainActivity starts it: the ongoing notification, one
 * notification for each new message symbol, and shutdown on symbol 15. The service is built from
 * the intent MainActivity issued and is driven by calling onStartCommand and its detector
 * directly.
 */
package com.ralleren.stadium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ForegroundNotificationServiceTest {

    @Test
    public void showsItsOngoingNotificationPostsEachNewMessageAndStopsOnSymbol15() {
        Application application = RuntimeEnvironment.getApplication();
        // Running MainActivity's onCreate gives the service its notification settings and issues
        // the start intent that is read next.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(application).getNextStartedService();
        ForegroundNotificationService service =
                Robolectric.buildService(ForegroundNotificationService.class, start).create().get();
        // create() does not deliver the intent, so the start command is passed by hand.
        service.onStartCommand(start, 0, 1);

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(application.getString(R.string.notification_title),
                ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(application.getString(R.string.notification_text),
                ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        NotificationManager manager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Taken as a baseline, so the checks count only the notifications that the symbols add.
        int before = shadowOf(manager).size();
        // Symbol 14 adds exactly one notification, and its text opens with the message checked
        // below.
        service.symbolDetector.onSymbolDetected(14);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(before + 1, posted.size());
        boolean messageA = false;
        for (Notification notification : posted)
            messageA |= notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                    .startsWith("The live demo tour is about to start");
        assertTrue(messageA);

        // The same symbol again adds nothing.
        service.symbolDetector.onSymbolDetected(14);
        assertEquals(before + 1, shadowOf(manager).size());

        service.symbolDetector.onSymbolDetected(15);
        // Symbol 15 issues a stop intent; delivering it makes the service stop itself and clears
        // isStarted.
        Intent stop = shadowOf(application).getNextStartedService();
        assertEquals(ForegroundNotificationService.ACTION_STOP_FOREGROUND_SERVICE, stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ForegroundNotificationService.isStarted());

        // Destroying the service cancels its stop timer, and with it the timer's thread.
        service.onDestroy();
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, which
        // is how the test sees the cancel.
        assertThrows("the timer outlives the service", IllegalStateException.class,
                () -> service.timer.schedule(new TimerTask() {
                    @Override
                    public void run() { }
                }, 1));
    }
}
