package com.ralleren.sdk;

import static com.ralleren.sdk.AnalyticsTest.awaitUploads;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RallerenSDKEventTest {

    private static int storedEvents() {
        return EventsDataSource.getEvents().length + EventsDataSource.getPendingEvents().length;
    }

    @Test
    public void externalEventsAreDroppedBeforeTheLicence() throws Exception {
        RallerenSDK.init("", RuntimeEnvironment.getApplication());
        awaitUploads();
        int before = storedEvents();

        RallerenSDK.onEvent(RallerenSDK.Event.TRANSACTION_COMPLETED);
        awaitUploads();

        assertEquals(before, storedEvents());
    }
}
