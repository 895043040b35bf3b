/*
 * Holds the process-wide static state for sending and receiving data strings and integer symbols,
 * and guards every public entry point with an initialization check. The init method validates a
 * key through NativeMethods, stores the customer id and expiry, initializes RallerenSDKSender and
 * RallerenSDKReceiver, and only then sets mIsInitialized. Later setters report an API event to
 * EventsManager, return early if init has not succeeded, and then either update a static field or
 * pass an enum ordinal to NativeMethods. Each public method catches every Exception, logs it,
 * reports it to EventsManager and returns a fallback value or calls the callback's onFailure.
 */
package com.ralleren.sdk;

import android.app.PendingIntent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The class is final and all members are static, so every caller in the process shares one
 * configuration. Most setters are synchronized on the class object, so they run one at a time.
 */
public final class RallerenSDK {

    static final String LOG_TAG = "RallerenSDK";
    public static final String VERSION = "4.7.3";

    /**
     * Returned by getVolume when reading the volume from RallerenSDKSender throws.
     */
    public static final float DEFAULT_VOLUME = 0.75f;
    public static final float IMMUTABLE_VOLUME = -1f;
    /**
     * Sentinel accepted as the repeat count in sendInLoop and as the duration in the symbol send.
     * It is compared directly, so -1 means endless while other negative values are rejected.
     */
    public static final int FOREVER = -1;

    private static final String LOG_SDK_NOT_INITIALIZED = "Not Initialized!";
    private static final String LOG_SDK_INITIALIZATION_FAILED = "Initialization Failed!";
    private static final String LOG_CONTEXT_IS_NULL = "Context Is Null!";
    private static final String LOG_SDK_INTERVAL_NEGATIVE = "Interval Must Be Non-Negative";
    /**
     * Built once at class load from the simple class name, so the log text names the FOREVER
     * constant as it is written in code.
     */
    private static final String LOG_SDK_REPEATS_NEGATIVE =
            "Number Of Repeats Must Be Positive Or " + RallerenSDK.class.getSimpleName() + ".FOREVER";
    private static final String LOG_SDK_DURATION_NEGATIVE =
            "Sending Duration Must Be Positive Or " + RallerenSDK.class.getSimpleName() + ".FOREVER";

    public static final DataRangeMode DEFAULT_DATA_RANGE_MODE = DataRangeMode.LONG;
    public static final SymbolRangeMode DEFAULT_SYMBOL_RANGE_MODE = SymbolRangeMode.LARGE;

    /**
     * Set to true only as the last state change of a successful init, and reset to false if init
     * throws. Nearly every setter tests this flag before doing its work.
     */
    private static boolean mIsInitialized = false;
    /**
     * Read through getCustomerId. It is set on success and on three of the failure results, so
     * after any other failure it keeps its previous value.
     */
    private static int mCustomerId;
    private static long mExpirationMillis;
    /**
     * Package-visible and assigned before the native init runs, so it stays set even when init
     * later fails. A retried init replaces it. The catch blocks use it to load log strings.
     */
    static Context mContext = null;
    private static DataRangeMode mDataRangeMode = DEFAULT_DATA_RANGE_MODE;
    private static SymbolRangeMode mSymbolRangeMode = DEFAULT_SYMBOL_RANGE_MODE;
    /**
     * Starts as CHANNEL_ONE and changes only through setChannel, which refuses CHANNEL_THREE in
     * restricted modes.
     */
    private static Channel mChannel = Channel.CHANNEL_ONE;
    /**
     * A single shared instance. The lifecycle observer added in init is therefore always this same
     * object.
     */
    private static final ForegroundBackgroundListener mForegroundBackgroundListener =
            new ForegroundBackgroundListener();

    /**
     * Package-private getter for the customer id stored by init.
     */
    static int getCustomerId() {
        return mCustomerId;
    }

    public interface DataListener {
        void onDataReceived(String data);
    }

    public interface SymbolDetector {
        void onSymbolDetected(int symbol);
    }

    public interface SendDataCallback {
        void onSuccess(String data);

        void onFailure(String data);
    }

    public interface SendSymbolCallback {
        void onSuccess(int symbol);

        void onFailure(int symbol);
    }

    public enum ECCLevel {
        OFF, MIN, MID, MAX
    }

    public enum Channel {
        CHANNEL_ONE, CHANNEL_TWO, CHANNEL_THREE
    }

    public enum DataListeningMode {
        STRICT, TOLERANT
    }

    /**
     * Constants are sent to native code by ordinal, and setSampleRate and getSampleRate depend on
     * that order. SAMPLE_RATE_44100 is 0 and SAMPLE_RATE_48000 is 1, so reordering them would
     * change what the native side receives.
     */
    public enum SampleRate {
        SAMPLE_RATE_44100(44100),
        SAMPLE_RATE_48000(48000);

        final int mValue;

        SampleRate(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            // Prints the numeric rate, for example "48000", instead of the constant name.
            return String.valueOf(getValue());
        }
    }

    public enum Event {
        ACTION, VIEW, CLICK, AUTHENTICATED, TRANSACTION_COMPLETED
    }

    /**
     * Indexed by the integer that NativeMethods.init returns, so the declaration order must match
     * those codes. Code 0 is SUCCESS and code 7 is FAILURE_EXPIRED. Each constant carries the
     * message that is logged and reported when init fails.
     */
    private enum InitializationResult {
        SUCCESS(null),
        FAILURE_BAD_PLATFORM("Unexpected Failure - Code 1"),
        FAILURE_BASE_64_DECODE("Bad Key format"),
        FAILURE_DESERIALIZE("Invalid Key"),
        FAILURE_VALIDATE_PLATFORM("Wrong Platform"),
        FAILURE_VALIDATE_PACKAGE("Wrong Package"),
        FAILURE_VALIDATE_CONFIGURATIONS("Authentication Failure"),
        FAILURE_EXPIRED("Key Expired");

        final String mFailureMessage;

        InitializationResult(String failureMessage) {
            mFailureMessage = failureMessage;
        }

        public String getFailureMessage() {
            return mFailureMessage;
        }
    }

    private enum RangeModeConfiguration {
        OFF, LIMITED, RECEIVER, SENDER, ON;
    }

    /**
     * Package-visible tag for the two kinds of transmission, data strings and integer symbols.
     */
    enum CommunicationType {
        DATA, SYMBOL
    }

    /**
     * Represents a data range mode
     */
    public enum DataRangeMode {
        EXTRA_SHORT, SHORT, LONG, EXTRA_LONG
    }

    /**
     * Represents a symbol range mode
     */
    public enum SymbolRangeMode {
        X_SMALL, SMALL, MEDIUM, LARGE, X_LARGE, XX_LARGE
    }

    public enum DataFrequencyRange {
        HIGH, VERY_HIGH
    }

    public enum SymbolFrequencyRange {
        HIGH, VERY_HIGH
    }

    /**
     * Returns true on success or when already initialized. Returns false for a null context, a
     * failed key validation or any exception. Runs under the class lock, so two concurrent calls
     * cannot both reach the native init.
     */
    public static synchronized boolean init(String key, Context context) {
        try {
            if (context == null) {
                Log.w(LOG_TAG, LOG_CONTEXT_IS_NULL);
                Log.e(LOG_TAG, LOG_SDK_INITIALIZATION_FAILED);
                return false;
            }
            // A repeated call returns true at once. The new key and context are ignored, and the
            // native init does not run again.
            if (mIsInitialized) {
                Log.w(LOG_TAG, context.getString(R.string.log_sdk_already_initialized));
                return true;
            }
            mContext = context;
            // The foreground/background observer is registered before the native init, so it is in
            // place whether or not the key validates. It is one instance, so a retried init does
            // not add it again.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(mForegroundBackgroundListener);
            Log.i(LOG_TAG, context.getString(R.string.log_sdk_initializing));
            // The first argument is a fixed value, and the package name is passed so the native
            // side can check the key against the app.
            int initResult = NativeMethods.init(2, context.getPackageName(), key);
            // Maps the native code onto the enum. A code outside 0..7 throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into a false return.
            InitializationResult result = InitializationResult.values()[initResult];
            // EventsManager is set up and the INIT API event is recorded before the result is
            // checked, so failed attempts are reported too.
            EventsManager.init();
            EventsManager.onApiEvent(EventsManager.ApiEvent.INIT, key);
            if (result != InitializationResult.SUCCESS) {
                Log.d(LOG_TAG, context.getString(R.string.log_native_sdk_could_not_initialize));
                Log.e(LOG_TAG, result.getFailureMessage());
                Log.e(LOG_TAG, LOG_SDK_INITIALIZATION_FAILED);
                String additionalDetails = "";
                // Only the platform, package and expiry failures read the customer id back from
                // native code. Only platform and expiry add detail text; the other failures report
                // an empty detail.
                switch (result) {
                    case FAILURE_VALIDATE_PLATFORM:
                        additionalDetails = NativeMethods.getPlatform();
                        mCustomerId = NativeMethods.getCustomerID();
                        break;
                    case FAILURE_VALIDATE_PACKAGE:
                        mCustomerId = NativeMethods.getCustomerID();
                        break;
                    case FAILURE_EXPIRED:
                        // The expiry is reported in milliseconds. For example, 100 seconds gives
                        // the detail "100000", and the error reads "Initialization Failed! - Key
                        // Expired - 100000".
                        additionalDetails = String.valueOf(1000L *
                                NativeMethods.getExpirationSec());
                        mCustomerId = NativeMethods.getCustomerID();
                        break;
                }
                EventsManager.onErrorEvent(EventsManager.ErrorEvent.INITIALIZATION_FAILURE,
                        LOG_SDK_INITIALIZATION_FAILED + " - " +
                                result.getFailureMessage() + " - " + additionalDetails);
                return false;
            }
            mCustomerId = NativeMethods.getCustomerID();
            // The long literal keeps the multiplication in 64 bits. For example, 1,700,000,000
            // seconds becomes 1,700,000,000,000 ms.
            mExpirationMillis = NativeMethods.getExpirationSec() * 1000L;

            // The sender and receiver are initialized before the flag is set. If either one
            // throws, the catch leaves mIsInitialized false.
            RallerenSDKSender.init();
            RallerenSDKReceiver.init();

            // Setting the flag last means no other method sees an initialized state until every
            // step above has completed.
            mIsInitialized = true;

            Log.i(LOG_TAG, mContext.getString(R.string.log_sdk_initialized));
            EventsManager.onInternalEvent(EventsManager.InternalEvent.INITIALIZED,
                    null, null, null, null, null, null, null);
        } catch (Exception e) {
            mIsInitialized = false;
            Log.e(LOG_TAG, context.getString(R.string.log_exception_caught) + e.getMessage());
            Log.e(LOG_TAG, LOG_SDK_INITIALIZATION_FAILED);
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Both the Java flag and the native state must report initialized. If the native call throws,
     * the result is false.
     */
    public static synchronized boolean isInitialized() {
        try {
            return (mIsInitialized && NativeMethods.isInitialized());
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns -1 before a successful init. Otherwise it returns the expiry cached in milliseconds
     * during init, without another native call.
     */
    public static synchronized long getExpirationMillis() {
        try {
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return -1L;
            }
            return mExpirationMillis;
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return -1L;
        }
    }

    /**
     * The API event is recorded before the init check, so calls made too early are still reported.
     * The native side receives the ordinal, for example 1 for SAMPLE_RATE_48000.
     */
    public static synchronized boolean setSampleRate(SampleRate rate) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_SAMPLE_RATE, rate.name());
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return false;
            }
            final boolean success = NativeMethods.setSampleRate(rate.ordinal());
            if (success) {
                Log.i(LOG_TAG, mContext.getString(R.string.log_sample_rate_set_to) + " " +
                        rate.name() + "!");
            }
            return success;
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Not synchronized and has no init check. It reads the native value directly and falls back to
     * 44100 if the call or the index lookup throws.
     */
    public static SampleRate getSampleRate() {
        try {
            return SampleRate.values()[NativeMethods.getSampleRate()];
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return SampleRate.SAMPLE_RATE_44100;
        }
    }

    /**
     * Does nothing and returns true when the requested range already matches the native value, so
     * the channel is not reset in that case.
     */
    public static synchronized boolean setDataFrequencyRange(DataFrequencyRange range) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_DATA_FREQUENCY_RANGE, range.name());
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return false;
            }
            if (range.ordinal() == NativeMethods.getDataFrequencyRange()) {
                Log.i(LOG_TAG, mContext.getString(R.string.log_data_frequency_range_is) +
                        range.name());
                return true;
            }
            final boolean result = NativeMethods.setDataFrequencyRange(range.ordinal());
            if (result) {
                // Runs only after the native range has changed, so setChannel's restriction check
                // sees the new range. Switching to VERY_HIGH turns CHANNEL_THREE into a refused
                // channel, and resetting to CHANNEL_ONE keeps the stored channel within the
                // allowed set.
                setChannel(Channel.CHANNEL_ONE);
                Log.i(LOG_TAG, mContext.getString(R.string.log_data_frequency_range_set_to) +
                        range.name());
            }
            return result;
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Not synchronized. It returns HIGH when the native read or the index lookup throws.
     */
    public static DataFrequencyRange getDataFrequencyRange() {
        try {
            return DataFrequencyRange.values()[NativeMethods.getDataFrequencyRange()];
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return DataFrequencyRange.HIGH;
        }
    }

    /**
     * Works like setDataFrequencyRange, except that a change here does not reset the channel.
     */
    public static synchronized boolean setSymbolFrequencyRange(SymbolFrequencyRange range) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_SYMBOL_FREQUENCY_RANGE, range.name());
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return false;
            }
            if (range.ordinal() == NativeMethods.getSymbolFrequencyRange()) {
                Log.i(LOG_TAG, mContext.getString(R.string.log_symbol_frequency_range_is) +
                        range.name());
                return true;
            }
            final boolean result = NativeMethods.setSymbolFrequencyRange(range.ordinal());
            if (result) {
                Log.i(LOG_TAG, mContext.getString(R.string.log_symbol_frequency_range_set_to) +
                        range.name());
            }
            return result;
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Not synchronized. It returns HIGH when the native read or the index lookup throws.
     */
    public static SymbolFrequencyRange getSymbolFrequencyRange() {
        try {
            return SymbolFrequencyRange.values()[NativeMethods.getSymbolFrequencyRange()];
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return SymbolFrequencyRange.HIGH;
        }
    }

    /**
     * Sets the data range mode of the SDK. Valid values: DataRangeMode.EXTRA_SHORT, DataRangeMode.SHORT,
     * DataRangeMode.LONG, DataRangeMode.EXTRA_LONG.
     *
     * @param rangeMode the requested data range mode
     */
    public static synchronized boolean setDataRangeMode(DataRangeMode rangeMode) {
        // The mode is kept only in the static field here; this method makes no native call.
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_DATA_RANGE_MODE, rangeMode.name());
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return false;
            }
            if (mDataRangeMode == rangeMode) {
                Log.i(LOG_TAG, mContext.getString(R.string.log_range_mode_is) + " " +
                        rangeMode.name() + "!");
                return true;
            } else {
                // The field is assigned before setChannel runs, because setChannel reads
                // getDataRangeMode to decide whether CHANNEL_THREE is allowed. Moving to LONG or
                // EXTRA_LONG makes that channel invalid, so the channel goes back to CHANNEL_ONE.
                mDataRangeMode = rangeMode;
                setChannel(Channel.CHANNEL_ONE);
                Log.i(LOG_TAG, mContext.getString(R.string.log_range_mode_set_to) + " " +
                        rangeMode.name());
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Gets the data range mode of the SDK.
     */
    public static DataRangeMode getDataRangeMode() {
        // Not synchronized. It returns the last stored mode, which is LONG until a change
        // succeeds.
        return mDataRangeMode;
    }

    /**
     * Sets the symbol range mode of the SDK. Valid values: SymbolRangeMode.X_SMALL,
     * SymbolRangeMode.SMALL, SymbolRangeMode.MEDIUM, SymbolRangeMode.LARGE,
     * SymbolRangeMode.X_LARGE, SymbolRangeMode.XX_LARGE.
     *
     * @param rangeMode the requested symbol range mode
     */
    public static synchronized boolean setSymbolRangeMode(SymbolRangeMode rangeMode) {
        // The mode is kept only in the static field, and changing it does not affect the channel.
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_SYMBOL_RANGE_MODE, rangeMode.name());
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return false;
            }
            if (mSymbolRangeMode == rangeMode) {
                Log.i(LOG_TAG, mContext.getString(R.string.log_symbol_range_mode_is) + " " +
                        rangeMode.name() + "!");
                return true;
            } else {
                mSymbolRangeMode = rangeMode;
                Log.i(LOG_TAG, mContext.getString(R.string.log_symbol_range_mode_set_to) + " " +
                        rangeMode.name());
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Gets the symbol range mode of the SDK.
     */
    public static SymbolRangeMode getSymbolRangeMode() {
        return mSymbolRangeMode;
    }

    /**
     * Sets the channel for communication.
     *
     * @param channel the requested channel
     * @return true if the communication channel was set successfully. false if the channel cannot be set.
     */
    public static synchronized boolean setChannel(Channel channel) {
        // Also called from the two setters that change the data range mode and the data frequency
        // range, so those calls record a SET_CHANNEL API event too.
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_CHANNEL, channel.name());
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return false;
            }
            DataRangeMode dataRangeMode = getDataRangeMode();
            // CHANNEL_THREE is refused when the data frequency range is VERY_HIGH or the data
            // range mode is LONG or EXTRA_LONG. With the default LONG mode it is always refused.
            // After switching to SHORT with the HIGH range, it is accepted.
            boolean isChannelRestricted = getDataFrequencyRange() == DataFrequencyRange.VERY_HIGH ||
                    dataRangeMode == DataRangeMode.LONG || dataRangeMode == DataRangeMode.EXTRA_LONG;
            // This check runs before the equality check, so the call returns false without
            // logging, even when the stored channel is already the requested one.
            if (isChannelRestricted && channel == Channel.CHANNEL_THREE) {
                return false;
            }
            if (mChannel == channel) {
                Log.i(LOG_TAG, mContext.getString(R.string.log_channel_is) + " " +
                        channel.name());
                return true;
            } else {
                mChannel = channel;
                Log.i(LOG_TAG, mContext.getString(R.string.log_channel_set_to) + " " +
                        channel.name());
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Gets the current channel in use.
     */
    public static Channel getChannel() {
        // Not synchronized. It returns the stored channel, which is CHANNEL_ONE until a change
        // succeeds.
        return mChannel;
    }

    /**
     * Sends the mode's ordinal to native code (STRICT is 0, TOLERANT is 1). There is no return
     * value, so a call made before init can only be seen in the log.
     */
    public static synchronized void setDataListeningMode(DataListeningMode strictnessLevel) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_DATA_LISTENING_MODE,
                    strictnessLevel.name());
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return;
            }
            NativeMethods.setDataListeningMode(strictnessLevel.ordinal());
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Returns STRICT both before init and when the native read or the index lookup throws.
     */
    public static synchronized DataListeningMode getListeningMode() {
        try {
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return DataListeningMode.STRICT;
            }
            return DataListeningMode.values()[NativeMethods.getDataListeningMode()];
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return DataListeningMode.STRICT;
        }
    }

    /**
     * Sends the ordinal to native code (OFF is 0 up to MAX at 3), so the order of the enum
     * constants must match the native side.
     */
    public static synchronized void setECCLevel(ECCLevel eccLevel) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_ECC_LEVEL, eccLevel.name());
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return;
            }
            NativeMethods.setECCLevel(eccLevel.ordinal());
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Returns MIN both before init and on any exception.
     */
    public static synchronized ECCLevel getECCLevel() {
        try {
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return ECCLevel.MIN;
            }
            return ECCLevel.values()[NativeMethods.getECCLevel()];
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return ECCLevel.MIN;
        }
    }

    /**
     * Set the volume of the audio playback used by the SDK.
     *
     * @param volume the requested volume
     * @return true if the volume of the audio playback used by the SDK was set successfully. false otherwise.
     */
    public static synchronized boolean setVolume(float volume) {
        // No init check is made here. The value and the result come straight from
        // RallerenSDKSender.setVolume.
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_VOLUME, String.valueOf(volume));
            return RallerenSDKSender.setVolume(volume);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns the volume of the audio playback used by the SDK.
     */
    public static synchronized float getVolume() {
        // Also has no init check. It returns DEFAULT_VOLUME, 0.75, only when the sender call
        // throws.
        try {
            return RallerenSDKSender.getVolume();
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
            return DEFAULT_VOLUME;
        }
    }

    public static synchronized boolean isSending() {
        // Short-circuits, so RallerenSDKSender is not queried before init succeeds.
        return mIsInitialized && RallerenSDKSender.isSending();
    }

    /**
     * A single send: interval 0 and a count of 1 are passed on. The callback may be null. On the
     * failure paths, onFailure runs synchronously on the calling thread while the class lock is
     * held.
     */
    public static synchronized void send(String data, SendDataCallback callback) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SEND_DATA, data);
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                if (callback != null) {
                    callback.onFailure(data);
                }
                return;
            }
            RallerenSDKSender.send(data, callback, 0f, 1);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            if (callback != null) {
                callback.onFailure(data);
            }
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Checks run in this order: init, interval, count. Each failure calls onFailure with the
     * original data and stops.
     */
    public static synchronized void sendInLoop(String data, SendDataCallback callback,
                                               float interval, int count) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SEND_DATA_IN_LOOP, data);
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                if (callback != null) {
                    callback.onFailure(data);
                }
                return;
            }
            if (interval < 0) {
                Log.e(LOG_TAG, LOG_SDK_INTERVAL_NEGATIVE);
                if (callback != null) {
                    callback.onFailure(data);
                }
                return;
            }
            // Accepts any count from 1 upward, or FOREVER. For example, 3 passes, -1 passes as
            // endless, and 0 or -2 fail.
            if (count <= 0 && count != FOREVER) {
                Log.e(LOG_TAG, LOG_SDK_REPEATS_NEGATIVE);
                if (callback != null) {
                    callback.onFailure(data);
                }
                return;
            }
            RallerenSDKSender.send(data, callback, interval, count);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            if (callback != null) {
                callback.onFailure(data);
            }
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Sends one integer symbol for the given duration. The callback receives the symbol back on
     * failure.
     */
    public static synchronized void send(int symbol, SendSymbolCallback callback, int duration) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.SEND_SYMBOL, String.valueOf(symbol));
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                if (callback != null) {
                    callback.onFailure(symbol);
                }
                return;
            }
            // Unlike the repeat count, zero passes this check. Only negatives other than FOREVER
            // are rejected, so -1 means endless and -5 fails.
            if (duration < 0 && duration != FOREVER) {
                Log.e(LOG_TAG, LOG_SDK_DURATION_NEGATIVE);
                if (callback != null) {
                    callback.onFailure(symbol);
                }
                return;
            }
            RallerenSDKSender.send(symbol, callback, duration);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            if (callback != null) {
                callback.onFailure(symbol);
            }
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Before init it only logs. Otherwise it hands off to RallerenSDKSender.stopSending.
     */
    public static synchronized void stopSending() {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.STOP_SENDING, null);
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return;
            }
            RallerenSDKSender.stopSending();
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Has no init check, so listeners can be registered before init. Storage and duplicate
     * handling are left to RallerenSDKReceiver.
     */
    public static synchronized void addDataListener(DataListener listener) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.ADD_DATA_LISTENER, null);
            RallerenSDKReceiver.addDataListener(listener);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Has no init check. It passes the listener to the receiver for removal.
     */
    public static synchronized void removeDataListener(DataListener listener) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.REMOVE_DATA_LISTENER, null);
            RallerenSDKReceiver.removeDataListener(listener);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Has no init check. It asks the receiver to drop every data listener.
     */
    public static synchronized void clearDataListeners() {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.CLEAR_DATA_LISTENER, null);
            RallerenSDKReceiver.clearDataListeners();
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Returns whatever set the receiver provides. A new empty HashSet is returned only when that
     * call throws.
     */
    public static synchronized Set<DataListener> getDataListeners() {
        try {
            return RallerenSDKReceiver.getDataListeners();
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
        return new HashSet<>();
    }

    /**
     * Has no init check, so detectors can be registered before init.
     */
    public static synchronized void addSymbolDetector(SymbolDetector symbolReceiver) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.ADD_SYMBOL_DETECTOR, null);
            RallerenSDKReceiver.addSymbolDetector(symbolReceiver);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Has no init check. It passes the detector to the receiver for removal.
     */
    public static synchronized void removeSymbolDetector(SymbolDetector symbolReceiver) {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.REMOVE_SYMBOL_DETECTOR, null);
            RallerenSDKReceiver.removeSymbolDetector(symbolReceiver);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Has no init check. It asks the receiver to drop every symbol detector.
     */
    public static synchronized void clearSymbolDetectors() {
        try {
            EventsManager.onApiEvent(EventsManager.ApiEvent.CLEAR_SYMBOL_DETECTOR, null);
            RallerenSDKReceiver.clearSymbolDetectors();
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Before init this returns null, while the exception path returns a new empty set, so callers
     * must handle both outcomes.
     */
    public static synchronized Set<SymbolDetector> getSymbolDetectors() {
        try {
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return null;
            }
            return RallerenSDKReceiver.getSymbolDetectors();
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
        return new HashSet<>();
    }

    /**
     * Before init the event is dropped, with only a log line. No API event is recorded for this
     * call, so app events reach EventsManager only after a successful init.
     */
    public static synchronized void onEvent(Event event) {
        try {
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return;
            }
            EventsManager.onExternalEvent(event);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Each of the four arguments may be null. Only title and text are included in the reported API
     * event.
     */
    public static synchronized void setNotificationSettings(Integer iconResourceId,
                                                            String title, String text,
                                                            PendingIntent pendingIntent) {
        try {
            // Null title or text is replaced by an empty string. For example, a null title with
            // the text "Hi" is reported as ", Hi".
            EventsManager.onApiEvent(EventsManager.ApiEvent.SET_NOTIFICATION_SETTINGS,
                    ((title != null) ? title : "") + ", " + ((text != null) ? text : ""));
            if (!mIsInitialized) {
                Log.e(LOG_TAG, LOG_SDK_NOT_INITIALIZED);
                return;
            }
            // Settings are forwarded only after init. A call made earlier is logged and discarded,
            // not stored for later.
            RallerenForegroundService.setNotificationSettings(iconResourceId, title,
                    text, pendingIntent);
        } catch (Exception e) {
            Log.e(LOG_TAG, mContext.getString(R.string.log_exception_caught)
                    + e.getMessage());
            EventsManager.onErrorEvent(EventsManager.ErrorEvent.EXCEPTION,
                    Log.getStackTraceString(e));
        }
    }
}
