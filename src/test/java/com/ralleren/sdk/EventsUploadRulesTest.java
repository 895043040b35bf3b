/*
 * Checks two upload rules: events from a failed upload stay stored, and an event recorded while an
 * upload is in flight waits in the pending table for the next pass. The init runs before any stub
 * server exists, so its first upload fails.
 */
package com.ralleren.sdk;

import static com.ralleren.sdk.AnalyticsTest.awaitUploads;
import static com.ralleren.sdk.AnalyticsTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralleren.stubs.AnalyticsServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsUploadRulesTest {

    /**
     * Builds a space-terminated "TYPE:NAME" list in the same format as AnalyticsTest.events.
     */
    private static String names(EventsManager.EventHolder[] events) {
        StringBuilder names = new StringBuilder();
        for (EventsManager.EventHolder event : events)
            names.append(event.type).append(':').append(event.event).append(' ');
        return names.toString();
    }

    @Test
    public void aFailedUploadKeepsItsEventsAndEventsRecordedDuringAnUploadWaitForTheNextPass() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertFalse(RallerenSDK.init("", application));
        awaitUploads();
        String kept = names(EventsDataSource.getEvents());
        assertTrue(kept.contains("API:INIT ") && kept.contains("ERROR:INITIALIZATION_FAILURE "));

        AnalyticsServer server = new AnalyticsServer(application.getString(R.string.ralleren_analytics_url_address));
        try {
            // Holding the data source's lock keeps the uploader from clearing what it has posted.
            synchronized (EventsDataSource.class) {
                RallerenSDK.setVolume(0.5f);
                // Waits up to 20 s, 400 rounds of 50 ms, for the first upload to reach the server.
                for (int i = 0; i < 400 && server.getUploads().isEmpty(); i++)
                    Thread.sleep(50);
                assertEquals(1, server.getUploads().size());
                RallerenSDK.setVolume(0.25f);
                // While the uploader is held, the second volume change lands in the pending table,
                // not the events table.
                assertEquals("API:SET_VOLUME ", names(EventsDataSource.getPendingEvents()));
            }
            awaitUploads();

            assertEquals(2, server.getUploads().size());
            String first = events(server);
            // Only the start of the first upload is fixed: the three events kept from the failed
            // pass lead it.
            assertTrue(first.startsWith("INTERNAL:FIRST_INITIALIZATION API:INIT ERROR:INITIALIZATION_FAILURE "));
            JSONArray later = server.getUploads().get(1).getJSONArray("events");
            assertEquals(1, later.length());
            // The second pass carries just the pending volume change, and its data field holds the
            // value as text.
            assertEquals("0.25", later.getJSONObject(0).getString("data"));
            assertEquals(0, EventsDataSource.getEvents().length);
            // Both tables end empty once the two uploads succeed.
            assertEquals(0, EventsDataSource.getPendingEvents().length);
        } finally {
            server.stop();
        }
    }
}
