/*
 * Drives one scripted session of the app and prints what it does. start() opens the main screen,
 * goes to the agenda, sends the app to the background and brings it back. After each step,
 * runStartedServices hands every pending start intent to a service instance, and
 * printNotifications prints the notifications not yet shown. The two helpers keep their state in
 * fields, so each later call only sees what is new since the last one.
 */
package com.ralleren.stadium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralleren.sdk.AnalyticsTest;
import com.ralleren.stubs.AnalyticsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, doing only Android's part: the manifest's provider, the
 * launcher activity, the services the app asks for and the main looper. Prints the app's log and
 * each notification posted, with the analytics stand-in receiving the SDK's uploads. Run by name: mvn test -Dtest=StadiumLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class StadiumLauncher {

    /**
     * Services keyed by class name, created on their first start intent and reused afterwards, so
     * repeated starts reach one instance as on a device.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Notifications already printed, so each printNotifications call prints only new ones.
     */
    private final Set<Notification> printed = new HashSet<>();
    /**
     * Shared by every service and incremented per start, so the first start gets 1, the second 2,
     * and so on.
     */
    private int startId = 1;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        // Set up before any activity is built, so the process lifecycle observes the activities'
        // start and stop from the first screen on.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The server starts listening in its constructor, before the app runs and uploads
        // anything.
        AnalyticsServer analytics = new AnalyticsServer(
                application.getString(com.ralleren.sdk.R.string.ralleren_analytics_url_address));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices(application);
        printNotifications(application);

        // The click only records the intent; the steps below run the switch in Android's order:
        // pause the caller, create, start and resume the new screen, then stop the caller.
        main.get().findViewById(R.id.agenda_button).performClick();
        Intent agendaIntent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<AgendaActivity> agendaController =
                Robolectric.buildActivity(AgendaActivity.class, agendaIntent).setup();
        main.stop();
        AgendaActivity agenda = agendaController.get();
        // The page count and title printed below need the PDF to be loaded first.
        AgendaActivityTest.waitUntilLoaded(agenda.pdfView);
        System.out.println("[agenda] " + agenda.pdfFileName + ": " + agenda.pdfView.getPageCount()
                + " pages, \"" + agenda.pdfView.getDocumentMeta().getTitle() + "\"");

        System.out.println("[home] the app goes to the background");
        agendaController.pause().stop();
        // Advances the main looper's clock by a second, so messages posted with a delay on stop
        // run before the started services are collected.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        runStartedServices(application);
        printNotifications(application);

        System.out.println("[back] the app comes to the foreground");
        agendaController.start().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        runStartedServices(application);
        // Waits before the server stops so uploads sent on return to the foreground still reach
        // it.
        AnalyticsTest.awaitUploads();
        analytics.stop();
    }

    private void runStartedServices(Application application) throws Exception {
        // Runs pending main-looper work first, since that work may be what starts services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until no start intent is left, so services started by a service's own
        // onStartCommand are handled in the same call.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                // Only create() runs through Robolectric; onStartCommand is called by hand below
                // with flags 0 and the shared start id.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(name, service);
            }
            System.out.println("[start] " + name + " " + intent.getAction());
            service.onStartCommand(intent, 0, startId++);
            // Lets work the service posted run before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void printNotifications(Application application) {
        NotificationManager manager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // add returns false for a notification already in the set, which skips it.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (printed.add(notification))
                System.out.println("[notification] "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
