/*
 * Stand-in for the app's native library, which is not part of the project.
 * Each `native` method of the app gets a value derived only from its arguments: the hex FNV-1a hash of the
 * arguments joined with '|'. No secret, no hidden string. The server stand-in checks tokens by the same rule.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static unsigned long long mix(unsigned long long h, const char *s) {
    for (; *s; s++) { h ^= (unsigned char) *s; h *= 1099511628211ULL; }
    return h;
}

static jstring hash_args(JNIEnv *env, const char *prefix, int count, jstring *args, int number) {
    unsigned long long h = mix(14695981039346656037ULL, prefix);
    char buf[32];
    for (int i = 0; i < count; i++) {
        h = mix(h, "|");
        if (args[i] == NULL) continue;
        const char *s = (*env)->GetStringUTFChars(env, args[i], NULL);
        h = mix(h, s);
        (*env)->ReleaseStringUTFChars(env, args[i], s);
    }
    if (number >= 0) { snprintf(buf, sizeof buf, "|%d", number); h = mix(h, buf); }
    snprintf(buf, sizeof buf, "%016llx", h);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_utils_WebserviceProxy_getWebServiceToken(JNIEnv *env, jclass c,
        jstring url, jstring ts, jstring appId, jstring random) {
    jstring a[] = {url, ts, appId, random};
    return hash_args(env, "ws", 4, a, -1);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_model_Issue_getPDFKey(JNIEnv *env, jclass c, jstring name) {
    jstring a[] = {name};
    return hash_args(env, "pdf", 1, a, -1);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_viewer_controller_ReaderDataHolder_getPDFKey(JNIEnv *env, jclass c,
        jstring password) {
    jstring a[] = {password};
    return hash_args(env, "pdf", 1, a, -1);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_helpers_ProtectedURLHelper_getProtectionAlgorithmSecretByIndex(JNIEnv *env,
        jclass c, jint index) {
    return hash_args(env, "secret", 0, NULL, index);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_helpers_ProtectedURLHelper_getTokenForRSSWithIndex(JNIEnv *env, jclass c,
        jstring ts, jstring login, jstring type, jstring articleId, jstring appId, jint index) {
    jstring a[] = {ts, login, type, articleId, appId};
    return hash_args(env, "rss", 5, a, index);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_helpers_ProtectedURLHelper_getTokenForWebLink(JNIEnv *env, jclass c,
        jstring ts, jstring login, jstring appId) {
    jstring a[] = {ts, login, appId};
    return hash_args(env, "web", 3, a, -1);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_reader_reflow_ReflowArticleFragment_generateAudioToken(JNIEnv *env,
        jclass c, jstring appId, jstring contentId, jstring articleId, jstring ts) {
    jstring a[] = {appId, contentId, articleId, ts};
    return hash_args(env, "audio", 4, a, -1);
}
