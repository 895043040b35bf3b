/*
 * Checks that an app-level event sent through RallerenSDK.onEvent before a licence is not stored.
 */
package com.ralleren.sdk;

import static com.ralleren.sdk.AnalyticsTest.awaitUploads;
import static com.ralleren.sdk.AnalyticsTest.storedEvents;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RallerenSDKEventTest {

    @Test
    public void externalEventsAreDroppedBeforeTheLicence() throws Exception {
        RallerenSDK.init("", RuntimeEnvironment.getApplication());
        awaitUploads();
        // Counted across both tables after the init's own uploads finish, so only a stored
        // TRANSACTION_COMPLETED could change the count.
        int before = storedEvents().size();

        RallerenSDK.onEvent(RallerenSDK.Event.TRANSACTION_COMPLETED);
        awaitUploads();

        assertEquals(before, storedEvents().size());
    }
}
