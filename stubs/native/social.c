/*
 * Engine stand-in (part of libsempire.so): the natives of the game's Twitter, Weibo and mixi
 * delegates (com.fenvimex.samuraiempire.social). Each one records its call and returns.
 */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_TwitterDelegate_onLoginResult(JNIEnv *env, jclass cls, jint code)
{
    engine_call(env, "TwitterDelegate.onLoginResult(%d)", code);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_TwitterDelegate_onSendMessageResult(JNIEnv *env, jclass cls, jint code, jint errorCode)
{
    engine_call(env, "TwitterDelegate.onSendMessageResult(%d, %d)", code, errorCode);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_TwitterDelegate_onGetFriendResult(JNIEnv *env, jclass cls, jint code)
{
    engine_call(env, "TwitterDelegate.onGetFriendResult(%d)", code);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_WeiboDelegate_onLoginResult(JNIEnv *env, jclass cls, jint code)
{
    engine_call(env, "WeiboDelegate.onLoginResult(%d)", code);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_WeiboDelegate_onSendMessageResult(JNIEnv *env, jclass cls, jint code)
{
    engine_call(env, "WeiboDelegate.onSendMessageResult(%d)", code);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_WeiboDelegate_onGetFriendResult(JNIEnv *env, jclass cls, jint code)
{
    engine_call(env, "WeiboDelegate.onGetFriendResult(%d)", code);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_MixiDelegate_onLoginResult(JNIEnv *env, jclass cls, jint code)
{
    engine_call(env, "MixiDelegate.onLoginResult(%d)", code);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_MixiDelegate_onSendMessageResult(JNIEnv *env, jclass cls, jint code)
{
    engine_call(env, "MixiDelegate.onSendMessageResult(%d)", code);
}

JNIEXPORT void JNICALL Java_com_fenvimex_samuraiempire_social_MixiDelegate_onGetFriendResult(JNIEnv *env, jclass cls, jint code)
{
    engine_call(env, "MixiDelegate.onGetFriendResult(%d)", code);
}
