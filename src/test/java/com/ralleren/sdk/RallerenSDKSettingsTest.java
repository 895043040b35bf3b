/*
 * Checks that, after a refused init, settings calls change nothing yet are still recorded as API
 * events. The boolean setters return false, the two void setters are called the same way, and
 * every getter still returns its default.
 */
package com.ralleren.sdk;

import static com.ralleren.sdk.AnalyticsTest.awaitUploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RallerenSDKSettingsTest {

    @Test
    public void settersAreBehindTheLicenceAndGettersGiveTheDefaults() throws Exception {
        RallerenSDK.init("", RuntimeEnvironment.getApplication());

        assertFalse(RallerenSDK.setSampleRate(RallerenSDK.SampleRate.SAMPLE_RATE_48000));
        assertFalse(RallerenSDK.setDataFrequencyRange(RallerenSDK.DataFrequencyRange.VERY_HIGH));
        assertFalse(RallerenSDK.setSymbolFrequencyRange(RallerenSDK.SymbolFrequencyRange.VERY_HIGH));
        assertFalse(RallerenSDK.setDataRangeMode(RallerenSDK.DataRangeMode.SHORT));
        assertFalse(RallerenSDK.setSymbolRangeMode(RallerenSDK.SymbolRangeMode.SMALL));
        assertFalse(RallerenSDK.setChannel(RallerenSDK.Channel.CHANNEL_TWO));
        // These two return nothing, so only the getters below show that they had no effect.
        RallerenSDK.setDataListeningMode(RallerenSDK.DataListeningMode.TOLERANT);
        RallerenSDK.setECCLevel(RallerenSDK.ECCLevel.MAX);

        // The defaults are a 44100 sample rate, HIGH frequency ranges, LONG data and LARGE symbol
        // range modes, channel one, STRICT listening and MIN error correction.
        assertEquals(44100, RallerenSDK.getSampleRate().getValue());
        assertEquals(RallerenSDK.DataFrequencyRange.HIGH, RallerenSDK.getDataFrequencyRange());
        assertEquals(RallerenSDK.SymbolFrequencyRange.HIGH, RallerenSDK.getSymbolFrequencyRange());
        assertEquals(RallerenSDK.DataRangeMode.LONG, RallerenSDK.getDataRangeMode());
        assertEquals(RallerenSDK.SymbolRangeMode.LARGE, RallerenSDK.getSymbolRangeMode());
        assertEquals(RallerenSDK.Channel.CHANNEL_ONE, RallerenSDK.getChannel());
        assertEquals(RallerenSDK.DataListeningMode.STRICT, RallerenSDK.getListeningMode());
        assertEquals(RallerenSDK.ECCLevel.MIN, RallerenSDK.getECCLevel());

        // Each call is recorded under its own API event.
        awaitUploads();
        List<String> ranges = new ArrayList<>();
        for (EventsManager.EventHolder event : AnalyticsTest.storedEvents())
            if (event.event.endsWith("_FREQUENCY_RANGE"))
                ranges.add(event.event);
        // Matching on the suffix picks out the two range setters in call order, which shows that
        // the data and symbol calls are logged under separate names.
        assertEquals(Arrays.asList("SET_DATA_FREQUENCY_RANGE", "SET_SYMBOL_FREQUENCY_RANGE"), ranges);
    }
}
