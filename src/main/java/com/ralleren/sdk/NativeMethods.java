/*
 * Declares the JNI entry points of the native library that this class loads when it is first used.
 * EventsManager.setCollectionFlags reads the collection flags from here. Other methods cover
 * configuration, encoding, decoding and symbol detection.
 */
package com.ralleren.sdk;

class NativeMethods {

    static {
        // If the library can't be loaded, loadLibrary throws UnsatisfiedLinkError, class
        // initialization fails, and every later use of NativeMethods fails as well.
        System.loadLibrary("RallerenNativeSDK-4.7");
    }

    static final String NO_DATA_RESULT = "-1";
    static final int NO_SYMBOL_RESULT = -1;
    static final int ANDROID_PLATFORM_CODE = 2;

    /**
     * These eight flags are read only by EventsManager.setCollectionFlags during init, so changes
     * that native code makes later are not seen.
     */
    static native boolean isCollectingFirstInit();

    static native boolean isCollectingDeviceID();

    static native boolean isEncryptingDeviceID();

    static native boolean isCollectingInternalEvents();

    static native boolean isCollectingMessages();

    static native boolean isCollectingErrorEvents();

    static native boolean isCollectingExternalEvents();

    static native boolean isCollectingOnWiFiOnly();

    static native String getPlatform();

    static native String getVersion();

    static native long getExpirationSec();

    static native String generateSecretToken(int customerId, String expiration, String secretKey);

    static native int getCustomerID();

    static native int init(int customerId, String secretToken, String libraryKey);

    static native boolean isInitialized();

    static native boolean setSampleRate(int sampleRate);

    static native int getSampleRate();

    static native boolean setDataFrequencyRange(int frequencyRangeIndex);

    static native int getDataFrequencyRange();

    static native boolean setSymbolFrequencyRange(int frequencyRangeIndex);

    static native int getSymbolFrequencyRange();

    static native int getRangeModeConfiguration(int rangeModeIndex);

    static native boolean setDataListeningMode(int listeningModeIndex);

    static native int getDataListeningMode();

    static native boolean setECCLevel(int eccLevelIndex);

    static native int getECCLevel();

    static native double[] encode(String data, int rangeModeIndex, int channelIndex);

    static native double[] encodeSymbol(int rangeModeIndex, int symbol, int durationMS);

    static native String decode(float[] buffer, int sizeInFrames, int rangeModeIndex);

    static native void resetDecoder();

    static native int[] detectSymbol(int rangeModeIndex, float[] buffer, int sizeInFrames);

    static native void resetDetector();
}
