/* Engine stand-in: the natives of com.fenvimex.platform.FenvimexPlatformListenerNative (the NP platform's
 * callbacks into a native game). */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_fenvimex_platform_FenvimexPlatformListenerNative_onConnect(JNIEnv *env, jobject self,
        jint resultCode, jobject deviceAuth) {
    engine_call(env, "FenvimexPlatformListenerNative.onConnect(%d, %s)", (int) resultCode,
            deviceAuth == NULL ? "null" : "DeviceAuth");
}

JNIEXPORT void JNICALL Java_com_fenvimex_platform_FenvimexPlatformListenerNative_onDashboardOpened(JNIEnv *env, jobject self) {
    engine_call(env, "FenvimexPlatformListenerNative.onDashboardOpened()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_platform_FenvimexPlatformListenerNative_onDashboardClosed(JNIEnv *env, jobject self) {
    engine_call(env, "FenvimexPlatformListenerNative.onDashboardClosed()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_platform_FenvimexPlatformListenerNative_onLoggedOut(JNIEnv *env, jobject self) {
    engine_call(env, "FenvimexPlatformListenerNative.onLoggedOut()");
}
