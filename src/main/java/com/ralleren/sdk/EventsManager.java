/*
 * Records analytics events about SDK use in a local store and uploads them as one JSON batch on a
 * background thread. init loads preferences and the upload URL, copies collection flags from
 * native code, initializes EventsDataSource, then handles a first install or a version change. The
 * onApiEvent, onInternalEvent, onErrorEvent and onExternalEvent entry points filter by
 * initialization state and flags, then funnel into onEvent, which stores the event unless the
 * store is full and asks for a send. All state is static and shared across threads, and the sender
 * thread reference is guarded by the SendAllEventsThread.class lock.
 */
package com.ralleren.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ApplySharedPref")
class EventsManager {

    /**
     * Set during init only after setup is done. Every entry point returns early while it is false,
     * except onErrorEvent for INITIALIZATION_FAILURE, and a second init call returns at once.
     */
    private static boolean mIsInitialized = false;
    /**
     * Comes from a fresh UUID on first init, or is read back from preferences on later inits, and
     * is sent as the deviceId field of each upload. It stays null when device ID collection is
     * off, and becomes an empty string if hashing fails.
     */
    private static String mDeviceID = null;

    /**
     * Opened in private mode by init and must be set before any pref helper runs; it holds the
     * first-init marker, the stored SDK version and the device ID.
     */
    private static SharedPreferences mGlobalSharedPrefs;

    /**
     * These flags are copied from native code once, in init, so every later filter sees the values
     * fixed at initialization.
     */
    private static boolean mIsCollectingFirstInit;
    private static boolean mIsCollectingDeviceID;
    private static boolean mIsEncryptingDeviceID;
    private static boolean mIsCollectingInternalEvents;
    private static boolean mIsCollectingMessages;
    private static boolean mIsCollectingErrorEvents;
    private static boolean mIsCollectingExternalEvents;
    private static boolean mIsCollectingOnWiFiOnly;

    /**
     * Read from a string resource in init and passed to Communicator.performPostRequest for each
     * upload.
     */
    private static String urlAddress;

    /**
     * Read and replaced only under the SendAllEventsThread.class lock. init assigns an unstarted
     * thread, so before the first send isSendingEvents sees a non-null reference that is not alive
     * and returns false.
     */
    private static SendAllEventsThread sendAllEventsThread;

    /**
     * The stored type decides which extra JSON keys buildJsonArray writes; EXTERNAL events get
     * only time, type and event.
     */
    enum EventType {
        API,
        INTERNAL,
        EXTERNAL,
        ERROR
    }

    /**
     * The constant's name() is stored and sent as the event string, so renaming a constant changes
     * the uploaded value.
     */
    enum ApiEvent {
        INIT,
        IS_INITIALIZED,
        GET_EXPIRATION,
        SET_SAMPLE_RATE,
        GET_SAMPLE_RATE,
        SET_DATA_FREQUENCY_RANGE,
        GET_DATA_FREQUENCY_RANGE,
        SET_SYMBOL_FREQUENCY_RANGE,
        GET_SYMBOL_FREQUENCY_RANGE,
        SET_DATA_RANGE_MODE,
        GET_DATA_RANGE_MODE,
        SET_SYMBOL_RANGE_MODE,
        GET_SYMBOL_RANGE_MODE,
        SET_CHANNEL,
        GET_CHANNEL,
        SET_DATA_LISTENING_MODE,
        GET_DATA_LISTENING_MODE,
        SET_ECC_LEVEL,
        GET_ECC_LEVEL,
        SET_VOLUME,
        GET_VOLUME,
        IS_SENDING,
        SEND_DATA,
        SEND_DATA_IN_LOOP,
        SEND_SYMBOL,
        STOP_SENDING,
        ADD_DATA_LISTENER,
        REMOVE_DATA_LISTENER,
        CLEAR_DATA_LISTENER,
        GET_DATA_LISTENER,
        ADD_SYMBOL_DETECTOR,
        REMOVE_SYMBOL_DETECTOR,
        CLEAR_SYMBOL_DETECTOR,
        GET_SYMBOL_DETECTOR,
        SET_NOTIFICATION_SETTINGS
    }

    /**
     * buildJsonArray parses stored names back with valueOf, so renaming or removing a constant
     * makes any stored event with the old name throw at upload time.
     */
    enum InternalEvent {
        FIRST_INITIALIZATION,
        VERSION_UPGRADE,
        INITIALIZED,
        SEND,
        STOP_SENDING,
        RECEIVING,
        RECEIVED,
        STOP_RECEIVING
    }

    enum ErrorEvent {
        INITIALIZATION_FAILURE,
        FAILURE,
        UNEXPECTED,
        EXCEPTION
    }

    /**
     * Must run before setPrefDeviceId and before any event filter, since both read these fields.
     */
    private static void setCollectionFlags() {
        mIsCollectingFirstInit = NativeMethods.isCollectingFirstInit();
        mIsCollectingDeviceID = NativeMethods.isCollectingDeviceID();
        mIsEncryptingDeviceID = NativeMethods.isEncryptingDeviceID();
        mIsCollectingInternalEvents = NativeMethods.isCollectingInternalEvents();
        mIsCollectingMessages = NativeMethods.isCollectingMessages();
        mIsCollectingErrorEvents = NativeMethods.isCollectingErrorEvents();
        mIsCollectingExternalEvents = NativeMethods.isCollectingExternalEvents();
        mIsCollectingOnWiFiOnly = NativeMethods.isCollectingOnWiFiOnly();
    }

    /**
     * Preferences are written before the event is raised. The event also needs internal event
     * collection, because onInternalEvent checks that flag too.
     */
    private static void onFirstInit() {
        setPrefFirstInit();
        setPrefVersion();
        setPrefDeviceId();

        if (mIsCollectingFirstInit)
            onInternalEvent(InternalEvent.FIRST_INITIALIZATION, null, null,
                    null, null, null, null, null);
    }

    /**
     * commit writes synchronously, so the marker is stored before init goes on.
     */
    private static void setPrefFirstInit() {
        SharedPreferences.Editor editor = mGlobalSharedPrefs.edit();
        editor.putBoolean(RallerenSDK.mContext
                .getString(R.string.pref_is_first_init), false);
        editor.commit();
    }

    /**
     * The default of true makes a fresh install, or an app with cleared data, count as a first
     * init.
     */
    private static boolean isFirstInit() {
        return mGlobalSharedPrefs.getBoolean(RallerenSDK.mContext
                .getString(R.string.pref_is_first_init), true);
    }

    private static void setPrefVersion() {
        SharedPreferences.Editor editor = mGlobalSharedPrefs.edit();
        editor.putString(RallerenSDK.mContext
                .getString(R.string.pref_version), RallerenSDK.VERSION);
        editor.commit();
    }

    private static String getPrefVersion() {
        return mGlobalSharedPrefs.getString(RallerenSDK.mContext
                .getString(R.string.pref_version), "UNKNOWN");
    }

    /**
     * With the default of "UNKNOWN", a missing stored version counts as an upgrade unless VERSION
     * is that same string.
     */
    private static boolean isVersionUpgraded() {
        return !getPrefVersion().equals(RallerenSDK.VERSION);
    }

    /**
     * When collection is off, nothing is stored and mDeviceID stays null. Example of the hashed
     * case: the UUID without hyphens is 32 hex characters, SHA-256 turns them into 32 bytes, and
     * Base64 without padding or wrapping gives a 43-character ID.
     */
    private static void setPrefDeviceId() {
        if (mIsCollectingDeviceID) {
            mDeviceID = UUID.randomUUID().toString().replaceAll("-", "");
            if (mIsEncryptingDeviceID) {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    messageDigest.update(mDeviceID.getBytes());
                    mDeviceID = Base64.encodeToString(messageDigest.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
                } catch (NoSuchAlgorithmException e) {
                    // mIsInitialized is already true here, so this error can be recorded while
                    // init is still running.
                    onErrorEvent(ErrorEvent.EXCEPTION, Log.getStackTraceString(e));
                    mDeviceID = "";
                }
            }

            SharedPreferences.Editor editor = mGlobalSharedPrefs.edit();
            editor.putString(RallerenSDK.mContext
                    .getString(R.string.pref_device_id), mDeviceID);
            editor.commit();
        }
    }

    /**
     * Returns null when no ID was ever stored, for example when collection was off at first init.
     */
    private static String getPrefDeviceId() {
        return mGlobalSharedPrefs.getString(RallerenSDK.mContext
                .getString(R.string.pref_device_id), null);
    }

    /**
     * The new version is stored first so the next init does not report it again. It travels in the
     * data slot, which onInternalEvent clears only for SEND and RECEIVED, and buildJsonArray
     * writes it under the version key.
     */
    private static void onVersionUpgrade() {
        setPrefVersion();
        if (mIsCollectingFirstInit)
            onInternalEvent(InternalEvent.VERSION_UPGRADE, null, null,
                    null, RallerenSDK.VERSION, null, null, null);
    }

    /**
     * Fields are boxed so that null can mean absent. Putting a null value into an org.json
     * JSONObject removes the key, so absent fields write no key at all.
     */
    static class EventHolder {
        final Long time;
        final EventType type;
        final String event;
        final String communicationType;
        final Integer sampleRate;
        final String rangeMode;
        final String data;
        final Long duration;
        final Integer count;
        final Integer volume;

        EventHolder(Long time, EventType type, String event, String communicationType, Integer sampleRate,
                    String rangeMode, String data, Long duration, Integer count, Integer volume) {
            this.time = time;
            this.type = type;
            this.event = event;
            this.communicationType = communicationType;
            this.sampleRate = sampleRate;
            this.rangeMode = rangeMode;
            this.data = data;
            this.duration = duration;
            this.count = count;
            this.volume = volume;
        }
    }

    /**
     * The EventsManager.class lock serializes inserts from different threads. The second argument
     * is true while a sender thread is alive, and after its upload that thread reads
     * getPendingEvents and reinserts them with false.
     */
    private static void addEvent(EventHolder event) {
        synchronized (EventsManager.class) {
            EventsDataSource.insertEvent(event, isSendingEvents());
        }
    }

    /**
     * The timestamp is taken here. When the database is full the event is dropped, but a send
     * still starts, because a successful upload resets the full flag. Any exception turns into an
     * EXCEPTION error event, which comes back through this method.
     */
    private static void onEvent(EventType type, String event, String communicationType, Integer sampleRate,
                                String rangeMode, String data, Long duration, Integer count, Integer volume) {
        try {
            if (!EventsDataSource.isDatabaseFull())
                addEvent(new EventHolder(System.currentTimeMillis(), type, event, communicationType,
                        sampleRate, rangeMode, data, duration, count, volume));
            sendAllEvents();
        } catch (Exception e) {
            onErrorEvent(ErrorEvent.EXCEPTION, Log.getStackTraceString(e));
        }
    }

    /**
     * Wraps every stored event with the customer, device, platform, version and package fields.
     * toString(2) indents by two spaces. It returns null on a JSONException, and the sender then
     * skips the upload.
     */
    private static String buildJsonEvents() {
        JSONArray jsonArray = buildJsonArray(EventsDataSource.getEvents());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_customerId),
                    RallerenSDK.getCustomerId());
            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_deviceId),
                    mDeviceID);
            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_sdk),
                    RallerenSDK.mContext.getString(R.string.android));
            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_version),
                    RallerenSDK.VERSION);
            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_bundleId),
                    RallerenSDK.mContext.getPackageName());
            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_events), jsonArray);

            return jsonObject.toString(2);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A JSONException on any one event is reported and aborts the whole array with null, so a
     * single bad record blocks the batch.
     */
    private static JSONArray buildJsonArray(EventHolder[] events) {
        JSONArray jsonArray = new JSONArray();
        for (EventHolder eventHolder : events) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put(RallerenSDK.mContext.getString(R.string.json_time), eventHolder.time);
                jsonObject.put(RallerenSDK.mContext.getString(R.string.json_eventType), eventHolder.type);
                jsonObject.put(RallerenSDK.mContext.getString(R.string.json_event), eventHolder.event);

                // Which keys are written depends on the event type. For SEND, STOP_SENDING and
                // RECEIVED, the communicationType string must name a RallerenSDK.CommunicationType
                // constant, or valueOf throws.
                switch (eventHolder.type) {
                    case ERROR:
                        jsonObject.put(RallerenSDK.mContext.getString(R.string.json_error), eventHolder.data);
                        break;

                    case INTERNAL:
                        InternalEvent internalEvent = InternalEvent.valueOf(eventHolder.event);
                        switch (internalEvent) {
                            case RECEIVED:
                            case SEND:
                            case STOP_SENDING:
                                jsonObject.put(RallerenSDK.mContext.getString(R.string.json_communicationType),
                                        eventHolder.communicationType);
                                jsonObject.put(RallerenSDK.mContext.getString(R.string.json_sampleRate),
                                        eventHolder.sampleRate);
                                jsonObject.put(RallerenSDK.mContext.getString(R.string.json_rangeMode),
                                        eventHolder.rangeMode);

                                RallerenSDK.CommunicationType commType = RallerenSDK.CommunicationType
                                        .valueOf(eventHolder.communicationType);

                                switch (commType) {
                                    case DATA:
                                        jsonObject.put(RallerenSDK.mContext.getString(R.string.json_data),
                                                eventHolder.data);
                                        break;
                                    // For symbol events, data holds a decimal symbol number, or
                                    // null when messages are not collected, and then no symbol key
                                    // is written, as with data.
                                    case SYMBOL:
                                        jsonObject.put(RallerenSDK.mContext.getString(R.string.json_symbol),
                                                eventHolder.data == null ? null : Integer.valueOf(eventHolder.data));
                                        break;
                                }

                                // Example: a DATA SEND writes its duration under interval, its
                                // count under repeats, and its volume. A SYMBOL SEND writes
                                // duration and volume instead.
                                if ((internalEvent == InternalEvent.SEND
                                        || internalEvent == InternalEvent.STOP_SENDING)) {
                                    switch (commType) {
                                        case DATA:
                                            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_interval),
                                                    eventHolder.duration);
                                            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_repeats),
                                                    eventHolder.count);
                                            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_volume),
                                                    eventHolder.volume);
                                            break;
                                        case SYMBOL:
                                            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_duration),
                                                    eventHolder.duration);
                                            jsonObject.put(RallerenSDK.mContext.getString(R.string.json_volume),
                                                    eventHolder.volume);
                                            break;
                                    }
                                } else if (internalEvent == InternalEvent.RECEIVED
                                        && commType == RallerenSDK.CommunicationType.SYMBOL) {
                                    jsonObject.put(RallerenSDK.mContext.getString(R.string.json_duration),
                                            eventHolder.duration);
                                    jsonObject.put(RallerenSDK.mContext.getString(R.string.json_count),
                                            eventHolder.count);
                                }
                                break;
                            // data carries the new SDK version passed by onVersionUpgrade. Other
                            // internal events, such as INITIALIZED or RECEIVING, write only the
                            // base keys.
                            case VERSION_UPGRADE:
                                jsonObject.put(RallerenSDK.mContext.getString(R.string.json_version),
                                        eventHolder.data);
                                break;
                        }
                        break;

                    // The caller's data string is sent as it is, under the data key.
                    case API:
                        jsonObject.put(RallerenSDK.mContext.getString(R.string.json_data),
                                eventHolder.data);
                        break;
                }
            } catch (JSONException e) {
                onErrorEvent(ErrorEvent.EXCEPTION, Log.getStackTraceString(e));
                return null;
            }

            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Only initialization gates API events; no collection flag applies to them.
     */
    static void onApiEvent(ApiEvent event, String data) {
        if (!mIsInitialized)
            return;

        onEvent(EventType.API, event.name(), null, null,
                null, data, null, null, null);
    }

    /**
     * The parameters map one to one onto EventHolder fields, and null means the key is left out of
     * the upload.
     */
    static void onInternalEvent(InternalEvent event,
                                String communicationType, Integer sampleRate,
                                String rangeMode, String data, Long duration, Integer count, Integer volume) {
        if (!mIsInitialized)
            return;

        if (!mIsCollectingInternalEvents)
            return;

        // Message contents are only reported when message collection is enabled
        if ((event == InternalEvent.SEND
                || event == InternalEvent.RECEIVED)
                && !mIsCollectingMessages)
            data = null;

        onEvent(EventType.INTERNAL, event.name(), communicationType, sampleRate,
                rangeMode, data, duration, count, volume);
    }

    /**
     * INITIALIZATION_FAILURE passes the first guard even before init, but it still needs the error
     * flag to be true.
     */
    static void onErrorEvent(ErrorEvent event, String error) {
        if (!mIsInitialized && event != ErrorEvent.INITIALIZATION_FAILURE)
            return;

        if (!mIsCollectingErrorEvents)
            return;

        onEvent(EventType.ERROR, event.name(), null,
                null, null, error, null, null, null);
    }

    /**
     * Only the event's name is recorded.
     */
    static void onExternalEvent(RallerenSDK.Event event) {
        if (!mIsInitialized)
            return;

        if (!mIsCollectingExternalEvents)
            return;

        onEvent(EventType.EXTERNAL, event.name(), null,
                null, null, null, null, null, null);
    }

    /**
     * Takes the same lock that sendAllEvents already holds, which is allowed because Java monitors
     * are reentrant. addEvent calls it while it holds EventsManager.class.
     */
    private static boolean isSendingEvents() {
        synchronized (SendAllEventsThread.class) {
            return sendAllEventsThread != null && sendAllEventsThread.isAlive();
        }
    }

    /**
     * Uploads the stored batch, then moves events queued during the upload into the main store,
     * and hands off to a new thread if there were any.
     */
    private static class SendAllEventsThread extends Thread {
        public void run() {
            try {
                // When there is no suitable connection, no upload happens, but pending events are
                // still moved below.
                if (Communicator.isConnected(mIsCollectingOnWiFiOnly)) {
                    String sjson = buildJsonEvents();
                    // Short-circuiting means the store is cleared only after a successful post,
                    // and the full flag is reset only when clearing succeeds. A failed post leaves
                    // the events for a later send.
                    if (sjson != null && Communicator.performPostRequest(urlAddress, sjson)
                            && EventsDataSource.clearEvents())
                        EventsDataSource.setPrefDatabaseFull(false);
                }

                boolean isContinue = false;

                synchronized (EventsDataSource.class) {
                    EventHolder[] events = EventsDataSource.getPendingEvents();

                    if (events.length > 0) {
                        // They are reinserted with false so they go into the main store and are
                        // not queued as pending again.
                        EventsDataSource.insertEvents(events, false);
                        if (EventsDataSource.clearPendingEvents())
                            EventsDataSource.setPrefDatabaseFull(false);

                        isContinue = true;
                    }
                }

                // The follow-up thread is assigned before this one ends, so isSendingEvents keeps
                // returning true through the handoff, and the new thread uploads the events just
                // moved.
                synchronized (SendAllEventsThread.class) {
                    if (isContinue) {
                        sendAllEventsThread = new SendAllEventsThread();
                        sendAllEventsThread.start();
                    }
                }
            } catch (Exception e) {
                // An exception here becomes an error event. Since this thread is still alive, that
                // event is inserted with the sending flag set.
                onErrorEvent(ErrorEvent.EXCEPTION, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * The check and the thread creation are done under the lock that isSendingEvents takes, so two
     * callers cannot both see no running thread and each start one.
     */
    private static void sendAllEvents() {
        synchronized (SendAllEventsThread.class) {
            if (isSendingEvents())
                return;

            sendAllEventsThread = new SendAllEventsThread();
            sendAllEventsThread.start();
        }
    }

    /**
     * RallerenSDK.mContext must already be set, since every resource and preference lookup here
     * goes through it.
     */
    static void init() {
        if (mIsInitialized)
            return;

        mGlobalSharedPrefs = RallerenSDK.mContext.getSharedPreferences(
                RallerenSDK.mContext.getString(R.string.prefs), Context.MODE_PRIVATE);
        urlAddress = RallerenSDK.mContext.getString(R.string.ralleren_analytics_url_address);
        // Left unstarted on purpose, so that the first sendAllEvents call sees it as not alive.
        sendAllEventsThread = new SendAllEventsThread();

        setCollectionFlags();

        EventsDataSource.init();

        // Set before the first-init and upgrade handling, because their events would otherwise be
        // dropped by the initialization guards.
        mIsInitialized = true;

        if (isFirstInit())
            onFirstInit();
        else {
            // On later inits the stored ID is reused, so the device keeps one ID across launches.
            mDeviceID = getPrefDeviceId();
            if (isVersionUpgraded())
                onVersionUpgrade();
        }
    }
}
