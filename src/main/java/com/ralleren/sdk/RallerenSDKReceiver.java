/*
 * Captures mono 16-bit microphone audio on a background thread and passes each 4096-sample buffer
 * to native code. The native code detects symbols and decodes data strings, which are then
 * delivered to registered listeners and detectors on the main thread. Static synchronized methods
 * keep the two registration sets. They start recording when the first callback arrives while the
 * SDK is initialized, and stop it once both sets are empty. ReceiverThread first retries until it
 * has permission and a recording AudioRecord, then reads in a loop that pauses while the sender
 * plays and drops symbols that echo the last sent one. A companion thread groups repeated symbol
 * detections into runs and reports each run as one internal event.
 */
package com.ralleren.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class RallerenSDKReceiver {

    private static final String LOG_DATA_LISTENER_IS_NULL = "Data Listener Is Null.";
    private static final String LOG_SYMBOL_DETECTOR_IS_NULL = "Symbol Detector Is Null.";

    private static final String LOG_DATA_LISTENER_EXISTS = "Data Listener Exists.";
    private static final String LOG_SYMBOL_DETECTOR_EXISTS = "Symbol Detector Exists.";

    private static final String LOG_DATA_LISTENER_DOES_NOT_EXISTS = "Data Listener Does Not Exists.";
    private static final String LOG_SYMBOL_DETECTOR_DOES_NOT_EXISTS = "Symbol Detector Does Not Exists.";

    private static final String LOG_DATA_LISTENER_ADDED = "Data Listener Added.";
    private static final String LOG_SYMBOL_DETECTOR_ADDED = "Symbol Detector Added.";

    private static final String LOG_DATA_LISTENER_REMOVED = "Data Listener Removed.";
    private static final String LOG_SYMBOL_DETECTOR_REMOVED = "Symbol Detector Removed.";

    private static final String LOG_DATA_LISTENERS_CLEARED = "Data Listeners Cleared.";
    private static final String LOG_SYMBOL_DETECTORS_CLEARED = "Symbol Detector Cleared.";

    /**
     * Samples per read and per native call. The byte size given to AudioRecord is this times two
     * bytes per 16-bit sample, so 4096 * 2 = 8192.
     */
    private static final int DATA_BUFFER_SIZE = 4096;
    private static final int DATA_BUFFER_SIZE_IN_BYTES = DATA_BUFFER_SIZE * (Short.SIZE / 8);

    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Equals 16 / 8 = 2, the width in bytes of one PCM_16BIT sample.
     */
    private static final int DATA_TYPE_SIZE_IN_BYTES = Short.SIZE / 8;

    /**
     * Milliseconds between attempts in retryReceiving().
     */
    private static final long RECORDING_RETRY_INTERVAL = 250L;
    /**
     * A detected symbol equal to the last sent one counts as an echo when it arrives within this
     * many milliseconds of the send time.
     */
    private static final long ECHO_TIME_THRESHOLD = 250L;

    /**
     * Handler bound to the main looper; every listener and detector callback is posted through it,
     * so user code runs on the main thread.
     */
    private static Handler mHandler;

    /**
     * True from start() until stop(), and changed only under the class lock; it keeps a second
     * ReceiverThread from being created.
     */
    private static boolean mIsReceiving;

    /**
     * The one active receiving thread, or null when not receiving.
     */
    private static ReceiverThread mReceiveThread;

    /**
     * Registered callbacks. The receive loop checks each set for emptiness to decide whether to
     * detect or decode, and the notifier threads iterate copies taken through the getters.
     */
    private static Set<RallerenSDK.DataListener> mDataListeners;
    private static Set<RallerenSDK.SymbolDetector> mSymbolDetectors;

    static {
        mHandler = new Handler(Looper.getMainLooper());

        mReceiveThread = null;

        mDataListeners = new HashSet<>();
        mSymbolDetectors = new HashSet<>();
    }

    /**
     * The flag is set before the thread starts, so any later synchronized call already sees the
     * receiver as running.
     */
    private static synchronized void start() {
        if (mIsReceiving) {
            Log.e(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_receiver_already_running));
            return;
        }

        mIsReceiving = true;

        mReceiveThread = new ReceiverThread();
        mReceiveThread.start();
    }

    /**
     * Asks the thread to finish and drops the reference at once without joining it; the thread
     * itself stops and releases the recorder afterwards.
     */
    private static synchronized void stop() {
        if (!mIsReceiving)
            return;

        mReceiveThread.stopRunning();
        mReceiveThread = null;
        mIsReceiving = false;

        Log.i(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_receiver_stopped));
    }

    // Determines whether the detected symbol is just the sent symbol echoed back
    private static boolean isEcho(int symbol, long currentTime) {
        // Example: sent 5 at t=1000 and detected 5 at t=1200 gives 200 <= 250, so it is an echo;
        // detected at t=1300 gives 300, and the symbol is reported.
        if (symbol != RallerenSDKSender.mSentSymbol)
            return false;

        if (currentTime - RallerenSDKSender.mSentSymbolTime <= ECHO_TIME_THRESHOLD)
            return true;

        return false;
    }

    /*
      Package-Private Static Methods
     */

    static synchronized void init() {
        // Covers callbacks registered before initialization; a callback added afterwards starts
        // the receiver itself through the isInitialized() check.
        if (!mDataListeners.isEmpty() || !mSymbolDetectors.isEmpty())
            start();
    }

    /**
     * Null and duplicate listeners are rejected with an error log. A listener added after
     * initialization starts the receiver if it is not already running.
     */
    static synchronized void addDataListener(RallerenSDK.DataListener listener) {
        if (listener == null) {
            Log.e(RallerenSDK.LOG_TAG, LOG_DATA_LISTENER_IS_NULL);
            return;
        }

        if (mDataListeners == null)
            mDataListeners = new HashSet<>();

        if (mDataListeners.contains(listener)) {
            Log.e(RallerenSDK.LOG_TAG, LOG_DATA_LISTENER_EXISTS);
            return;
        }

        mDataListeners.add(listener);

        Log.i(RallerenSDK.LOG_TAG, LOG_DATA_LISTENER_ADDED);

        // Before initialization only the set changes; init() starts receiving later if the set is
        // non-empty.
        if (RallerenSDK.isInitialized() && !mIsReceiving)
            start();
    }

    /**
     * Removing the last data listener after initialization resets the native decoder state, and
     * stops receiving only if no symbol detectors remain.
     */
    static synchronized void removeDataListener(RallerenSDK.DataListener listener) {
        if (listener == null) {
            Log.e(RallerenSDK.LOG_TAG, LOG_DATA_LISTENER_IS_NULL);
            return;
        }

        if (!mDataListeners.contains(listener)) {
            Log.e(RallerenSDK.LOG_TAG, LOG_DATA_LISTENER_DOES_NOT_EXISTS);
            return;
        }

        mDataListeners.remove(listener);

        Log.i(RallerenSDK.LOG_TAG, LOG_DATA_LISTENER_REMOVED);

        // Before initialization only the set changes; native state and the thread are left alone.
        if (!RallerenSDK.isInitialized())
            return;

        if (mDataListeners.isEmpty()) {
            NativeMethods.resetDecoder();

            if (mSymbolDetectors.isEmpty() && mIsReceiving)
                stop();
        }
    }

    /**
     * An empty set returns early with no log, reset or stop. Otherwise the effect matches removing
     * the last listener.
     */
    static synchronized void clearDataListeners() {
        if (mDataListeners == null || mDataListeners.isEmpty())
            return;

        mDataListeners.clear();

        Log.i(RallerenSDK.LOG_TAG, LOG_DATA_LISTENERS_CLEARED);

        if (!RallerenSDK.isInitialized())
            return;

        NativeMethods.resetDecoder();

        if (mSymbolDetectors.isEmpty() && mIsReceiving)
            stop();

    }

    /**
     * Returns a copy, so a caller iterating it is not affected by later add or remove calls.
     */
    static synchronized Set<RallerenSDK.DataListener> getDataListeners() {
        if (mDataListeners == null)
            return new HashSet<>();

        return new HashSet<>(mDataListeners);
    }

    /**
     * Same rules as addDataListener, applied to symbol detectors.
     */
    static synchronized void addSymbolDetector(RallerenSDK.SymbolDetector detector) {
        if (detector == null) {
            Log.e(RallerenSDK.LOG_TAG, LOG_SYMBOL_DETECTOR_IS_NULL);
            return;
        }

        if (mSymbolDetectors == null)
            mSymbolDetectors = new HashSet<>();

        if (mSymbolDetectors.contains(detector)) {
            Log.e(RallerenSDK.LOG_TAG, LOG_SYMBOL_DETECTOR_EXISTS);
            return;
        }

        mSymbolDetectors.add(detector);

        Log.i(RallerenSDK.LOG_TAG, LOG_SYMBOL_DETECTOR_ADDED);

        if (RallerenSDK.isInitialized() && !mIsReceiving)
            start();
    }

    /**
     * Removing the last detector resets the native detector, not the decoder; receiving stops only
     * when the data listener set is empty too.
     */
    static synchronized void removeSymbolDetector(RallerenSDK.SymbolDetector detector) {
        if (detector == null) {
            Log.e(RallerenSDK.LOG_TAG, LOG_SYMBOL_DETECTOR_IS_NULL);
            return;
        }

        if (!mSymbolDetectors.contains(detector)) {
            Log.e(RallerenSDK.LOG_TAG, LOG_SYMBOL_DETECTOR_DOES_NOT_EXISTS);
            return;
        }

        mSymbolDetectors.remove(detector);

        Log.i(RallerenSDK.LOG_TAG, LOG_SYMBOL_DETECTOR_REMOVED);

        if (!RallerenSDK.isInitialized())
            return;

        if (mSymbolDetectors.isEmpty()) {
            NativeMethods.resetDetector();

            if (mDataListeners.isEmpty() && mIsReceiving)
                stop();
        }
    }

    /**
     * An empty set returns early; otherwise the effect matches removing the last detector.
     */
    static synchronized void clearSymbolDetectors() {
        if (mSymbolDetectors == null || mSymbolDetectors.isEmpty())
            return;

        mSymbolDetectors.clear();

        Log.i(RallerenSDK.LOG_TAG, LOG_SYMBOL_DETECTORS_CLEARED);

        if (!RallerenSDK.isInitialized())
            return;

        NativeMethods.resetDetector();

        if (mDataListeners.isEmpty() && mIsReceiving)
            stop();
    }

    /**
     * Copy for the same reason as getDataListeners().
     */
    static synchronized Set<RallerenSDK.SymbolDetector> getSymbolDetectors() {
        if (mSymbolDetectors == null)
            return new HashSet<>();

        return new HashSet<>(mSymbolDetectors);
    }

    /**
     * Synchronized, so stop() cannot clear mReceiveThread between the check and the call. It wakes
     * a receive loop paused in pauseReceiving(), or lets the next pause return at once.
     */
    static synchronized void resume() {
        // When not receiving there is no thread, so the call is ignored.
        if (!mIsReceiving)
            return;

        mReceiveThread.resumeReceiving();
    }

    /**
     * Owns its AudioRecord from creation to release and runs retryReceiving() then receive() once.
     * After stopRunning() it ends, and start() creates a new instance.
     */
    private static class ReceiverThread extends Thread {
        /**
         * mRetryLock carries the timed waits of retryReceiving(); mPauseLock carries the pause
         * handshake with resumeReceiving() and stopRunning().
         */
        private final Object mRetryLock;
        private final Object mPauseLock;

        /**
         * Buffers reused on every read: the raw samples and their float copy handed to native
         * code.
         */
        private final short[] mSamplesShort;
        private final float[] mSamplesFloat;

        private AudioRecord mAudioRecord;

        /**
         * Each flag limits a repeated failure report to once per thread.
         */
        private boolean isIllegalArgumentErrorEventSent;
        private boolean isMissingPermissionWarned;

        /**
         * Volatile because stopRunning() writes it from another thread while both loops read it
         * without a lock.
         */
        private volatile boolean mIsRunning;
        /**
         * Written only under mPauseLock; pauseReceiving() clears it after each pause.
         */
        private boolean mIsResumeRequested;

        /**
         * Started once recording works, and stopped by stopRunning() so its open groups are
         * flushed.
         */
        private SymbolEventsThread mSymbolEventsThread;

        ReceiverThread() {
            mRetryLock = new Object();
            mPauseLock = new Object();

            mSamplesShort = new short[DATA_BUFFER_SIZE];
            mSamplesFloat = new float[DATA_BUFFER_SIZE];

            mAudioRecord = null;

            mSymbolEventsThread = null;

            isIllegalArgumentErrorEventSent = false;
            isMissingPermissionWarned = false;

            mIsRunning = true;
        }

        @Override
        public void run() {
            // Any unexpected exception ends the thread and is sent as an error event instead of
            // propagating.
            try {
                retryReceiving();
            } catch (Exception exception) {
                EventsManager.onErrorEvent(
                        EventsManager.ErrorEvent.EXCEPTION,
                        Log.getStackTraceString(exception)
                );
            }
        }

        /**
         * An earlier recorder is released first. If construction throws, mAudioRecord keeps that
         * released recorder, or null. The failure event is sent only once per thread, while the
         * debug log is written on every attempt.
         */
        private void initAudioRecord() {
            if (mAudioRecord != null)
                mAudioRecord.release();
            try {
                mAudioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.DEFAULT,
                        RallerenSDK.getSampleRate().getValue(),
                        RECORDER_CHANNELS,
                        RECORDER_AUDIO_ENCODING,
                        DATA_BUFFER_SIZE_IN_BYTES
                );
            } catch (IllegalArgumentException exception) {
                Log.d(RallerenSDK.LOG_TAG, exception.getMessage());

                if (!isIllegalArgumentErrorEventSent) {
                    EventsManager.onErrorEvent(
                            EventsManager.ErrorEvent.FAILURE,
                            Log.getStackTraceString(exception)
                    );
                    isIllegalArgumentErrorEventSent = true;
                }
            }
        }

        /**
         * Delivers one decoded string to each data listener in turn on the main thread.
         */
        private static class NotifyDataListenersThread extends Thread {
            private String mData;

            NotifyDataListenersThread(String data) {
                mData = data;
            }

            @Override
            public void run() {
                try {
                    // Locking the class object means two of these threads never deliver at the
                    // same time; a later thread blocks here until the earlier one finishes.
                    synchronized (this.getClass()) {
                        notifyDataListeners(mData, getDataListeners());
                    }
                } catch (Exception exception) {
                    EventsManager.onErrorEvent(
                            EventsManager.ErrorEvent.EXCEPTION,
                            Log.getStackTraceString(exception)
                    );
                }
            }

            private void notifyDataListeners(final String data, final Set<RallerenSDK.DataListener> listeners) {
                for (final RallerenSDK.DataListener listener : listeners) {
                    // The monitor is held while posting. The runnable cannot enter its
                    // synchronized block until wait() releases it, so its notify always comes
                    // after the wait has begun and is never missed.
                    synchronized (this) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (NotifyDataListenersThread.this) {
                                    listener.onDataReceived(data);
                                    NotifyDataListenersThread.this.notify();
                                }
                            }
                        });
                        try {
                            // Blocks until the main thread has run this listener, so each listener
                            // returns before the next is posted; an interrupt is ignored and the
                            // loop moves on.
                            wait();
                        } catch (Exception ignored) { }
                    }
                }
            }
        }

        /**
         * Same posting and wait handshake as NotifyDataListenersThread, applied to symbol
         * detectors.
         */
        private static class NotifySymbolDetectorsThread extends Thread {
            private int mSymbol;

            NotifySymbolDetectorsThread(int symbol) {
                mSymbol = symbol;
            }

            @Override
            public void run() {
                try {
                    // The class lock keeps deliveries of different symbols from overlapping.
                    synchronized (this.getClass()) {
                        notifySymbolDetectors(mSymbol, getSymbolDetectors());
                    }
                } catch (Exception exception) {
                    EventsManager.onErrorEvent(
                            EventsManager.ErrorEvent.EXCEPTION,
                            Log.getStackTraceString(exception)
                    );
                }
            }

            private void notifySymbolDetectors(final int symbol, final Set<RallerenSDK.SymbolDetector> detectors) {
                for (final RallerenSDK.SymbolDetector detector : detectors) {
                    synchronized (this) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (NotifySymbolDetectorsThread.this) {
                                    detector.onSymbolDetected(symbol);
                                    NotifySymbolDetectorsThread.this.notify();
                                }
                            }
                        });
                        try {
                            wait();
                        } catch (Exception ignored) { }
                    }
                }
            }
        }

        /**
         * Delivery runs on its own thread so the audio loop does not wait for main-thread
         * callbacks. The internal event is sent right away from this thread.
         */
        private void onDataReceived(String data) {
            new NotifyDataListenersThread(data).start();

            EventsManager.onInternalEvent(
                    EventsManager.InternalEvent.RECEIVED,
                    RallerenSDK.CommunicationType.DATA.name(),
                    RallerenSDK.getSampleRate().getValue(),
                    RallerenSDK.getDataRangeMode().name(),
                    data,
                    null,
                    null,
                    null
            );
        }

        /**
         * Delivery goes to a new thread, and the symbol is also added to the grouped event list
         * that SymbolEventsThread reports.
         */
        private void onSymbolDetected(int symbol) {
            new NotifySymbolDetectorsThread(symbol).start();

            SymbolEventsThread.onSymbolEvent(
                    System.currentTimeMillis(),
                    symbol
            );
        }

        /**
         * Stops the microphone while the sender is playing and blocks until resumeReceiving() or
         * stopRunning() notifies mPauseLock. A resume or stop that came before the wait is not
         * waited for. Recording is then restarted, and the receive loop checks mIsRunning again
         * before it reads.
         */
        private void pauseReceiving() {
            synchronized (mPauseLock) {
                mAudioRecord.stop();

                try {
                    if (mIsRunning && !mIsResumeRequested)
                        mPauseLock.wait();
                } catch (InterruptedException ignored) { }

                // Cleared so that the next pause waits again.
                mIsResumeRequested = false;
                // Recording restarts even after a stop. The loop then sees mIsRunning false, and
                // receive() stops and releases the recorder.
                mAudioRecord.startRecording();
            }
        }

        private void receive() {
            // Announces that receiving has begun, with the current sample rate.
            EventsManager.onInternalEvent(
                    EventsManager.InternalEvent.RECEIVING,
                    null,
                    RallerenSDK.getSampleRate().getValue(),
                    null,
                    null,
                    null,
                    null,
                    null
            );

            while (mIsRunning) {
                // The playing check runs again after each pause, so a new playback pauses again
                // before any read.
                if (RallerenSDKSender.isPlaying()) {
                    pauseReceiving();
                    continue;
                }

                // Blocks until DATA_BUFFER_SIZE (4096) samples are read. An error code or a short
                // count skips the buffer, so old samples are not decoded again.
                if (mAudioRecord.read(mSamplesShort, 0, DATA_BUFFER_SIZE) < DATA_BUFFER_SIZE)
                    continue;

                // Convert to float
                for (int i = 0; i < mSamplesFloat.length; i++)
                    mSamplesFloat[i] = mSamplesShort[i];

                // Detection runs only while detectors exist; the current symbol range mode's
                // ordinal is the native mode index.
                if (!mSymbolDetectors.isEmpty()) {
                    int symbolRangeMode = RallerenSDK.getSymbolRangeMode().ordinal();

                    int[] symbols = NativeMethods.detectSymbol(
                            symbolRangeMode,
                            mSamplesFloat,
                            mSamplesFloat.length);

                    // Report the first detected symbol that is not an echo of the last sent one
                    for (int symbol : symbols) {
                        // NO_SYMBOL_RESULT marks "no symbol". A symbol that matches the one just
                        // sent within ECHO_TIME_THRESHOLD is dropped as this device's own output.
                        if (symbol != NativeMethods.NO_SYMBOL_RESULT
                                && !isEcho(symbol, System.currentTimeMillis())) {
                            Log.i(RallerenSDK.LOG_TAG,
                                    RallerenSDK.mContext.getString(R.string.log_received) + " \"" + symbol + "\".");

                            onSymbolDetected(symbol);
                            break;
                        }
                    }
                }

                // Decoding uses the same buffer independently of detection, so one read can yield
                // both a symbol and data.
                if (!mDataListeners.isEmpty()) {

                    String data = NativeMethods.decode(mSamplesFloat, mSamplesFloat.length,
                            RallerenSDK.getDataRangeMode().ordinal());

                    // The decoder returns NO_DATA_RESULT when the buffer holds no complete payload.
                    if (!data.equals(NativeMethods.NO_DATA_RESULT)) {
                        Log.i(RallerenSDK.LOG_TAG,
                                RallerenSDK.mContext.getString(R.string.log_received) + " \"" + data + "\".");

                        onDataReceived(data);
                    }
                }

            }

            // Reached after stopRunning(); this thread, not the caller of stop(), stops and
            // releases the recorder.
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;

            EventsManager.onInternalEvent(
                    EventsManager.InternalEvent.STOP_RECEIVING,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
        }

        /**
         * Polls every RECORDING_RETRY_INTERVAL (250 ms) until the RECORD_AUDIO permission is
         * granted and AudioRecord is both initialized and actually recording. stopRunning()
         * notifies mRetryLock, so a stop ends the wait early and the method releases the recorder and
         * returns without receiving. The missing-permission warning is logged only once per thread.
         */
        private void retryReceiving() {
            // The lock is held for the whole loop, and each wait() releases it so stopRunning()
            // can notify.
            synchronized (mRetryLock) {
                while (true) {
                    if (!mIsRunning) {
                        if (mAudioRecord != null)
                            mAudioRecord.release();
                        return;
                    }

                    if (ContextCompat.checkSelfPermission(
                            RallerenSDK.mContext,
                            Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {

                        // The recorder is recreated only when it is missing or uninitialized; an
                        // initialized one that failed to start is retried as is.
                        if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                            initAudioRecord();

                        if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            mAudioRecord.startRecording();

                            // startRecording() can return without the recorder recording, so
                            // success is judged by the recording state.
                            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                Log.i(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_receiver_started));

                                // Priority is raised only once recording works, for the read loop
                                // that follows.
                                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                                mSymbolEventsThread = new SymbolEventsThread();
                                mSymbolEventsThread.start();
                                break;
                            }
                        }

                        // Logs both states on each failed attempt, every 250 ms until success or
                        // stop.
                        if (mAudioRecord != null)
                            Log.i(RallerenSDK.LOG_TAG,
                                    "Recording Failure: AudioRecord State - " + mAudioRecord.getState() +
                                            ", Recording State - " + mAudioRecord.getRecordingState());

                    } else if (!isMissingPermissionWarned) {
                        Log.w(RallerenSDK.LOG_TAG, "Recording Failure: Missing Audio Record Permission.");
                        isMissingPermissionWarned = true;
                    }

                    try {
                        mRetryLock.wait(RECORDING_RETRY_INTERVAL);
                    } catch (InterruptedException ignored) { }
                }
            }

            // Reached only through the break, with recording active; a stop returns earlier from
            // inside the loop.
            receive();
        }

        /**
         * The flag is set before the notify, so a pauseReceiving() that has not yet begun waiting
         * returns at once instead of blocking.
         */
        void resumeReceiving() {
            synchronized (mPauseLock) {
                mIsResumeRequested = true;
                mPauseLock.notify();
            }
        }

        /**
         * The flag is cleared first, then both possible waits are woken so the thread sees it and
         * exits; the thread is not joined.
         */
        void stopRunning() {
            mIsRunning = false;

            synchronized (mRetryLock) {
                mRetryLock.notify();
            }

            synchronized (mPauseLock) {
                mPauseLock.notify();
            }

            if (mSymbolEventsThread != null)
                mSymbolEventsThread.stopRunning();
        }

        /**
         * Groups repeated detections of one symbol and reports each group as one RECEIVED event
         * once it has been quiet for 1000 ms, or when stopped.
         */
        private static class SymbolEventsThread extends Thread {
            /**
             * Static, so every instance shares it and onSymbolEvent() needs no instance; all
             * access synchronizes on the list.
             */
            private static final ArrayList<SymbolEventHolder> mSymbolEvents;
            private boolean mIsRunning;

            static {
                mSymbolEvents = new ArrayList<>();
            }

            SymbolEventsThread() {
                mIsRunning = true;
            }

            /**
             * The last group grows when the same symbol comes within 1000 ms of its last time.
             * Example: 7 at 0, 600 and 1500 gives one group with count 3 and span 1500 ms; a
             * different symbol or a gap of 1000 ms starts a new group.
             */
            static void onSymbolEvent(long time, int symbol) {
                synchronized (mSymbolEvents) {
                    if (!mSymbolEvents.isEmpty()) {
                        SymbolEventHolder last = mSymbolEvents.get(mSymbolEvents.size() - 1);
                        if (last.symbol == symbol && time - last.timeLast < 1000L) {
                            last.count++;
                            last.timeLast = time;
                            return;
                        }
                    }

                    mSymbolEvents.add(new SymbolEventHolder(symbol, time, time, 1));
                }
            }

            /**
             * Reports every remaining group regardless of age, then empties the list; run() calls
             * it with the list lock held.
             */
            private void flushSymbolEvents() {
                for (SymbolEventHolder holder: mSymbolEvents) {
                    EventsManager.onInternalEvent(
                            EventsManager.InternalEvent.RECEIVED,
                            RallerenSDK.CommunicationType.SYMBOL.name(),
                            RallerenSDK.getSampleRate().getValue(),
                            RallerenSDK.getSymbolRangeMode().name(),
                            String.valueOf(holder.symbol),
                            holder.timeLast - holder.timeFirst,
                            holder.count,
                            null
                    );
                }

                mSymbolEvents.clear();
            }

            @Override
            public void run() {
                try {
                    // The list lock is held for the whole loop; wait() releases it so
                    // onSymbolEvent() can add entries in between.
                    synchronized (mSymbolEvents) {
                        while (mIsRunning) {
                            Iterator<SymbolEventHolder> iterator = mSymbolEvents.iterator();
                            while (iterator.hasNext()) {
                                SymbolEventHolder holder = iterator.next();
                                // A group with no repeat for at least 1000 ms is complete. It is
                                // reported with its span (last minus first time) and count, then
                                // removed; with the one-second wait below, reporting can lag the
                                // last detection by up to about 2 s.
                                if ((System.currentTimeMillis() - holder.timeLast) >= 1000L) {
                                    EventsManager.onInternalEvent(
                                            EventsManager.InternalEvent.RECEIVED,
                                            RallerenSDK.CommunicationType.SYMBOL.name(),
                                            RallerenSDK.getSampleRate().getValue(),
                                            RallerenSDK.getSymbolRangeMode().name(),
                                            String.valueOf(holder.symbol),
                                            holder.timeLast - holder.timeFirst,
                                            holder.count,
                                            null
                                    );

                                    iterator.remove();
                                }
                            }

                            try {
                                // Rechecks at least once a second; stopRunning() notifies to end
                                // the wait early.
                                mSymbolEvents.wait(1000L);
                            } catch (InterruptedException ignored) { }
                        }

                        // Groups still open at stop are reported here, so none are dropped.
                        flushSymbolEvents();
                    }
                } catch (Exception exception) {
                    EventsManager.onErrorEvent(
                            EventsManager.ErrorEvent.EXCEPTION,
                            Log.getStackTraceString(exception)
                    );
                }
            }

            /**
             * Sets the flag, then notifies under the list lock so the waiting loop wakes and
             * exits.
             */
            void stopRunning() {
                mIsRunning = false;

                synchronized (mSymbolEvents) {
                    mSymbolEvents.notify();
                }
            }

            /**
             * One run of a single symbol: the first and last detection times in milliseconds and
             * how many detections it covers.
             */
            private static class SymbolEventHolder {
                final int symbol;
                final long timeFirst;

                long timeLast;
                int count;

                SymbolEventHolder(int symbol, long timeFirst, long timeLast, int count) {
                    this.symbol = symbol;
                    this.timeFirst = timeFirst;
                    this.timeLast = timeLast;
                    this.count = count;
                }
            }
        }
    }

}
