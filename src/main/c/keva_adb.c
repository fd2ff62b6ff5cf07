/*
 * libkeva_adb.so: the SPAKE2 exchange of ADB pairing for
 * com.bririlor.bririlor.phoneuse.adb.JniSpake2, over BoringSSL's SPAKE2 (curve25519.h).
 * Role 0 is the client (SPAKE2's alice), 1 the server (bob), as adbd pairs them.
 */
#include <jni.h>
#include <stdint.h>
#include <openssl/curve25519.h>
#include <openssl/mem.h>

#define JNI_FN(name) Java_com_bririlor_bririlor_phoneuse_adb_JniSpake2_##name

JNIEXPORT jlong JNICALL JNI_FN(nativeCreate)(JNIEnv *env, jobject self, jint role,
                                             jbyteArray my_name, jbyteArray their_name) {
    jsize my_len = (*env)->GetArrayLength(env, my_name);
    jsize their_len = (*env)->GetArrayLength(env, their_name);
    jbyte *mine = (*env)->GetByteArrayElements(env, my_name, NULL);
    jbyte *theirs = (*env)->GetByteArrayElements(env, their_name, NULL);
    SPAKE2_CTX *ctx = NULL;
    if (mine != NULL && theirs != NULL) {
        ctx = SPAKE2_CTX_new(role == 0 ? spake2_role_alice : spake2_role_bob,
                             (const uint8_t *) mine, (size_t) my_len,
                             (const uint8_t *) theirs, (size_t) their_len);
    }
    if (mine != NULL) (*env)->ReleaseByteArrayElements(env, my_name, mine, JNI_ABORT);
    if (theirs != NULL) (*env)->ReleaseByteArrayElements(env, their_name, theirs, JNI_ABORT);
    return (jlong) (intptr_t) ctx;
}

/* A Java byte array holding out[0..len), or NULL. */
static jbyteArray to_array(JNIEnv *env, const uint8_t *out, size_t len) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) len);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) out);
    return array;
}

JNIEXPORT jbyteArray JNICALL JNI_FN(nativeGenerateMessage)(JNIEnv *env, jobject self, jlong handle,
                                                           jbyteArray password) {
    SPAKE2_CTX *ctx = (SPAKE2_CTX *) (intptr_t) handle;
    if (ctx == NULL) return NULL;
    uint8_t message[SPAKE2_MAX_MSG_SIZE];
    size_t message_len = 0;
    jsize password_len = (*env)->GetArrayLength(env, password);
    jbyte *secret = (*env)->GetByteArrayElements(env, password, NULL);
    if (secret == NULL) return NULL;
    int ok = SPAKE2_generate_msg(ctx, message, &message_len, sizeof(message),
                                 (const uint8_t *) secret, (size_t) password_len);
    OPENSSL_cleanse(secret, (size_t) password_len);
    (*env)->ReleaseByteArrayElements(env, password, secret, JNI_ABORT);
    return ok ? to_array(env, message, message_len) : NULL;
}

JNIEXPORT jbyteArray JNICALL JNI_FN(nativeProcessMessage)(JNIEnv *env, jobject self, jlong handle,
                                                          jbyteArray peer_message) {
    SPAKE2_CTX *ctx = (SPAKE2_CTX *) (intptr_t) handle;
    if (ctx == NULL) return NULL;
    uint8_t key[SPAKE2_MAX_KEY_SIZE];
    size_t key_len = 0;
    jsize peer_len = (*env)->GetArrayLength(env, peer_message);
    jbyte *peer = (*env)->GetByteArrayElements(env, peer_message, NULL);
    if (peer == NULL) return NULL;
    int ok = SPAKE2_process_msg(ctx, key, &key_len, sizeof(key),
                                (const uint8_t *) peer, (size_t) peer_len);
    (*env)->ReleaseByteArrayElements(env, peer_message, peer, JNI_ABORT);
    jbyteArray result = ok ? to_array(env, key, key_len) : NULL;
    OPENSSL_cleanse(key, sizeof(key));
    return result;
}

JNIEXPORT void JNICALL JNI_FN(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
    SPAKE2_CTX_free((SPAKE2_CTX *) (intptr_t) handle);
}
