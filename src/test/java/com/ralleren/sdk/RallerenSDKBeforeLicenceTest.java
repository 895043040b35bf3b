/*
 * Checks what the public SDK calls do without a licence. Sends fail at once through their
 * callbacks, and the listener and detector sets still accept registrations. The volume is checked
 * against its allowed range.
 */
package com.ralleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RallerenSDKBeforeLicenceTest {

    @Test
    public void sendingCallsOnFailureWithItsDataOrSymbol() {
        // Collects each failed payload in call order, strings and symbols alike.
        final List<Object> failures = new ArrayList<>();
        RallerenSDK.SendDataCallback dataCallback = new RallerenSDK.SendDataCallback() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onFailure(String data) {
                failures.add(data);
            }
        };
        RallerenSDK.send("hello", dataCallback);
        RallerenSDK.sendInLoop("again", dataCallback, 1f, 2);
        RallerenSDK.send(7, new RallerenSDK.SendSymbolCallback() {
            @Override
            public void onSuccess(int symbol) {
            }

            @Override
            public void onFailure(int symbol) {
                failures.add(symbol);
            }
        }, 1000);
        // A null callback must not throw, and it adds nothing to failures.
        RallerenSDK.send("no callback", null);
        RallerenSDK.stopSending();

        // Checked straight after the calls, so each onFailure has already run with the payload it
        // was given.
        assertEquals(Arrays.<Object>asList("hello", "again", 7), failures);
        assertFalse(RallerenSDK.isSending());
    }

    @Test
    public void listenersAndDetectorsRegisterBeforeTheLicenceRefusingNullsAndDuplicates() {
        RallerenSDK.DataListener first = new RallerenSDK.DataListener() {
            @Override
            public void onDataReceived(String data) {
            }
        };
        RallerenSDK.DataListener second = new RallerenSDK.DataListener() {
            @Override
            public void onDataReceived(String data) {
            }
        };
        RallerenSDK.addDataListener(first);
        RallerenSDK.addDataListener(first);
        RallerenSDK.addDataListener(null);
        Set<RallerenSDK.DataListener> listeners = RallerenSDK.getDataListeners();
        // The second add of first and the add of null still leave a single listener.
        assertEquals(Collections.singleton(first), listeners);
        // getDataListeners returns a copy, so clearing it leaves the SDK's own set at one entry.
        listeners.clear();
        assertEquals(1, RallerenSDK.getDataListeners().size());
        RallerenSDK.removeDataListener(first);
        assertTrue(RallerenSDK.getDataListeners().isEmpty());
        RallerenSDK.addDataListener(first);
        RallerenSDK.addDataListener(second);
        RallerenSDK.clearDataListeners();
        assertTrue(RallerenSDK.getDataListeners().isEmpty());

        RallerenSDK.SymbolDetector detector = new RallerenSDK.SymbolDetector() {
            @Override
            public void onSymbolDetected(int symbol) {
            }
        };
        RallerenSDK.addSymbolDetector(detector);
        RallerenSDK.addSymbolDetector(detector);
        RallerenSDK.addSymbolDetector(null);
        // Detectors are held by RallerenSDKReceiver; before the licence,
        // RallerenSDK.getSymbolDetectors gives null even while the receiver's set holds one.
        assertEquals(Collections.singleton(detector), RallerenSDKReceiver.getSymbolDetectors());
        assertNull(RallerenSDK.getSymbolDetectors());
        RallerenSDK.removeSymbolDetector(detector);
        assertTrue(RallerenSDKReceiver.getSymbolDetectors().isEmpty());
        RallerenSDK.addSymbolDetector(detector);
        RallerenSDK.clearSymbolDetectors();
        assertTrue(RallerenSDKReceiver.getSymbolDetectors().isEmpty());
    }

    @Test
    public void setVolumeTakesMinusOneOrZeroToOne() {
        // IMMUTABLE_VOLUME is accepted and read back as -1; 0 and 0.3 are accepted next.
        assertTrue(RallerenSDK.setVolume(RallerenSDK.IMMUTABLE_VOLUME));
        assertEquals(-1f, RallerenSDK.getVolume(), 0f);
        assertTrue(RallerenSDK.setVolume(0f));
        assertTrue(RallerenSDK.setVolume(0.3f));
        // Values above 1 or below 0 return false and leave the last accepted value, 0.3, in place.
        assertFalse(RallerenSDK.setVolume(1.5f));
        assertFalse(RallerenSDK.setVolume(-0.5f));
        assertEquals(0.3f, RallerenSDK.getVolume(), 0f);
    }
}
