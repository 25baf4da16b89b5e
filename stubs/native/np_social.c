/* Engine stand-in (libsempire): the natives of the NP platform's SocialManagerListenerNative (the
 * social layer's results for a native game). Each call prints one line through engine_call: the
 * network (SnsType ordinal, -1 for a null manager), the ResultCode ordinal and what the game reads
 * of the result (user id and name, list sizes, the invite's id; -1 or null when absent). */
#include "engine.h"

#define NP_SOCIAL(m) Java_com_fenvimex_platform_social_SocialManagerListenerNative_##m

static int np_ordinal(JNIEnv *env, jobject e) {
    if (e == NULL) return -1;
    jclass cls = (*env)->GetObjectClass(env, e);
    return (int) (*env)->CallIntMethod(env, e, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
}

static int np_type(JNIEnv *env, jobject manager) {
    if (manager == NULL) return -1;
    jclass cls = (*env)->GetObjectClass(env, manager);
    jmethodID m = (*env)->GetMethodID(env, cls, "getType", "()Lcom/fenvimex/platform/social/SocialManager$SnsType;");
    return np_ordinal(env, (*env)->CallObjectMethod(env, manager, m));
}

static int np_size(JNIEnv *env, jobject list) {
    if (list == NULL) return -1;
    jclass cls = (*env)->GetObjectClass(env, list);
    return (int) (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, cls, "size", "()I"));
}

/* The String field of obj, as a C string for engine_free; "null" when obj or the field is null. */
static char *np_field(JNIEnv *env, jobject obj, const char *name) {
    jstring s = NULL;
    if (obj != NULL) {
        jclass cls = (*env)->GetObjectClass(env, obj);
        s = (jstring) (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
    }
    return engine_str(env, s);
}

JNIEXPORT void JNICALL NP_SOCIAL(onLoginCompleted)(JNIEnv *env, jobject self, jobject manager, jobject code, jobject user) {
    char *id = np_field(env, user, "userId"), *name = np_field(env, user, "name");
    engine_call(env, "SocialManagerListenerNative.onLoginCompleted(%d, %d, %s, %s)", np_type(env, manager), np_ordinal(env, code), id, name);
    engine_free(id);
    engine_free(name);
}

JNIEXPORT void JNICALL NP_SOCIAL(onLogoutCompleted)(JNIEnv *env, jobject self, jobject manager, jobject code) {
    engine_call(env, "SocialManagerListenerNative.onLogoutCompleted(%d, %d)", np_type(env, manager), np_ordinal(env, code));
}

JNIEXPORT void JNICALL NP_SOCIAL(onFriendListCompleted)(JNIEnv *env, jobject self, jobject manager, jobject code, jobject list) {
    engine_call(env, "SocialManagerListenerNative.onFriendListCompleted(%d, %d, %d)", np_type(env, manager), np_ordinal(env, code), np_size(env, list));
}

JNIEXPORT void JNICALL NP_SOCIAL(onPublishFeedCompleted)(JNIEnv *env, jobject self, jobject manager, jobject code) {
    engine_call(env, "SocialManagerListenerNative.onPublishFeedCompleted(%d, %d)", np_type(env, manager), np_ordinal(env, code));
}

JNIEXPORT void JNICALL NP_SOCIAL(onInviteUserCompleted)(JNIEnv *env, jobject self, jobject manager, jobject code, jobject invite) {
    char *id = np_field(env, invite, "id");
    engine_call(env, "SocialManagerListenerNative.onInviteUserCompleted(%d, %d, %s)", np_type(env, manager), np_ordinal(env, code), id);
    engine_free(id);
}

JNIEXPORT void JNICALL NP_SOCIAL(onInviteListCompleted)(JNIEnv *env, jobject self, jobject manager, jobject code, jobject list) {
    engine_call(env, "SocialManagerListenerNative.onInviteListCompleted(%d, %d, %d)", np_type(env, manager), np_ordinal(env, code), np_size(env, list));
}

JNIEXPORT void JNICALL NP_SOCIAL(onRemoveInviteCompleted)(JNIEnv *env, jobject self, jobject manager, jobject code) {
    engine_call(env, "SocialManagerListenerNative.onRemoveInviteCompleted(%d, %d)", np_type(env, manager), np_ordinal(env, code));
}
