/*
 * Stand-in for the native library "main" (libmain.so) of the Android app: the P2P engine, its
 * crypto hooks, the media codecs and the image converters that PlatformWrapper, app/codec and
 * DetectionBasedTracker call through JNI. Plain C, built for the JVM that hosts the app here
 * (x86_64 or aarch64 Linux). Shared declarations of the three source files.
 */
#ifndef WVX_COMMON_H
#define WVX_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <stddef.h>

#define PW_CLASS "com/veldevo/welvorix/android/PlatformWrapper"

/* Every native object is reached through a numeric handle taken from one counter. */
enum obj_kind {
    K_WELVORIX = 1, K_TASK, K_UDP, K_SOCKET_LISTENER, K_PACKET, K_NETWORK, K_QUERY, K_MELVOVIA,
    K_SEND_LISTENER, K_AV_PACKET, K_OPUS_ENC, K_OPUS_DEC, K_RESAMPLER, K_VP8_ENC, K_VP8_DEC,
    K_VPX_IMAGE, K_FILE, K_CRYPT_DATA
};

typedef struct obj {
    int kind;
    int refs;
    int64_t handle;
    void (*destroy)(struct obj *o);
} obj;

int64_t reg_put(obj *o, int kind, void (*destroy)(obj *));
obj *reg_get(int64_t handle, int kind);      /* adds a reference, NULL if absent or of another kind */
obj *reg_take(int64_t handle, int kind);     /* removes the handle; the caller owns one reference */
void obj_put(obj *o);                         /* drops a reference */

/* Java helpers */
extern JavaVM *g_vm;
void remember_pw(JNIEnv *env, jclass clazz);
jclass pw_class(JNIEnv *env);
int java_failed(JNIEnv *env);                 /* prints and clears a pending Java exception */
char *jstr_dup(JNIEnv *env, jstring s);       /* malloc'd UTF-8 copy, "" for null */
int64_t now_ms(void);

#endif
