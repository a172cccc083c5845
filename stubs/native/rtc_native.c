/*
 * Stand-in for the native media library lib_RongRTC_so: the JNI side of the native methods that
 * the SDK's Java classes declare.
 *
 * - The frame encryptors and decryptors (cn.rongcloud.rtc.crypto): each constructor call makes a
 *   native object and stores its handle (non-zero) in the Java object's handle field; release
 *   frees it and clears the field. The stand-in media path carries no frames, so the objects only
 *   remember what they are.
 * - CustomAudioRecord (cn.rongcloud.rtc.core.audio): the recording side of the audio device. For
 *   each native recorder handle it caches the address and size of the direct capture buffer and
 *   counts the bytes recorded into it. Handles are only used as keys, never read as
 *   pointers, so any value the Java side sets works.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---- frame encryptors and decryptors ---- */

enum crypto_kind {
    AUDIO_ENCRYPTOR = 1,
    VIDEO_ENCRYPTOR,
    AUDIO_DECRYPTOR,
    VIDEO_DECRYPTOR
};

struct frame_crypto {
    enum crypto_kind kind;
};

/* Makes the native object and stores its handle in the named long field of thiz. */
static void create_crypto(JNIEnv *env, jobject thiz, const char *field, enum crypto_kind kind) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "J");
    struct frame_crypto *crypto;
    if (id == NULL) {
        return; /* NoSuchFieldError is pending */
    }
    crypto = malloc(sizeof(*crypto));
    if (crypto == NULL) {
        return;
    }
    crypto->kind = kind;
    (*env)->SetLongField(env, thiz, id, (jlong) (intptr_t) crypto);
}

/* Frees the object of this handle and clears the field when it still holds the handle. */
static void release_crypto(JNIEnv *env, jobject thiz, const char *field, jlong handle) {
    jclass cls;
    jfieldID id;
    if (handle == 0) {
        return;
    }
    free((void *) (intptr_t) handle);
    cls = (*env)->GetObjectClass(env, thiz);
    id = (*env)->GetFieldID(env, cls, field, "J");
    if (id != NULL && (*env)->GetLongField(env, thiz, id) == handle) {
        (*env)->SetLongField(env, thiz, id, 0);
    }
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_crypto_CustomAudioFrameEncryptor_nativeCustomAudioFrameEncryptor(JNIEnv *env, jobject thiz) {
    create_crypto(env, thiz, "nativeAudioFrameEncryptor", AUDIO_ENCRYPTOR);
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_crypto_CustomAudioFrameEncryptor_release(JNIEnv *env, jobject thiz, jlong handle) {
    release_crypto(env, thiz, "nativeAudioFrameEncryptor", handle);
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_crypto_CustomVideoFrameEncryptor_nativeCustomVideoFrameEncryptor(JNIEnv *env, jobject thiz) {
    create_crypto(env, thiz, "nativeVideoFrameEncryptor", VIDEO_ENCRYPTOR);
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_crypto_CustomVideoFrameEncryptor_release(JNIEnv *env, jobject thiz, jlong handle) {
    release_crypto(env, thiz, "nativeVideoFrameEncryptor", handle);
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_crypto_CustomAudioFrameDecryptor_nativeCustomAudioFrameDecryptor(JNIEnv *env, jobject thiz) {
    create_crypto(env, thiz, "nativeAudioFrameDecryptor", AUDIO_DECRYPTOR);
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_crypto_CustomAudioFrameDecryptor_release(JNIEnv *env, jobject thiz, jlong handle) {
    release_crypto(env, thiz, "nativeAudioFrameDecryptor", handle);
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_crypto_CustomVideoFrameDecryptor_nativeCustomVideoFrameDecryptor(JNIEnv *env, jobject thiz) {
    create_crypto(env, thiz, "nativeVideoFrameDecryptor", VIDEO_DECRYPTOR);
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_crypto_CustomVideoFrameDecryptor_release(JNIEnv *env, jobject thiz, jlong handle) {
    release_crypto(env, thiz, "nativeVideoFrameDecryptor", handle);
}

/* ---- audio recording ---- */

#define MAX_RECORDERS 8

struct recorder {
    int used;
    jlong handle;
    void *buffer;          /* cached address of the direct capture buffer */
    jlong capacity;        /* its size in bytes */
    jlong recorded_bytes;  /* bytes reported since the buffer was cached */
};

static struct recorder recorders[MAX_RECORDERS];
static int next_slot;
static pthread_mutex_t recorders_lock = PTHREAD_MUTEX_INITIALIZER;

/* The entry of this handle; with create set, a new one (the oldest slot is reused when all are
 * taken). Called with recorders_lock held. */
static struct recorder *find_recorder(jlong handle, int create) {
    int i;
    struct recorder *r;
    for (i = 0; i < MAX_RECORDERS; i++) {
        if (recorders[i].used && recorders[i].handle == handle) {
            return &recorders[i];
        }
    }
    if (!create) {
        return NULL;
    }
    r = &recorders[next_slot];
    next_slot = (next_slot + 1) % MAX_RECORDERS;
    memset(r, 0, sizeof(*r));
    r->used = 1;
    r->handle = handle;
    return r;
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_core_audio_CustomAudioRecord_nativeCacheDirectBufferAddress(
        JNIEnv *env, jobject thiz, jlong handle, jobject byte_buffer) {
    void *address = (*env)->GetDirectBufferAddress(env, byte_buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, byte_buffer);
    struct recorder *r;
    pthread_mutex_lock(&recorders_lock);
    r = find_recorder(handle, 1);
    r->buffer = address;
    r->capacity = capacity < 0 ? 0 : capacity;
    r->recorded_bytes = 0;
    pthread_mutex_unlock(&recorders_lock);
}

JNIEXPORT void JNICALL
Java_cn_rongcloud_rtc_core_audio_CustomAudioRecord_nativeDataIsRecorded(
        JNIEnv *env, jobject thiz, jlong handle, jint bytes) {
    struct recorder *r;
    pthread_mutex_lock(&recorders_lock);
    r = find_recorder(handle, 0);
    /* Only data inside the cached buffer counts; nothing is counted before a buffer is cached. */
    if (r != NULL && r->buffer != NULL && bytes > 0 && bytes <= r->capacity) {
        r->recorded_bytes += bytes;
    }
    pthread_mutex_unlock(&recorders_lock);
}
