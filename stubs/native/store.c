/* Engine stand-in: the store's natives (com.fenvimex.samuraiempire.PaymentManager, and the market's cancel and
 * refund reports declared in GameActivity). A purchase handed over with purchaseSuccess is "being checked" for
 * the next two purchasePolling calls, which report STATUS_POLLING (1); otherwise STATUS_IDLE (0). */
#include "engine.h"

static int polls_left = 0;

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_PaymentManager_onInitalize(JNIEnv *env, jclass cls) {
    engine_call(env, "PaymentManager.onInitalize()");
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_PaymentManager_purchaseSuccess(JNIEnv *env, jclass cls,
        jstring purchaseToken, jstring serialNumber) {
    char *token = engine_str(env, purchaseToken);
    char *serial = engine_str(env, serialNumber);
    engine_call(env, "PaymentManager.purchaseSuccess(%s, %s)", token, serial);
    engine_free(token);
    engine_free(serial);
    polls_left = 2;
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_PaymentManager_purchaseSuccessWithCash(JNIEnv *env, jclass cls,
        jint cash) {
    engine_call(env, "PaymentManager.purchaseSuccessWithCash(%d)", cash);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_PaymentManager_purchaseFail(JNIEnv *env, jclass cls,
        jint errorCode) {
    engine_call(env, "PaymentManager.purchaseFail(%d)", errorCode);
}

JNIEXPORT jint JNICALL Java_com_fenvimex_samuraiempire_PaymentManager_purchasePolling(JNIEnv *env, jclass cls) {
    int status = polls_left > 0 ? 1 : 0;
    if (polls_left > 0) polls_left--;
    engine_call(env, "PaymentManager.purchasePolling() -> %d", status);
    return status;
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameActivity_OnMarketPaymentCancelled(JNIEnv *env, jclass cls,
        jstring productId) {
    char *id = engine_str(env, productId);
    engine_call(env, "GameActivity.OnMarketPaymentCancelled(%s)", id);
    engine_free(id);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_GameActivity_OnMarketPaymentRefunded(JNIEnv *env, jclass cls,
        jstring productId) {
    char *id = engine_str(env, productId);
    engine_call(env, "GameActivity.OnMarketPaymentRefunded(%s)", id);
    engine_free(id);
}
