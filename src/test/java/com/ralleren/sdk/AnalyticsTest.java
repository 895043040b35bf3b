/*
 * Holds the polling and reading helpers that the other SDK tests import, plus one test that a
 * refused init is uploaded. awaitUploads and isUploading watch the uploader thread by reflection.
 * storedEvents reads both event tables, and events flattens what the stub AnalyticsServer received
 * into one searchable string. The stub is created before init so that the init's upload reaches
 * it.
 */
package com.ralleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralleren.stubs.AnalyticsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** Waits, up to 20 s, until no uploader thread is alive. */
    public static void awaitUploads() throws Exception {
        // Polls every 50 ms for at most 400 rounds, 20 s in all, then fails the test rather than
        // returning while an upload is still running.
        for (int i = 0; i < 400 && isUploading(); i++)
            Thread.sleep(50);
        assertFalse(isUploading());
    }

    /** Reads the uploader under the lock that EventsManager starts it with. */
    private static boolean isUploading() throws ClassNotFoundException {
        // The nested class is found by its binary name, EventsManager$SendAllEventsThread, because
        // its Class object is the monitor that guards the static field.
        synchronized (Class.forName(EventsManager.class.getName() + "$SendAllEventsThread")) {
            Thread uploader = ReflectionHelpers.getStaticField(EventsManager.class, "sendAllEventsThread");
            return uploader != null && uploader.isAlive();
        }
    }

    /** The events the SDK keeps, in its events table and then its pending table. */
    static List<EventsManager.EventHolder> storedEvents() {
        List<EventsManager.EventHolder> events = new ArrayList<>(Arrays.asList(EventsDataSource.getEvents()));
        events.addAll(Arrays.asList(EventsDataSource.getPendingEvents()));
        return events;
    }

    /** Every event of every upload, as "TYPE:NAME". */
    static String events(AnalyticsServer server) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JSONObject upload : server.getUploads()) {
            JSONArray events = upload.getJSONArray("events");
            // Each name gets a trailing space, so a check for "API:INIT " matches that whole name
            // and not a longer one that starts with it.
            for (int i = 0; i < events.length(); i++)
                names.append(events.getJSONObject(i).getString("eventType")).append(':')
                        .append(events.getJSONObject(i).getString("event")).append(' ');
        }
        return names.toString();
    }

    @Test
    public void aRefusedInitIsReportedToTheAnalyticsServerAndThenCleared() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AnalyticsServer server = new AnalyticsServer(application.getString(R.string.ralleren_analytics_url_address));
        try {
            assertFalse(RallerenSDK.init("", application));
            awaitUploads();

            assertTrue(events(server).contains("API:INIT "));
            assertTrue(events(server).contains("ERROR:INITIALIZATION_FAILURE "));
            JSONObject upload = server.getUploads().get(0);
            // With the key refused, the upload carries customer id 0; the device id length and the
            // SDK fields are compared with fixed or build values.
            assertEquals(0, upload.getInt("customerId"));
            assertEquals(43, upload.getString("deviceId").length());
            assertEquals("android", upload.getString("sdk"));
            assertEquals(RallerenSDK.VERSION, upload.getString("version"));
            assertEquals(application.getPackageName(), upload.getString("bundleId"));
            // Once the upload succeeds, the events table is empty.
            assertEquals(0, EventsDataSource.getEvents().length);
        } finally {
            server.stop();
        }
    }
}
