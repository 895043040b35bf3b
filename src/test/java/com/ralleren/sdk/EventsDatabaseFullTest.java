/*
 * Checks that the SDK's event store stops taking events once it is full and frees up after a
 * successful upload. With no stub server running, uploads fail, so the large error events pile up
 * until isDatabaseFull reports true.
 */
package com.ralleren.sdk;

import static com.ralleren.sdk.AnalyticsTest.awaitUploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralleren.stubs.AnalyticsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EventsDatabaseFullTest {

    @Test
    public void aFullDatabaseDropsNewEventsUntilAnUploadEmptiesIt() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        RallerenSDK.init("", application);
        // Each error message is 60 × 1024 = 61,440 characters, and six of them fill the store.
        char[] error = new char[60 * 1024];
        Arrays.fill(error, 'e');
        awaitUploads();
        // Each failed upload ends before the next event, so every event goes to the events table.
        for (int i = 0; i < 6; i++) {
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.FAILURE, new String(error));
            awaitUploads();
        }
        assertTrue(EventsDataSource.isDatabaseFull());

        int kept = EventsDataSource.getEvents().length;
        EventsManager.onExternalEvent(RallerenSDK.Event.CLICK);
        awaitUploads();
        // The CLICK recorded while the store is full is dropped, so the count stays at kept.
        assertEquals(kept, EventsDataSource.getEvents().length);

        AnalyticsServer server = new AnalyticsServer(application.getString(R.string.ralleren_analytics_url_address));
        try {
            EventsManager.onExternalEvent(RallerenSDK.Event.VIEW);
            awaitUploads();
            assertEquals(1, server.getUploads().size());
            // The single upload holds exactly the kept events, so the VIEW recorded while the
            // store was full is not among them; afterwards the table is emptied.
            assertEquals(kept, server.getUploads().get(0).getJSONArray("events").length());
            assertFalse(EventsDataSource.isDatabaseFull());
            assertEquals(0, EventsDataSource.getEvents().length);
        } finally {
            server.stop();
        }
    }
}
