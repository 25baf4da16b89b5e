/* Engine stand-in (libsempire): the natives of the game's FacebookDelegate (its results for the engine).
 * Each call prints one line through engine_call. */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_FacebookDelegate_onLoginResult(JNIEnv *env, jclass cls, jboolean a0, jint a1) {
    engine_call(env, "FacebookDelegate.onLoginResult(%s, %d)", a0 ? "true" : "false", (int) a1);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_FacebookDelegate_onLogoutResult(JNIEnv *env, jclass cls, jint a0) {
    engine_call(env, "FacebookDelegate.onLogoutResult(%d)", (int) a0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_FacebookDelegate_onGetFriendResult(JNIEnv *env, jclass cls, jint a0) {
    engine_call(env, "FacebookDelegate.onGetFriendResult(%d)", (int) a0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_FacebookDelegate_onSendMessageResult(JNIEnv *env, jclass cls, jint a0) {
    engine_call(env, "FacebookDelegate.onSendMessageResult(%d)", (int) a0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_FacebookDelegate_onSendRequestResult(JNIEnv *env, jclass cls, jint a0) {
    engine_call(env, "FacebookDelegate.onSendRequestResult(%d)", (int) a0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_FacebookDelegate_onClearAllRequest(JNIEnv *env, jclass cls, jint a0) {
    engine_call(env, "FacebookDelegate.onClearAllRequest(%d)", (int) a0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_FacebookDelegate_setHandleOpenUrl(JNIEnv *env, jclass cls, jboolean a0) {
    engine_call(env, "FacebookDelegate.setHandleOpenUrl(%s)", a0 ? "true" : "false");
}
