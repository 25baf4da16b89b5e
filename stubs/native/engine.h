/* Engine stand-in (libsempire.so): each native method prints one line with its arguments, records it in
 * com.fenvimex.stubs.engine.Engine, and returns a neutral value. */
#ifndef ENGINE_H
#define ENGINE_H
#include <jni.h>

/* Prints and records "name(arg, ...)"; fmt is printf's. */
void engine_call(JNIEnv *env, const char *fmt, ...);
/* A Java string's UTF-8 text for printing (the caller frees it with engine_free), "null" for null. */
char *engine_str(JNIEnv *env, jstring s);
void engine_free(char *s);
#endif
