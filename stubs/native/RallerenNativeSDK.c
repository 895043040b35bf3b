/*
 * Stand-in for the SDK's native library RallerenNativeSDK-4.7, which is not in this repository.
 * Only the natives that run while no licence has passed have a body: the licence check refuses
 * every key, so no encoder, decoder or detector is here (they run only after a licence passes).
 */
#include <jni.h>
#include <string.h>

#define FAILURE_BASE_64_DECODE 2
#define FAILURE_VALIDATE_CONFIGURATIONS 6
#define INDEX_DEFAULT 0

static int is_base64_char(char c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
            || c == '+' || c == '/';
}

/* A well-formed key is a non-empty Base64 text: groups of four, '=' only as padding at the end. */
static int is_base64(const char *text) {
    size_t length = strlen(text);
    size_t padding = 0;
    if (length == 0 || length % 4 != 0)
        return 0;
    while (padding < 2 && text[length - 1 - padding] == '=')
        padding++;
    for (size_t i = 0; i < length - padding; i++)
        if (!is_base64_char(text[i]))
            return 0;
    return 1;
}

/* Refuses every key: a malformed one fails to decode, any other fails validation. */
JNIEXPORT jint JNICALL Java_com_ralleren_sdk_NativeMethods_init(JNIEnv *env, jclass clazz,
        jint customerId, jstring secretToken, jstring libraryKey) {
    if (libraryKey == NULL)
        return FAILURE_BASE_64_DECODE;
    const char *key = (*env)->GetStringUTFChars(env, libraryKey, NULL);
    int wellFormed = is_base64(key);
    (*env)->ReleaseStringUTFChars(env, libraryKey, key);
    return wellFormed ? FAILURE_VALIDATE_CONFIGURATIONS : FAILURE_BASE_64_DECODE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isInitialized(JNIEnv *env, jclass clazz) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isCollectingFirstInit(JNIEnv *env, jclass clazz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isCollectingDeviceID(JNIEnv *env, jclass clazz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isEncryptingDeviceID(JNIEnv *env, jclass clazz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isCollectingInternalEvents(JNIEnv *env, jclass clazz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isCollectingMessages(JNIEnv *env, jclass clazz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isCollectingErrorEvents(JNIEnv *env, jclass clazz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isCollectingExternalEvents(JNIEnv *env, jclass clazz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralleren_sdk_NativeMethods_isCollectingOnWiFiOnly(JNIEnv *env, jclass clazz) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_ralleren_sdk_NativeMethods_getSampleRate(JNIEnv *env, jclass clazz) {
    return INDEX_DEFAULT;
}

JNIEXPORT jint JNICALL Java_com_ralleren_sdk_NativeMethods_getDataFrequencyRange(JNIEnv *env, jclass clazz) {
    return INDEX_DEFAULT;
}

JNIEXPORT jint JNICALL Java_com_ralleren_sdk_NativeMethods_getSymbolFrequencyRange(JNIEnv *env, jclass clazz) {
    return INDEX_DEFAULT;
}
