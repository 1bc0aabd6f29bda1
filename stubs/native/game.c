/*
 * Stand-in for the game's native code, which is not part of this source and is not rebuilt.
 * It implements the four native methods that the Java side calls; each logs its call with its
 * arguments through android.util.Log under the tag "NativeGame", so that a run and a test can
 * read what the game was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *format, ...) {
    char call[64];
    va_list args;
    va_start(args, format);
    vsnprintf(call, sizeof call, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "NativeGame");
    jstring message = (*env)->NewStringUTF(env, call);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_zenbevel_EndlessAlphabet_EndlessNumbersIAPFacade_purchaseCallback(
        JNIEnv *env, jobject self, jint resultCode, jint callbackId) {
    logCall(env, "purchaseCallback(%d, %d)", (int) resultCode, (int) callbackId);
}

JNIEXPORT void JNICALL Java_com_zenbevel_EndlessAlphabet_EndlessNumbersContentDownloader_onDownloadStateChanged(
        JNIEnv *env, jobject self, jint newState) {
    logCall(env, "onDownloadStateChanged(%d)", (int) newState);
}

JNIEXPORT void JNICALL Java_com_zenbevel_utils_AudioPlayer_playerFinishedHandler(
        JNIEnv *env, jobject self, jint handleID) {
    logCall(env, "playerFinishedHandler(%d)", (int) handleID);
}

JNIEXPORT void JNICALL Java_com_zenbevel_utils_AudioPlayer_playerCompletionHandler(
        JNIEnv *env, jobject self, jint handleID) {
    logCall(env, "playerCompletionHandler(%d)", (int) handleID);
}
