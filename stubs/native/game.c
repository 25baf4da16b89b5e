/* Engine stand-in (libsempire): the natives of the game's GameActivity, GameRenderer, PhoneUtil and
 * ExternalStorageManager. Each call prints one line through engine_call and returns a neutral value. */
#include "engine.h"

JNIEXPORT jboolean JNICALL Java_com_fenvimex_samuraiempire_GameActivity_IsDebugMode(JNIEnv *env, jclass cls) {
    engine_call(env, "GameActivity.IsDebugMode()");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameActivity_SetBadgeCount(JNIEnv *env, jclass cls, jint a0) {
    engine_call(env, "GameActivity.SetBadgeCount(%d)", (int) a0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_InitAndroidGlue(JNIEnv *env, jclass cls, jobject a0, jobject a1) {
    engine_call(env, "GameRenderer.InitAndroidGlue(%s, %s)", a0 == NULL ? "null" : "Activity", a1 == NULL ? "null" : "AssetManager");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_SetScreenDimensions(JNIEnv *env, jclass cls, jint a0, jint a1) {
    engine_call(env, "GameRenderer.SetScreenDimensions(%d, %d)", (int) a0, (int) a1);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_InitializeCMain(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.InitializeCMain()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_ReleaseCMain(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.ReleaseCMain()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_OnRenderCMain(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.OnRenderCMain()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_OnActualRenderCMain(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.OnActualRenderCMain()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_EnterForegroundGame(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.EnterForegroundGame()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_EnterBackgroundGame(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.EnterBackgroundGame()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_textureOnResume(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.textureOnResume()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_textureOnPause(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.textureOnPause()");
}

JNIEXPORT jboolean JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_OnBackButton(JNIEnv *env, jclass cls) {
    engine_call(env, "GameRenderer.OnBackButton()");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_touchDown(JNIEnv *env, jclass cls, jfloat a0, jfloat a1, jint a2) {
    engine_call(env, "GameRenderer.touchDown(%.1f, %.1f, %d)", (double) a0, (double) a1, (int) a2);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_touchUp(JNIEnv *env, jclass cls, jfloat a0, jfloat a1, jint a2) {
    engine_call(env, "GameRenderer.touchUp(%.1f, %.1f, %d)", (double) a0, (double) a1, (int) a2);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_touchMove(JNIEnv *env, jclass cls, jfloat a0, jfloat a1, jint a2) {
    engine_call(env, "GameRenderer.touchMove(%.1f, %.1f, %d)", (double) a0, (double) a1, (int) a2);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_SetUserInputResult(JNIEnv *env, jobject self, jstring a0) {
    char *s0 = engine_str(env, a0);
    engine_call(env, "GameRenderer.SetUserInputResult(%s)", s0);
    engine_free(s0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_resetWebviewFrame(JNIEnv *env, jobject self) {
    engine_call(env, "GameRenderer.resetWebviewFrame()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameRenderer_SaveScreenshotResult(JNIEnv *env, jclass cls, jboolean a0) {
    engine_call(env, "GameRenderer.SaveScreenshotResult(%s)", a0 ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_fenvimex_util_PhoneUtil_SetPhoneUniqueID(JNIEnv *env, jclass cls, jstring a0) {
    char *s0 = engine_str(env, a0);
    engine_call(env, "PhoneUtil.SetPhoneUniqueID(%s)", s0);
    engine_free(s0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_util_PhoneUtil_SetModel(JNIEnv *env, jclass cls, jstring a0) {
    char *s0 = engine_str(env, a0);
    engine_call(env, "PhoneUtil.SetModel(%s)", s0);
    engine_free(s0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_util_PhoneUtil_SetLanguage(JNIEnv *env, jclass cls, jstring a0) {
    char *s0 = engine_str(env, a0);
    engine_call(env, "PhoneUtil.SetLanguage(%s)", s0);
    engine_free(s0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_util_PhoneUtil_SetGMT(JNIEnv *env, jclass cls, jstring a0) {
    char *s0 = engine_str(env, a0);
    engine_call(env, "PhoneUtil.SetGMT(%s)", s0);
    engine_free(s0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_util_PhoneUtil_SetOSVersion(JNIEnv *env, jclass cls, jstring a0) {
    char *s0 = engine_str(env, a0);
    engine_call(env, "PhoneUtil.SetOSVersion(%s)", s0);
    engine_free(s0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_util_PhoneUtil_SetTelephonyID(JNIEnv *env, jclass cls, jstring a0) {
    char *s0 = engine_str(env, a0);
    engine_call(env, "PhoneUtil.SetTelephonyID(%s)", s0);
    engine_free(s0);
}

JNIEXPORT void JNICALL Java_com_fenvimex_util_ExternalStorageManager_SetMounted(JNIEnv *env, jclass cls, jboolean a0) {
    engine_call(env, "ExternalStorageManager.SetMounted(%s)", a0 ? "true" : "false");
}
