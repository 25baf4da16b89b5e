/* Engine stand-in: the shared part (see engine.h). */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

void engine_call(JNIEnv *env, const char *fmt, ...) {
    char line[4096];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    printf("[engine] %s\n", line);
    fflush(stdout);
    jclass engine = (*env)->FindClass(env, "com/fenvimex/stubs/engine/Engine");
    if (engine == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID called = (*env)->GetStaticMethodID(env, engine, "called", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, engine, called, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, engine);
}

char *engine_str(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("null");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

void engine_free(char *s) {
    free(s);
}
