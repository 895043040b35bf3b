/*
 * Checks the JSON field names that each kind of event is uploaded with. All events go to one stub
 * server, and keysByEvent turns every uploaded event into a sorted, space-joined list of keys.
 * sorted builds the expected list the same way, so the comparisons ignore field order.
 */
package com.ralleren.sdk;

import static com.ralleren.sdk.AnalyticsTest.awaitUploads;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ralleren.stubs.AnalyticsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class EventsJsonTest {

    /**
     * These are the fields every event carries. CLICK has only these, and they are already in
     * sorted order, so it is compared with COMMON directly.
     */
    private static final String COMMON = "event eventType time ";
    private static final String COMMUNICATION = "communicationType rangeMode sampleRate ";

    /** The sorted keys of each uploaded event, by "TYPE:NAME:communication type". */
    private static Map<String, String> keysByEvent(AnalyticsServer server) throws Exception {
        Map<String, String> keys = new HashMap<>();
        for (JSONObject upload : server.getUploads()) {
            JSONArray events = upload.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                TreeSet<String> names = new TreeSet<>();
                for (Iterator<String> it = event.keys(); it.hasNext(); )
                    names.add(it.next());
                // optString gives an empty string when communicationType is absent, so API and
                // ERROR events get keys ending in a colon, such as "API:INIT:". A later upload
                // with the same key replaces the earlier entry.
                keys.put(event.getString("eventType") + ":" + event.getString("event") + ":"
                        + event.optString("communicationType"), String.join(" ", names) + " ");
            }
        }
        return keys;
    }

    private static String sorted(String keys) {
        // Trims, splits on spaces, drops duplicates and sorts, then ends with a space to match
        // keysByEvent's output; for example, "b a " gives "a b ".
        return String.join(" ", new TreeSet<>(java.util.Arrays.asList(keys.trim().split(" ")))) + " ";
    }

    @Test
    public void eachEventTypeWritesItsOwnJsonFields() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AnalyticsServer server = new AnalyticsServer(application.getString(R.string.ralleren_analytics_url_address));
        try {
            RallerenSDK.init("", application);
            // Judging by the expected keys, the last three arguments become interval, repeats and
            // volume for data, and duration, count and volume for a symbol. A null leaves its
            // field out, so the second SEND has no count and the first RECEIVED has no volume.
            EventsManager.onInternalEvent(EventsManager.InternalEvent.SEND, "DATA", 44100, "LONG",
                    "hello", 1L, 2, 75);
            EventsManager.onInternalEvent(EventsManager.InternalEvent.SEND, "SYMBOL", 44100, "LARGE",
                    "12", 3000L, null, 75);
            EventsManager.onInternalEvent(EventsManager.InternalEvent.RECEIVED, "SYMBOL", 44100, "LARGE",
                    "14", 1300L, 3, null);
            EventsManager.onInternalEvent(EventsManager.InternalEvent.RECEIVED, "DATA", 44100, "LONG",
                    "hello", null, null, null);
            EventsManager.onInternalEvent(EventsManager.InternalEvent.VERSION_UPGRADE, null, null, null,
                    "4.7.3", null, null, null);
            EventsManager.onExternalEvent(RallerenSDK.Event.CLICK);
            awaitUploads();

            Map<String, String> keys = keysByEvent(server);
            // INIT and INITIALIZATION_FAILURE come from the refused init at the start of the test.
            assertEquals(sorted(COMMON + "data"), keys.get("API:INIT:"));
            assertEquals(sorted(COMMON + "error"), keys.get("ERROR:INITIALIZATION_FAILURE:"));
            assertEquals(sorted(COMMON + COMMUNICATION + "data interval repeats volume"),
                    keys.get("INTERNAL:SEND:DATA"));
            assertEquals(sorted(COMMON + COMMUNICATION + "symbol duration volume"),
                    keys.get("INTERNAL:SEND:SYMBOL"));
            assertEquals(sorted(COMMON + COMMUNICATION + "symbol duration count"),
                    keys.get("INTERNAL:RECEIVED:SYMBOL"));
            assertEquals(sorted(COMMON + COMMUNICATION + "data"), keys.get("INTERNAL:RECEIVED:DATA"));
            assertEquals(sorted(COMMON + "version"), keys.get("INTERNAL:VERSION_UPGRADE:"));
            assertEquals(COMMON, keys.get("EXTERNAL:CLICK:"));

            // With message collection off, a symbol event is uploaded without its symbol.
            ReflectionHelpers.setStaticField(EventsManager.class, "mIsCollectingMessages", false);
            EventsManager.onInternalEvent(EventsManager.InternalEvent.RECEIVED, "SYMBOL", 44100, "LARGE",
                    "14", 1300L, 3, null);
            awaitUploads();
            // The later upload's RECEIVED:SYMBOL entry replaces the first one in the rebuilt map,
            // so this checks only the event sent with collection off.
            assertEquals(sorted(COMMON + COMMUNICATION + "duration count"),
                    keysByEvent(server).get("INTERNAL:RECEIVED:SYMBOL"));
        } finally {
            server.stop();
        }
    }
}
