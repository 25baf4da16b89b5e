/* Engine stand-in: the natives of com.fenvimex.NBConnectDelegate. */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_fenvimex_NBConnectDelegate_LoginedOtherAccount(JNIEnv *env, jclass cls) {
    engine_call(env, "NBConnectDelegate.LoginedOtherAccount()");
}
