/*
 * Checks three refusals by init: no context, a badly formed key, and a key that fails
 * authentication. Each one is identified by the message it logs.
 */
package com.ralleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RallerenSDKInitTest {

    /** Whether the SDK has logged this message. */
    public static boolean logged(String message) {
        // Scans every log line under the SDK's tag and requires an exact match of the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RallerenSDK.LOG_TAG))
            if (message.equals(item.msg))
                return true;
        return false;
    }

    @Test
    public void initRefusesANullContextAndEveryKeyWithItsFailureMessage() {
        Application application = RuntimeEnvironment.getApplication();
        assertFalse(RallerenSDK.init("c29tZSBrZXk=", null));
        assertTrue(logged("Context Is Null!"));

        assertFalse(RallerenSDK.init("", application));
        assertTrue(logged("Bad Key format"));

        assertFalse(RallerenSDK.init("c29tZSBrZXk=", application));
        assertTrue(logged("Authentication Failure"));

        // None of the three leaves the SDK initialised, and the expiry stays at -1.
        assertFalse(RallerenSDK.isInitialized());
        assertEquals(-1L, RallerenSDK.getExpirationMillis());
    }
}
