/*
 * Stand-in for the native DeepFilterNet library (libdfjni) that call/DeepFilter.kt loads: the five
 * JNI natives it declares, with no model and no filtering. A context is created when the model file
 * can be opened; frames pass through unchanged.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define FRAME_LENGTH 480 /* 10 ms at 48 kHz, DeepFilterNet3's hop */

typedef struct {
    float atten_db;
} df_state;

JNIEXPORT jlong JNICALL
Java_ru_garveto_next_call_DeepFilter_nativeCreate(JNIEnv *env, jclass cls, jstring path, jfloat atten_db) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return 0;
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    fclose(f);
    df_state *s = malloc(sizeof(df_state));
    if (s == NULL) return 0;
    s->atten_db = atten_db;
    return (jlong)(intptr_t)s;
}

JNIEXPORT jint JNICALL
Java_ru_garveto_next_call_DeepFilter_nativeFrameLength(JNIEnv *env, jclass cls, jlong handle) {
    return FRAME_LENGTH;
}

JNIEXPORT void JNICALL
Java_ru_garveto_next_call_DeepFilter_nativeSetAtten(JNIEnv *env, jclass cls, jlong handle, jfloat atten_db) {
    if (handle != 0) ((df_state *)(intptr_t)handle)->atten_db = atten_db;
}

/* Pass-through: the frame is left as it is. Returns the local SNR estimate, here 0. */
JNIEXPORT jfloat JNICALL
Java_ru_garveto_next_call_DeepFilter_nativeProcess(JNIEnv *env, jclass cls, jlong handle, jobject frame) {
    return 0.0f;
}

JNIEXPORT void JNICALL
Java_ru_garveto_next_call_DeepFilter_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    free((void *)(intptr_t)handle);
}
