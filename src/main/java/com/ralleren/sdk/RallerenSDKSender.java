package com.ralleren.sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The class manages the sending of data and symbols through the device speaker.
 */
class RallerenSDKSender {

    private static final int RESUME_RECORDING_THRESHOLD = 100;
    private static final int MAX_DATA_SIZE = 64;
    private static final int MAX_DURATION_IN_MILLIS = 20 * 1000; // 20sec
    private static final int MIN_DURATION_IN_MILLIS = 10 * 1000; // 10sec
    /**
     * The alarm stream is used for both playback and volume changes, so only that stream's volume
     * is altered.
     */
    private static final int STREAM_TYPE = AudioManager.STREAM_ALARM;
    private static final int VOLUME_NOT_CHANGED = -1;

    private static final Object mVolumeLock = new Object();
    private static final Object mStopLock = new Object();
    private static boolean mIsSending = false;
    private static boolean mIsSent = false;
    private static AudioManager mAudioManager = null;
    /**
     * Callbacks are posted to this handler, so user callbacks always run on the main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    static int mSentSymbol;
    static long mSentSymbolTime;
    private static SenderThread mSenderThread = null;
    private static float mVolume = RallerenSDK.DEFAULT_VOLUME;
    private static int mOriginalVolume = VOLUME_NOT_CHANGED;

    /**
     * Sets the sending volume, for sending data/symbol only.
     * Saves the original volume
     */
    private static void setSendVolume() {
        synchronized (mVolumeLock) {
            // IMMUTABLE_VOLUME (-1) leaves the stream volume as the user set it, and no original
            // volume is saved.
            if (mVolume == RallerenSDK.IMMUTABLE_VOLUME){
                return;
            }
            // The original volume is saved only on the first change. Later calls from setVolume()
            // during a send then keep the value that was in place before sending.
            if (mOriginalVolume == VOLUME_NOT_CHANGED) {
                mOriginalVolume = mAudioManager.getStreamVolume(STREAM_TYPE);
            }
            Log.i(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_volume_changing_to)
                    + " " + mVolume);
            int maxVolume = mAudioManager.getStreamMaxVolume(STREAM_TYPE);
            // Rounding up keeps a small non-zero fraction audible. For example, a max of 7 at 0.75
            // gives ceil(5.25) = 6.
            mAudioManager.setStreamVolume(STREAM_TYPE, (int) Math.ceil(maxVolume * mVolume), 0);
        }
    }

    /**
     * Sets volume to the original volume
     */
    private static void setOriginalVolume() {
        synchronized (mVolumeLock) {
            if (mOriginalVolume == VOLUME_NOT_CHANGED) {
                return;
            }
            Log.i(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_volume_changing_original));
            mAudioManager.setStreamVolume(STREAM_TYPE, mOriginalVolume, 0);
            // Clearing the saved value makes the next send capture the volume again.
            mOriginalVolume = VOLUME_NOT_CHANGED;
        }
    }

    /**
     * Thread that handles the sending.
     */
    private static class SenderThread extends Thread {

        private volatile boolean mIsRunning;
        private static AudioTrack mAudioTrack;
        private RallerenSDK.SendDataCallback mSendDataCallback;
        private RallerenSDK.SendSymbolCallback mSendSymbolCallback;
        private String mData;
        private RallerenSDK.CommunicationType mCommunicationType;
        private long mIntervalInMillis;
        private int mRepeats;
        private int mCounter;
        private long mDurationSelected; // Duration selected
        private int mSymbol;
        private long mDurationInMillis;

        /**
         * Initializes the thread for sending data
         */
        SenderThread(RallerenSDK.SendDataCallback sendDataCallback, String data,
                     long intervalInMillis, int repeats) {
            this.mIsRunning = true;
            this.mCounter = 0;
            this.mSendDataCallback = sendDataCallback;
            this.mData = data;
            this.mCommunicationType = RallerenSDK.CommunicationType.DATA;
            this.mIntervalInMillis = intervalInMillis;
            this.mRepeats = repeats;
        }

        /**
         * Initializes the thread for sending a symbol
         */
        SenderThread(RallerenSDK.SendSymbolCallback sendSymbolCallback, int symbol,
                     int amountToSendSymbol, long durationSelected, long durationForAmount) {
            this.mIsRunning = true;
            this.mCounter = 0;
            this.mSendSymbolCallback = sendSymbolCallback;
            this.mSymbol = symbol;
            this.mCommunicationType = RallerenSDK.CommunicationType.SYMBOL;
            this.mRepeats = amountToSendSymbol;
            this.mDurationSelected = durationSelected;
            this.mDurationInMillis = durationForAmount;
            this.mIntervalInMillis = 0;  // When sending only symbol, no interval between sending
        }

        @Override
        public void run() {
            try {
                /* ---------- Going to send the audio ---------- */
                startSending();

                /* ---------- After finish sending symbol ---------- */
                onSendEvent();
            } catch (Exception e) {
                /* In case of an unexpected exception */
                EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION, Log.getStackTraceString(e));
                // A send that failed before finishSending() still releases the sender and reports
                // failure.
                if (mSenderThread == this)
                    finishSending();
            }
        }

        /**
         * Handles the sending: getting the data/symbol encoded to sound array, and setting the audio to be played using AudioTrack.
         */
        private void startSending() {
            mCounter = 0;
            // The flag is reset before encoding. If encoding returns null, finishSending() then
            // reports failure.
            mIsSent = false;
            double[] soundArray;
            switch (mCommunicationType) {
                case DATA:
                    soundArray = NativeMethods.encode(mData, RallerenSDK.getDataRangeMode().ordinal(),
                            RallerenSDK.getChannel().ordinal());
                    break;
                case SYMBOL:
                    soundArray = NativeMethods.encodeSymbol(RallerenSDK.getSymbolRangeMode().ordinal(), mSymbol, (int) mDurationInMillis);
                    break;
                default:
                    soundArray = null;
            }

            // A null array means nothing can be played, so the callback receives onFailure.
            if (soundArray == null) { // If soundArray is null, finish sending
                finishSending();
                return;
            }

            setAudio(soundArray);

            // Send the audio repeatedly (infinitely when mRepeats == FOREVER), waiting between repetitions
            while (mIsRunning && (mRepeats == RallerenSDK.FOREVER || mCounter < mRepeats)) {
                playAudio(soundArray);
                // Locking on the thread object lets stopRunning() change mIsRunning and call
                // notify() while this loop waits.
                synchronized (this) { // Not sleep after last sending
                    // The counter is incremented before the comparison. With mRepeats == FOREVER it
                    // never matches, so only stopRunning() ends an infinite send. No pause follows
                    // the last repetition.
                    if (++mCounter == mRepeats || !mIsRunning) {
                        break;
                    }
                    if (mIntervalInMillis > 0) {
                        // The receiver is resumed only when the pause is longer than
                        // RESUME_RECORDING_THRESHOLD ms, so it is not restarted for very short
                        // gaps.
                        if (mIntervalInMillis > RESUME_RECORDING_THRESHOLD) {
                            RallerenSDKReceiver.resume(); // Resume recording between iterations
                        }
                        try {
                            // wait() releases the monitor, so stopRunning() can set the flag and
                            // notify() to end the pause early.
                            this.wait(mIntervalInMillis);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
            finishSending();
        }

        /**
         * Done by all the thread so need to prevent concurrency.
         * Converts soundArray - size 2*soundArray.size for multiplying each sample to its low byte and high byte - and sets it with AudioTrack.
         */
        private void setAudio(double[] sound) {
            synchronized (this) {
                byte[] byteArray = new byte[2 * sound.length];
                int i = 0;
                for (double dVal : sound) { // Convert each sample to its low byte and high byte for sending, and write them into the byte array.
                    // A sample in the range -1..1 is scaled to 16-bit PCM. For example, 0.5
                    // becomes 16383.
                    short val = (short) (dVal * Short.MAX_VALUE);
                    // The low byte is written first, giving the little-endian order that
                    // ENCODING_PCM_16BIT expects.
                    byteArray[i++] = (byte) (val & 0x00ff); // Low byte
                    byteArray[i++] = (byte) ((val & 0xff00) >>> 8); // High byte
                }
                mAudioTrack = new AudioTrack(STREAM_TYPE,
                        RallerenSDK.getSampleRate().getValue(),
                        /* channelConfig */ AudioFormat.CHANNEL_OUT_MONO,
                        /* audioFormat */ AudioFormat.ENCODING_PCM_16BIT,
                        /* bufferSizeInBytes */ byteArray.length,
                        /* mode */ AudioTrack.MODE_STATIC);
                // The volume is set before the audio is written and played, so the first
                // repetition already uses the send volume.
                setSendVolume();
                mAudioTrack.write(byteArray, 0, byteArray.length);
            }
        }

        /**
         * Plays the audio file with AudioTrack.
         * Waits until sound has been sent.
         */
        private void playAudio(double[] sound) {
            try {
                mIsSent = false;
                if (sound != null) {
                    // A static track plays its data only once; reloading rewinds it, so every
                    // repetition replays the clip from the start.
                    mAudioTrack.reloadStaticData();
                    // The output is mono 16-bit, so one playback frame equals one sample. The clip
                    // has played fully when the head position reaches sound.length.
                    mAudioTrack.play();

                    /* Wait until sound has been sent */
                    while (mIsRunning && mAudioTrack.getPlaybackHeadPosition() < sound.length) {
                    }
                    /* Stop playing, in case stopSending() was called */
                    mAudioTrack.stop();

                    if (mCommunicationType == RallerenSDK.CommunicationType.DATA) {
                        Log.i(RallerenSDK.LOG_TAG, "\"" + mData + "\" " + RallerenSDK.mContext.getString(R.string.log_sent));
                    } else {
                        Log.i(RallerenSDK.LOG_TAG, mSymbol + " " + RallerenSDK.mContext.getString(R.string.log_sent));
                    }
                    // mIsSent reflects only the last repetition. It stays false if stop() or
                    // play() throws IllegalStateException.
                    mIsSent = true;
                } else {
                    Log.i(RallerenSDK.LOG_TAG, "\"" + mData + "\" " + RallerenSDK.mContext.getString(R.string.log_could_not_be_sent));
                    mIsSent = false;
                }
            } catch (IllegalStateException e) {
                mIsSent = false;
            }
        }

        /**
         * Releases the resources associated and call the user's callback onSuccess/onFailure method
         */
        private synchronized void finishSending() {
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
            setOriginalVolume();

            // The sending state is cleared before stopSending() is woken, so isSending() is
            // already false when stopSending() returns.
            mSenderThread = null;
            mIsSending = false;

            synchronized (mStopLock) {
                mStopLock.notify(); // In case waiting for this thread to finish sending in stopSending
            }

            // The symbol and the time it was sent are kept in static fields that the receiver side
            // can read.
            if (mCommunicationType == RallerenSDK.CommunicationType.SYMBOL) {
                mSentSymbol = mSymbol;
                mSentSymbolTime = System.currentTimeMillis();
            }

            // Record after finished sending
            RallerenSDKReceiver.resume();

            if (mCommunicationType == RallerenSDK.CommunicationType.SYMBOL) {
                // The callback runs from a separate thread that posts it to the main looper, so
                // user code never runs on the sender thread.
                new NotifySymbolCallbackThread(mIsSent, mSendSymbolCallback, mSymbol).start();
            } else {
                new NotifyDataCallbackThread(mIsSent, mSendDataCallback, mData).start();
            }
        }

        /**
         * Invoked after finished sending
         * Reports the send event to EventsManager
         */
        private void onSendEvent() {
            // With IMMUTABLE_VOLUME this reports -100.
            Integer volumePercent = (int) (mVolume * 100);
            String rangeModeName;
            String toLog;
            Long duration;
            Integer amount;
            if (mCommunicationType == RallerenSDK.CommunicationType.DATA) {
                rangeModeName = RallerenSDK.getDataRangeMode().name();
                toLog = mData;
                duration = mIntervalInMillis;
                amount = mRepeats;
            } else {
                rangeModeName = RallerenSDK.getSymbolRangeMode().name();
                toLog = String.valueOf(mSymbol);
                // An infinite symbol send reports -1 as its duration. Otherwise the duration
                // originally requested is reported, not the length of each part.
                duration = (mRepeats == RallerenSDK.FOREVER ? mRepeats : mDurationSelected);
                amount = null;
            }
            EventsManager.onInternalEvent(EventsManager.InternalEvent.SEND, mCommunicationType.name(),
                    RallerenSDK.getSampleRate().getValue(), rangeModeName,
                    toLog, duration,  amount, volumePercent);
        }

        /**
         * Checks if the AudioTrack is currently playing.
         *
         * @return true if the AudioTrack is playing, false otherwise
         */
        synchronized boolean isPlaying() {
            return mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }

        /**
         * Stopping the sending, invoked from stopSending()
         */
        synchronized void stopRunning() {
            mIsRunning = false;
            Integer volumePercent = (int) (mVolume * 100);
            String rangeModeName;
            String toLog;
            Long duration;
            Integer amount;
            if (mCommunicationType == RallerenSDK.CommunicationType.DATA) {
                rangeModeName = RallerenSDK.getDataRangeMode().name();
                toLog = mData;
                duration = mIntervalInMillis;
                // On stop, the report gives the number of repetitions already completed rather
                // than the number requested.
                amount = mCounter;
            } else {
                rangeModeName = RallerenSDK.getSymbolRangeMode().name();
                toLog = String.valueOf(mSymbol);
                // The elapsed duration is estimated as completed parts times part length. For
                // example, 2 parts of 12500 ms gives 25000 ms.
                duration = mCounter * mDurationInMillis;
                amount = null;
            }
            EventsManager.onInternalEvent(EventsManager.InternalEvent.STOP_SENDING, mCommunicationType.name(),
                    RallerenSDK.getSampleRate().getValue(), rangeModeName,
                    toLog, duration, amount, volumePercent);
            // This wakes the sender loop from this.wait(), so it ends without waiting out the
            // interval.
            notify(); // Wake up from the wait between repetitions
        }
    }

    /**
     * Handles the case of sendSymbolCallback, by the results - success or failure
     */
    private static class NotifySymbolCallbackThread extends Thread {
        private boolean mIsSent;
        private RallerenSDK.SendSymbolCallback mSendSymbolCallback;
        private int mSymbol;

        /**
         * Defines properties with the configuration of the method
         */
        NotifySymbolCallbackThread(boolean isSent, RallerenSDK.SendSymbolCallback sendSymbolCallback,
                                   int sentSymbol) {
            this.mIsSent = isSent;
            this.mSendSymbolCallback = sendSymbolCallback;
            this.mSymbol = sentSymbol;
        }

        @Override
        public void run() {
            try {
                notifySymbolCallback(mIsSent, mSendSymbolCallback, mSymbol);
            } catch (Exception e) {
                /* In case of an unexpected exception */
                EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                        Log.getStackTraceString(e));
            }
        }

        /**
         * Utilize the sendSymbolCallback based on the results of the sending
         */
        private void notifySymbolCallback(final boolean isSent,
                                          final RallerenSDK.SendSymbolCallback sendSymbolCallback,
                                          final int sentSymbol) {
            // A null callback is only logged, so a send without a callback still runs normally.
            if (sendSymbolCallback == null) {
                Log.w(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_null_callback));
            } else {
                try {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (isSent) {
                                sendSymbolCallback.onSuccess(sentSymbol);
                            } else {
                                sendSymbolCallback.onFailure(sentSymbol);
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                            Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Handles the case of sendDataCallback, by the results - success or failure
     */
    private static class NotifyDataCallbackThread extends Thread {

        private boolean mIsSent;
        private RallerenSDK.SendDataCallback mSendDataCallback;
        private String mData;

        /**
         * Defines properties with the configuration of the method
         */
        NotifyDataCallbackThread(boolean isSent, RallerenSDK.SendDataCallback sendDataCallback, String data) {
            this.mIsSent = isSent;
            this.mSendDataCallback = sendDataCallback;
            this.mData = data;
        }

        @Override
        public void run() {
            try {
                notifyDataCallback();
            } catch (Exception e) {
                /* In case of an unexpected exception */
                EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                        Log.getStackTraceString(e));
            }
        }

        /**
         * Utilize the sendDataCallback based on the results of the sending
         */
        private void notifyDataCallback() {
            if (mSendDataCallback == null) {
                Log.w(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_null_callback));
            } else {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mIsSent) {
                            mSendDataCallback.onSuccess(mData);
                        } else {
                            mSendDataCallback.onFailure(mData);
                        }
                    }
                });
            }
        }
    }

    /**
     * Gets the AudioManager used for the volume settings.
     */
    static synchronized void init() {
        mAudioManager = (AudioManager) RallerenSDK.mContext.getSystemService(Context.AUDIO_SERVICE);
        Log.i(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_sender_initialized));
    }

    /**
     * Sets the volume for sending, or IMMUTABLE_VOLUME (-1) to keep the user settings.
     * If called while sending, the new volume is applied immediately.
     */
    static synchronized boolean setVolume(float volume) {
        // Only -1 or a value from 0 to 1 is accepted. Any other value leaves the current volume
        // unchanged.
        if (volume != RallerenSDK.IMMUTABLE_VOLUME && (volume < 0 || volume > 1)) {
            Log.e(RallerenSDK.LOG_TAG, "Illegal Volume!");
            return false;
        } else {
            mVolume = volume;
            // While sending, the new volume is applied to the stream at once. Otherwise it is
            // applied by the next send.
            if (mIsSending) {
                setSendVolume();
            }
            Log.i(RallerenSDK.LOG_TAG, "Volume Has Been Set To: "
                    + (mVolume == RallerenSDK.IMMUTABLE_VOLUME ? "IMMUTABLE_VOLUME" : mVolume));
            return true;
        }
    }

    /**
     * Returns the volume of the sender, once set to a value between 0 and 1.
     * IMMUTABLE_VOLUME (-1) is returned for the functionality of using the application's
     * current volume.
     *
     * @return mVolume
     */
    static float getVolume() {
        return mVolume;
    }

    /**
     * Checks if the thread is sending
     */
    static boolean isSending() {
        return mIsSending;
    }

    /**
     * Checks if the thread is playing (AudioTrack is playing)
     */
    static synchronized boolean isPlaying() {
        // Read once, as finishSending() clears it without the class lock.
        SenderThread senderThread = mSenderThread;
        return senderThread != null && senderThread.isPlaying();
    }

    /**
     * Handles the initiation of sending data
     * Notify failure if another send invocation is running, or the string is illegal (empty, null or larger than MAX_DATA_SIZE = 64 bytes)
     */
    static synchronized void send(String data, RallerenSDK.SendDataCallback sendCallback, float intervalInSeconds, int repeats) {
        if (mIsSending) {
            Log.e(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_sender_busy));
        } else if (data == null || data.isEmpty() || data.getBytes().length > MAX_DATA_SIZE) {
            Log.e(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_illegal_string));
        }
        // The same checks are repeated here, so a busy sender or an illegal string always produces
        // a failure callback without starting a thread.
        if (mIsSending || data == null || data.isEmpty() || data.getBytes().length > MAX_DATA_SIZE) {
            new NotifyDataCallbackThread(false, sendCallback, data).start();
            return;
        }
        Log.i(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_sending_data) + " \"" + data + "\"");
        mIsSending = true;
        // For example, 1.5 seconds becomes 1500 ms, and the fraction is dropped by the cast to
        // long.
        float intervalInMillis = intervalInSeconds * 1000;
        mSenderThread = new SenderThread(sendCallback, data, (long) intervalInMillis, repeats);
        mSenderThread.start();
    }

    /**
     * Handles the initiation of sending symbol
     * Notify failure if another send invocation is running
     */
    static synchronized void send(int symbol, RallerenSDK.SendSymbolCallback sendCallback, long durationInMillis) {
        // A busy sender reports failure through the callback rather than queueing the symbol.
        if (mIsSending) {
            Log.e(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_sender_busy));
            new NotifySymbolCallbackThread(false, sendCallback, symbol).start();
            return;
        }
        Log.i(RallerenSDK.LOG_TAG, RallerenSDK.mContext.getString(R.string.log_sending_symbol) + symbol);
        int amountToSendSymbol;
        long durationForAmount;
        // An infinite send repeats one 1000 ms clip until stopSending() is called.
        if (durationInMillis == RallerenSDK.FOREVER) { // If durationInMillis == FOREVER, send infinitely
            amountToSendSymbol = RallerenSDK.FOREVER;
            durationForAmount = 1000; // Enter the thread and send the symbol once
        } else if (durationInMillis <= MAX_DURATION_IN_MILLIS) { // If needed to send up to 20 sec
            amountToSendSymbol = 1;
            durationForAmount = durationInMillis;
        } else { // If needed to send more than 20 sec, split into repetitions of at least 10 sec each: 30sec --> 3 and 10sec, 45sec --> 4 and 11.25sec
            // Integer division keeps every part at least MIN_DURATION_IN_MILLIS. For example,
            // 25000 ms gives 2 parts of 12500 ms, and 45000 ms gives 4 parts of 11250 ms.
            amountToSendSymbol = (int) (durationInMillis / MIN_DURATION_IN_MILLIS);
            // The parts can add up to slightly less than the request because of truncation: 10001
            // ms split over 3 parts gives 3333 ms each, 9999 ms in total.
            durationForAmount = durationInMillis / amountToSendSymbol;
        }

        mIsSending = true;
        mSenderThread = new SenderThread(sendCallback, symbol, amountToSendSymbol, durationInMillis, durationForAmount);
        mSenderThread.start();
    }

    /**
     * Handles the stopping of sending
     *
     * Sets mIsRunning of the sender thread to false and wakes it from its wait between repetitions,
     * then waits on mStopLock until the thread has finished sending, unless it already has.
     */
    static synchronized void stopSending() {
        // finishSending() clears mSenderThread without the class lock, so it is read once here.
        SenderThread senderThread = mSenderThread;
        if (!mIsSending || senderThread == null) {
            return;
        }
        // stopRunning() is called outside mStopLock, as finishSending() holds the thread's monitor
        // when it takes mStopLock.
        senderThread.stopRunning(); // need to set mIsRunning = false, notify, and wait, in order to break from all blocks and sleeps
        synchronized (mStopLock) {
            // finishSending() clears mIsSending before it takes mStopLock to notify, so a notify
            // that came before this check is not waited for, and a later one is never lost.
            try {
                // The wait ends only when the sender thread reaches finishSending(). An interrupt
                // also ends it, and then this method returns while sending may still be in
                // progress.
                if (mIsSending)
                    mStopLock.wait(); // Released by finishSending()
            } catch (InterruptedException ignored) {
            }
        }
    }
}
