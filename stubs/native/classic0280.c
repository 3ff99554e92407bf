/*
 * Stand-in for the game's native library libclassic0280.so: it implements the plug-in's native
 * methods. Every callback writes one line through android.util.Log.i under the tag ClassicNative;
 * useRussianUi follows the language of java.util.Locale.getDefault().
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void log_line(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
        "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "ClassicNative"),
        (*env)->NewStringUTF(env, line));
}

static void proof_failure(JNIEnv *env, const char *name, jlong generation, jint status,
                          jstring reason, jstring caseId) {
    const char *reasonText = reason ? (*env)->GetStringUTFChars(env, reason, NULL) : NULL;
    const char *caseText = caseId ? (*env)->GetStringUTFChars(env, caseId, NULL) : NULL;
    char line[512];
    snprintf(line, sizeof line, "%s %lld %d %s %s", name, (long long) generation, (int) status,
        reasonText ? reasonText : "null", caseText ? caseText : "null");
    if (reasonText) (*env)->ReleaseStringUTFChars(env, reason, reasonText);
    if (caseText) (*env)->ReleaseStringUTFChars(env, caseId, caseText);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_quavanex_slclassic_ClassicBootstrap_awaitReady(
        JNIEnv *env, jclass type) {
}

JNIEXPORT jboolean JNICALL Java_com_quavanex_slclassic_ClassicBattlePassCheckout_useRussianUi(
        JNIEnv *env, jclass type) {
    jclass localeClass = (*env)->FindClass(env, "java/util/Locale");
    jobject locale = (*env)->CallStaticObjectMethod(env, localeClass,
        (*env)->GetStaticMethodID(env, localeClass, "getDefault", "()Ljava/util/Locale;"));
    jstring language = (*env)->CallObjectMethod(env, locale,
        (*env)->GetMethodID(env, localeClass, "getLanguage", "()Ljava/lang/String;"));
    const char *text = (*env)->GetStringUTFChars(env, language, NULL);
    jboolean russian = strcmp(text, "ru") == 0;
    (*env)->ReleaseStringUTFChars(env, language, text);
    return russian;
}

JNIEXPORT void JNICALL Java_com_quavanex_slclassic_ClassicBattlePassCheckout_onFeedback(
        JNIEnv *env, jclass type, jint code) {
    char line[32];
    snprintf(line, sizeof line, "feedback %d", (int) code);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_quavanex_slclassic_ClassicBattlePassCheckout_onUiFinished(
        JNIEnv *env, jclass type, jlong generation, jboolean success) {
    char line[64];
    snprintf(line, sizeof line, "uiFinished %lld %s", (long long) generation,
        success ? "true" : "false");
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_quavanex_slclassic_ClassicTesterAdmission_onProofFailure(
        JNIEnv *env, jclass type, jlong generation, jint status, jstring reason, jstring caseId) {
    proof_failure(env, "proofFailure", generation, status, reason, caseId);
}

JNIEXPORT void JNICALL Java_com_quavanex_slclassic_ClassicTesterAdmission_onGoogleProofFailure(
        JNIEnv *env, jclass type, jlong generation, jint status, jstring reason, jstring caseId) {
    proof_failure(env, "googleProofFailure", generation, status, reason, caseId);
}
