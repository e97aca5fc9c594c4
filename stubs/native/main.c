/*
 * Stand-in for the native library "main": the P2P engine behind PlatformWrapper.
 *
 * There is no real engine or server here. The stand-in keeps the engine's own state (networks,
 * peers heard from, queries, pending sends) behind numeric handles from one counter and drives
 * the app's Java side the way the engine does: it builds the WelvorixWrapper with its polling,
 * timeout and call-polling tasks, runs network, query, TSD and handshake work through the Java
 * tasks and executors, and sends and receives every datagram through the Java UDP layer
 * (UdpTransmission and DatagramUDPSocketWrapper).
 *
 * Datagrams go to the server endpoint named by createWelvorix (packetUrl host, port of the URL or
 * melvoViaPort), which relays them to the other members; TSD keep-alives go to the handshake
 * endpoint and relay handshakes to the melvoVia endpoint. Only datagrams that really arrive are
 * reported to the app: nothing answers on a peer's behalf. A datagram is a 44-byte header
 * ("WVX1", kind, network type, flags, priority, network id, sender, target, query id, payload
 * length; big-endian) and a payload of typed fields.
 */
#include "common.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define PW(name) Java_com_veldevo_welvorix_android_PlatformWrapper_##name

/* ================================================================ registry */

#define BUCKETS 1024

typedef struct entry { struct entry *next; obj *o; } entry;

static pthread_mutex_t reg_mu = PTHREAD_MUTEX_INITIALIZER;
static entry *table[BUCKETS];
static int64_t next_handle = 0;

int64_t reg_put(obj *o, int kind, void (*destroy)(obj *)) {
    entry *e = malloc(sizeof *e);
    pthread_mutex_lock(&reg_mu);
    o->kind = kind;
    o->refs = 1;
    o->destroy = destroy;
    o->handle = ++next_handle;
    e->o = o;
    e->next = table[o->handle % BUCKETS];
    table[o->handle % BUCKETS] = e;
    pthread_mutex_unlock(&reg_mu);
    return o->handle;
}

obj *reg_get(int64_t handle, int kind) {
    if (handle <= 0) return NULL;
    obj *r = NULL;
    pthread_mutex_lock(&reg_mu);
    for (entry *e = table[handle % BUCKETS]; e; e = e->next)
        if (e->o->handle == handle) {
            if (e->o->kind == kind) { r = e->o; r->refs++; }
            break;
        }
    pthread_mutex_unlock(&reg_mu);
    return r;
}

obj *reg_take(int64_t handle, int kind) {
    if (handle <= 0) return NULL;
    obj *r = NULL;
    pthread_mutex_lock(&reg_mu);
    for (entry **pp = &table[handle % BUCKETS]; *pp; pp = &(*pp)->next)
        if ((*pp)->o->handle == handle) {
            if ((*pp)->o->kind == kind) {
                entry *e = *pp;
                r = e->o;
                *pp = e->next;
                free(e);
            }
            break;
        }
    pthread_mutex_unlock(&reg_mu);
    return r;
}

void obj_put(obj *o) {
    if (!o) return;
    pthread_mutex_lock(&reg_mu);
    int left = --o->refs;
    pthread_mutex_unlock(&reg_mu);
    if (left == 0 && o->destroy) o->destroy(o);
}

static void drop_handle(int64_t h, int kind) {
    obj *o = reg_take(h, kind);
    if (o) obj_put(o);
}

static void free_plain(obj *o) { free(o); }

/* ================================================================ Java helpers */

JavaVM *g_vm;
static jclass g_pw;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

void remember_pw(JNIEnv *env, jclass clazz) {
    if (!g_pw && clazz) g_pw = (*env)->NewGlobalRef(env, clazz);
}

jclass pw_class(JNIEnv *env) {
    if (!g_pw) {
        jclass c = (*env)->FindClass(env, PW_CLASS);
        if (!c) { java_failed(env); return NULL; }
        remember_pw(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return g_pw;
}

int java_failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

char *jstr_dup(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jmethodID pw_method(JNIEnv *env, const char *name, const char *sig) {
    jclass c = pw_class(env);
    if (!c) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (!m) java_failed(env);
    return m;
}

/* Calls a static void method of PlatformWrapper; a Java exception is printed and cleared. */
static void call_void(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID m = pw_method(env, name, sig);
    if (!m) return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, g_pw, m, ap);
    va_end(ap);
    java_failed(env);
}

static jobject call_obj(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID m = pw_method(env, name, sig);
    if (!m) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, g_pw, m, ap);
    va_end(ap);
    if (java_failed(env)) return NULL;
    return r;
}

static jint call_int(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID m = pw_method(env, name, sig);
    if (!m) return 0;
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallStaticIntMethodV(env, g_pw, m, ap);
    va_end(ap);
    if (java_failed(env)) return 0;
    return r;
}

static jobject global_of(JNIEnv *env, jobject local) {
    if (!local) return NULL;
    jobject g = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return g;
}

/* ================================================================ engine state */

typedef struct { char host[256]; int port; } endpoint;

typedef struct {
    int64_t id;
    uint8_t type;
    int64_t handle;          /* K_NETWORK handle given to the Java NetworkKey */
    jobject javaObj;         /* NetworkKey */
    char *message;
    int created, isLocal;
    int64_t lastPoll;
} network;

typedef struct {
    int64_t id, netId;
    uint8_t netType;
    endpoint from;
    int64_t lastSeen;
} peer;

typedef struct { int64_t netId; int force, cluster, relayJackable; } pending_enter;

typedef struct {
    obj o;
    pthread_mutex_t mu;
    int64_t engineId;
    endpoint server, handshake, relay;
    char *serverKey;
    int serverVersion;
    jobject wrapper, udp, sock, netPoll;
    int64_t hUdp, hListener, hPolling, hTimeout, hPollCall, hNetPoll, hPoll, hTsd;
    int udpPort;
    int started, loggedIn, stopped, tsdDisabled;
    network *nets; int nNets;
    peer *peers; int nPeers;
    pending_enter *pend; int nPend;
    int64_t *melvo; int nMelvo;           /* running handshake tasks */
    int64_t (*asked)[2]; int nAsked;      /* room id, network its posted files were last asked for in */
    int callPoll; int64_t callNetId; char *callMessage;
    uint32_t seq;
} welvorix;

void melvo_cancel(JNIEnv *env, int64_t h);

/* Objects that only name their engine: tasks, the UDP transmission, the socket listener, networks. */
typedef struct { obj o; int64_t w; int64_t netId; uint8_t type; } engine_ref;

static int64_t new_engine_ref(int kind, int64_t w, int64_t netId, uint8_t type) {
    engine_ref *r = calloc(1, sizeof *r);
    r->w = w;
    r->netId = netId;
    r->type = type;
    return reg_put(&r->o, kind, free_plain);
}

static welvorix *engine_of(int64_t h, int kind) {
    engine_ref *r = (engine_ref *) reg_get(h, kind);
    if (!r) return NULL;
    int64_t w = r->w;
    obj_put(&r->o);
    return (welvorix *) reg_get(w, K_WELVORIX);
}

static welvorix *engine(int64_t h) { return (welvorix *) reg_get(h, K_WELVORIX); }
static void engine_put(welvorix *w) { if (w) obj_put(&w->o); }

/* A local reference to one of the engine's Java objects, taken under the engine lock. */
static jobject local_of(JNIEnv *env, welvorix *w, jobject *field) {
    pthread_mutex_lock(&w->mu);
    jobject r = *field ? (*env)->NewLocalRef(env, *field) : NULL;
    pthread_mutex_unlock(&w->mu);
    return r;
}

static network *net_find(welvorix *w, int64_t id) {
    for (int i = 0; i < w->nNets; i++) if (w->nets[i].id == id) return &w->nets[i];
    return NULL;
}

/*
 * Whether the engine is in the network. A query or answer task queued before an exit checks it when
 * it runs: sent after the exit, it would make the others count this engine in the network again.
 */
static int in_network(welvorix *w, int64_t id) {
    pthread_mutex_lock(&w->mu);
    int in = net_find(w, id) != NULL;
    pthread_mutex_unlock(&w->mu);
    return in;
}

static uint8_t net_type(welvorix *w, int64_t id) {
    pthread_mutex_lock(&w->mu);
    network *n = net_find(w, id);
    uint8_t t = n ? n->type : (w->callPoll && w->callNetId == id ? 2 : 1);
    pthread_mutex_unlock(&w->mu);
    return t;
}

static void parse_endpoint(const char *url, int defaultPort, endpoint *ep) {
    memset(ep, 0, sizeof *ep);
    if (!url || !*url) return;
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    size_t n = strcspn(p, "/?#");
    char hostport[256];
    if (n >= sizeof hostport) n = sizeof hostport - 1;
    memcpy(hostport, p, n);
    hostport[n] = 0;
    char *colon = hostport[0] == '[' ? strstr(hostport, "]:") : strrchr(hostport, ':');
    int port = defaultPort;
    if (colon) {
        if (hostport[0] == '[') colon++;
        *colon = 0;
        port = atoi(colon + 1);
    }
    char *host = hostport;
    if (host[0] == '[') { host++; char *e = strchr(host, ']'); if (e) *e = 0; }
    if (!*host || port <= 0 || port > 65535) return;
    snprintf(ep->host, sizeof ep->host, "%s", host);
    ep->port = port;
}

/* ================================================================ datagrams */

enum {
    /* control */
    D_LOGIN = 1, D_NCON, D_EXIT, D_NET_POLL, D_SERVER_POLL, D_TSD_HELLO, D_TSD_POLL, D_CALL_POLL,
    D_HANDSHAKE, D_HANDSHAKE_ACK, D_RELAY_HANDSHAKE, D_RELAY_ACK, D_MAIN_NET, D_QUERY, D_SEARCH_PHONE,
    /* room packets with a body */
    D_TEXT = 32, D_STAMP, D_IMAGE, D_FILE, D_LOCATION, D_CONTACT, D_DELETE, D_SETTING, D_TRANSFER,
    D_QUESTIONNAIRE, D_QUESTIONNAIRE_ANSWER, D_VOTE, D_COMPLETION, D_NON_POSSESSION, D_READ,
    D_ROOM_ENTRY, D_CAST_FINISH,
    /* media and data */
    D_AUDIO = 64, D_HERO_AUDIO, D_VIDEO, D_HERO_VIDEO, D_FILE_DATA, D_IMAGE_DATA,
    /* queries (the response carries the same kind with F_RESPONSE) */
    Q_CAST_CHECK = 96, Q_CAST_FINISH, Q_CHATLOG, Q_CURTAIN, Q_FILEDATA_NONE, Q_HERO_CAST_START,
    Q_FILE_CANCEL_RECLAIM, Q_FILE_CANCEL, Q_FILE_CHECK, Q_FILE_INVITE, Q_FILE_REQUEST, Q_FILE_THUMB_CHECK,
    Q_IMAGE_CANCEL_RECLAIM, Q_IMAGE_CHECK, Q_IMAGE_REQUEST, Q_ROOM_CHECK, Q_VIDEO_CAST_FINISH,
    Q_GOT_REQUEST_IMAGE
};

#define F_RESPONSE 1
#define HEADER 44
#define MAX_DATAGRAM 65000

typedef struct { uint8_t *p; size_t n, cap; } buf;

static void b_need(buf *b, size_t more) {
    if (b->n + more <= b->cap) return;
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->n + more) cap *= 2;
    b->p = realloc(b->p, cap);
    b->cap = cap;
}
static void b_u8(buf *b, uint8_t v) { b_need(b, 1); b->p[b->n++] = v; }
static void b_i32(buf *b, int32_t v) { for (int i = 3; i >= 0; i--) b_u8(b, (uint8_t) ((uint32_t) v >> (8 * i))); }
static void b_i64(buf *b, int64_t v) { for (int i = 7; i >= 0; i--) b_u8(b, (uint8_t) ((uint64_t) v >> (8 * i))); }
static void b_raw(buf *b, const void *p, size_t n) { b_need(b, n); memcpy(b->p + b->n, p, n); b->n += n; }
static void b_bytes(buf *b, const void *p, int32_t n) { b_i32(b, n); if (n > 0) b_raw(b, p, (size_t) n); }
static void b_str(buf *b, const char *s) { b_bytes(b, s, (int32_t) strlen(s)); }
static void b_jstr(JNIEnv *env, buf *b, jstring s) { char *c = jstr_dup(env, s); b_str(b, c); free(c); }
static void b_jbytes(JNIEnv *env, buf *b, jbyteArray a, jint len) {
    jint n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (len < 0 || len > n) len = n;
    b_i32(b, len);
    if (len > 0) { b_need(b, (size_t) len); (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) (b->p + b->n)); b->n += (size_t) len; }
}
static void b_jints(JNIEnv *env, buf *b, jintArray a) {
    jint n = a ? (*env)->GetArrayLength(env, a) : 0;
    b_i32(b, n);
    if (n > 0) {
        jint *v = (*env)->GetIntArrayElements(env, a, NULL);
        for (jint i = 0; i < n; i++) b_i32(b, v[i]);
        (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
    }
}

static void b_header(buf *b, uint8_t kind, uint8_t netType, uint8_t flags, uint8_t prio, int64_t netId,
                     int64_t sender, int64_t target, int64_t qid) {
    b_raw(b, "WVX1", 4);
    b_u8(b, kind); b_u8(b, netType); b_u8(b, flags); b_u8(b, prio);
    b_i64(b, netId); b_i64(b, sender); b_i64(b, target); b_i64(b, qid);
    b_i32(b, 0); /* payload length, set by b_finish */
}

static void b_finish(buf *b) {
    uint32_t n = (uint32_t) (b->n - HEADER);
    for (int i = 0; i < 4; i++) b->p[40 + i] = (uint8_t) (n >> (8 * (3 - i)));
}

typedef struct { const uint8_t *p; size_t n, at; int bad; } rd;

static int64_t r_int(rd *r, int bytes) {
    if (r->at + (size_t) bytes > r->n) { r->bad = 1; return 0; }
    uint64_t v = 0;
    for (int i = 0; i < bytes; i++) v = v << 8 | r->p[r->at++];
    if (bytes == 4) return (int32_t) (uint32_t) v;
    if (bytes == 1) return (uint8_t) v;
    return (int64_t) v;
}
static int64_t r_i64(rd *r) { return r_int(r, 8); }
static int32_t r_i32(rd *r) { return (int32_t) r_int(r, 4); }
static const uint8_t *r_bytes(rd *r, int32_t *len) {
    *len = r_i32(r);
    if (r->bad || *len < 0 || r->at + (size_t) *len > r->n) { r->bad = 1; *len = 0; return NULL; }
    const uint8_t *p = r->p + r->at;
    r->at += (size_t) *len;
    return p;
}
/* malloc'd, NUL-terminated */
static char *r_str(rd *r) {
    int32_t n;
    const uint8_t *p = r_bytes(r, &n);
    char *s = malloc((size_t) n + 1);
    if (n > 0) memcpy(s, p, (size_t) n);
    s[n] = 0;
    return s;
}

typedef struct {
    uint8_t kind, netType, flags, prio;
    int64_t netId, sender, target, qid;
    rd payload;
} dgram;

static int parse_dgram(const uint8_t *p, size_t n, dgram *d) {
    if (n < HEADER || memcmp(p, "WVX1", 4) != 0) return 0;
    rd h = {p, n, 4, 0};
    d->kind = (uint8_t) r_int(&h, 1); d->netType = (uint8_t) r_int(&h, 1);
    d->flags = (uint8_t) r_int(&h, 1); d->prio = (uint8_t) r_int(&h, 1);
    d->netId = r_i64(&h); d->sender = r_i64(&h); d->target = r_i64(&h); d->qid = r_i64(&h);
    uint32_t len = (uint32_t) r_i32(&h);
    if (h.bad || len != n - HEADER) return 0;
    if (d->netType != 1 && d->netType != 2) return 0;
    d->payload = (rd) {p + HEADER, len, 0, 0};
    return 1;
}

/* A datagram handed to the Java UDP layer, or received from it. */
typedef struct {
    obj o;
    int64_t w;
    endpoint to;             /* destination, or the source of a received datagram */
    uint8_t *data;
    int len;
    uint8_t netType;
    int64_t listener;        /* K_SEND_LISTENER fired once the datagram is sent */
} packet;

static void free_packet(obj *o) {
    packet *p = (packet *) o;
    if (p->listener) drop_handle(p->listener, K_SEND_LISTENER);
    free(p->data);
    free(p);
}

/* Queues a datagram on the engine's UdpTransmission. Consumes b. */
static void send_dgram(JNIEnv *env, welvorix *w, const endpoint *to, buf *b, int priority, int64_t listener) {
    b_finish(b);
    jobject udp = local_of(env, w, &w->udp);
    if (!udp || !to->host[0] || b->n > MAX_DATAGRAM) {
        if (udp) (*env)->DeleteLocalRef(env, udp);
        if (listener) drop_handle(listener, K_SEND_LISTENER);
        free(b->p);
        return;
    }
    packet *p = calloc(1, sizeof *p);
    p->w = w->o.handle;
    p->to = *to;
    p->data = b->p;
    p->len = (int) b->n;
    p->netType = b->p[5];
    p->listener = listener;
    jlong h = reg_put(&p->o, K_PACKET, free_packet);
    call_void(env, "sendUDPTransmission", "(Ljava/lang/Object;JZ)V", udp, h, (jboolean) (priority ? JNI_TRUE : JNI_FALSE));
    (*env)->DeleteLocalRef(env, udp);
}

static buf new_dgram(welvorix *w, uint8_t kind, uint8_t netType, int64_t netId, int64_t target, int64_t qid) {
    buf b = {0};
    b_header(&b, kind, netType, 0, 1, netId, w->engineId, target, qid);
    return b;
}

static uint32_t next_seq(welvorix *w) {
    pthread_mutex_lock(&w->mu);
    uint32_t s = ++w->seq;
    pthread_mutex_unlock(&w->mu);
    return s;
}

/* ================================================================ send listeners */

enum { L_POSTS, L_FILE, L_IMAGE };

typedef struct {
    obj o;
    int type;
    int64_t roomId;
    int32_t *postIds; int nPostIds;
    int32_t postId;
    int hasCirculation;
} send_listener;

static void free_listener(obj *o) {
    send_listener *l = (send_listener *) o;
    free(l->postIds);
    free(l);
}

/* Tells the app that the data the listener stands for has been sent, then frees it. */
static void fire_listener(JNIEnv *env, int64_t h) {
    send_listener *l = (send_listener *) reg_take(h, K_SEND_LISTENER);
    if (!l) return;
    if (l->type == L_POSTS) {
        jintArray ids = (*env)->NewIntArray(env, l->nPostIds);
        if (ids) {
            (*env)->SetIntArrayRegion(env, ids, 0, l->nPostIds, l->postIds);
            call_void(env, "removeSendDataWelvorixLogic", "(J[I)V", (jlong) l->roomId, ids);
            (*env)->DeleteLocalRef(env, ids);
        }
    } else {
        call_void(env, l->type == L_FILE ? "removeSendFileDataWelvorixLogic" : "removeSendImageDataWelvorixLogic",
                  "(JIZ)V", (jlong) l->roomId, (jint) l->postId, JNI_FALSE);
    }
    obj_put(&l->o);
}

JNIEXPORT jlong JNICALL PW(nativeCreateSendCompletionDataListener)(JNIEnv *env, jclass cl, jlong roomId, jintArray postIds) {
    remember_pw(env, cl);
    send_listener *l = calloc(1, sizeof *l);
    l->type = L_POSTS;
    l->roomId = roomId;
    l->nPostIds = postIds ? (*env)->GetArrayLength(env, postIds) : 0;
    l->postIds = malloc(sizeof(int32_t) * (size_t) (l->nPostIds + 1));
    if (l->nPostIds > 0) (*env)->GetIntArrayRegion(env, postIds, 0, l->nPostIds, l->postIds);
    return reg_put(&l->o, K_SEND_LISTENER, free_listener);
}

static jlong new_item_listener(int type, jlong roomId, jint postId, jboolean hasCirculation) {
    send_listener *l = calloc(1, sizeof *l);
    l->type = type;
    l->roomId = roomId;
    l->postId = postId;
    l->hasCirculation = hasCirculation;
    return reg_put(&l->o, K_SEND_LISTENER, free_listener);
}

JNIEXPORT jlong JNICALL PW(nativeCreateSendFileCompletionDataListener)(JNIEnv *env, jclass cl, jlong roomId, jint postId, jboolean c) {
    remember_pw(env, cl);
    return new_item_listener(L_FILE, roomId, postId, c);
}

JNIEXPORT jlong JNICALL PW(nativeCreateSendImageCompletionDataListener)(JNIEnv *env, jclass cl, jlong roomId, jint postId, jboolean c) {
    remember_pw(env, cl);
    return new_item_listener(L_IMAGE, roomId, postId, c);
}

/* A listener handle (given with a datagram) fires when that datagram has been sent. */
JNIEXPORT void JNICALL PW(nativeOnSentPacketPacketSentListener)(JNIEnv *env, jclass cl, jlong listener) {
    remember_pw(env, cl);
    fire_listener(env, listener);
}

/* ================================================================ lifecycle */

static void free_engine(obj *o) {
    welvorix *w = (welvorix *) o;
    for (int i = 0; i < w->nNets; i++) free(w->nets[i].message);
    free(w->nets); free(w->peers); free(w->pend); free(w->melvo); free(w->asked);
    free(w->serverKey); free(w->callMessage);
    pthread_mutex_destroy(&w->mu);
    free(w);
}

static int64_t random_id(void) {
    uint64_t v = 0;
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(&v, sizeof v, 1, f) != 1) v = (uint64_t) now_ms() * 6364136223846793005ULL + (uint64_t) getpid();
    if (f) fclose(f);
    v &= 0x3fffffffffffffffULL;
    return (int64_t) (v ? v : 1);
}

enum { T_POLLING = 1, T_TIMEOUT, T_POLL_CALL, T_NET_POLL, T_POLL, T_TSD };

JNIEXPORT void JNICALL PW(Initialize)(JNIEnv *env, jclass cl) { remember_pw(env, cl); }

/*
 * Creates the engine and its Java WelvorixWrapper (which starts the polling, timeout and
 * call-polling tasks). Returns the engine handle, 0 if the Java side could not be built.
 */
JNIEXPORT jlong JNICALL PW(nativeCreateWelvorix)(JNIEnv *env, jclass cl, jstring packetUrl, jstring handShakeUrl,
                                                 jstring melvoViaUrl, jint melvoViaPort, jstring serverPublicKey,
                                                 jint serverVersion) {
    remember_pw(env, cl);
    welvorix *w = calloc(1, sizeof *w);
    pthread_mutex_init(&w->mu, NULL);
    w->engineId = random_id();
    /*
     * packetUrl names the server (a host, host:port or URL; the port defaults to melvoViaPort).
     * handShakeUrl and melvoViaUrl name the TSD and relay servers when they carry a port; other
     * text there means the same server (an empty handShakeUrl: no TSD server). A decimal
     * melvoViaUrl is this device's peer id.
     */
    char *s = jstr_dup(env, packetUrl), *hs = jstr_dup(env, handShakeUrl), *mv = jstr_dup(env, melvoViaUrl);
    parse_endpoint(s, melvoViaPort, &w->server);
    if (strchr(hs, ':')) parse_endpoint(hs, melvoViaPort, &w->handshake);
    else if (hs[0]) w->handshake = w->server;
    if (strchr(mv, ':')) parse_endpoint(mv, melvoViaPort, &w->relay);
    else w->relay = w->server;
    char *end = NULL;
    long long peerId = mv[0] ? strtoll(mv, &end, 10) : 0;
    if (end && *end == 0 && peerId > 0) w->engineId = peerId;
    free(s); free(hs); free(mv);
    w->serverKey = jstr_dup(env, serverPublicKey);
    w->serverVersion = serverVersion;
    int64_t h = reg_put(&w->o, K_WELVORIX, free_engine);
    w->hPolling = new_engine_ref(K_TASK, h, 0, T_POLLING);
    w->hTimeout = new_engine_ref(K_TASK, h, 0, T_TIMEOUT);
    w->hPollCall = new_engine_ref(K_TASK, h, 0, T_POLL_CALL);
    jobject polling = call_obj(env, "createPollingTask", "(J)Ljava/lang/Object;", (jlong) w->hPolling);
    jobject timeout = call_obj(env, "createTimeoutTask", "(J)Ljava/lang/Object;", (jlong) w->hTimeout);
    jobject pollCall = call_obj(env, "createPollingTaskForCall", "(J)Ljava/lang/Object;", (jlong) w->hPollCall);
    jobject wrapper = polling && timeout && pollCall
        ? call_obj(env, "createWelvorix", "(JLjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                   (jlong) h, polling, timeout, pollCall)
        : NULL;
    if (polling) (*env)->DeleteLocalRef(env, polling);
    if (timeout) (*env)->DeleteLocalRef(env, timeout);
    if (pollCall) (*env)->DeleteLocalRef(env, pollCall);
    if (!wrapper) {
        drop_handle(w->hPolling, K_TASK);
        drop_handle(w->hTimeout, K_TASK);
        drop_handle(w->hPollCall, K_TASK);
        drop_handle(h, K_WELVORIX);
        return 0;
    }
    w->wrapper = global_of(env, wrapper);
    return h;
}

/* Binds the UDP socket and starts the transmission threads, net polling, server polling and TSD. */
JNIEXPORT void JNICALL PW(nativeStartWelvorix)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    int go = !w->started && !w->stopped;
    if (go) w->started = 1;
    pthread_mutex_unlock(&w->mu);
    if (go) {
        jobject wrapper = local_of(env, w, &w->wrapper);
        w->hUdp = new_engine_ref(K_UDP, h, 0, 0);
        w->hListener = new_engine_ref(K_SOCKET_LISTENER, h, 0, 0);
        jobject udp = call_obj(env, "createUDPTransmission", "(J)Ljava/lang/Object;", (jlong) w->hUdp);
        jobject sock = call_obj(env, "createDatagramUDPSocket", "(J)Ljava/lang/Object;", (jlong) w->hListener);
        int port = 0;
        if (udp && sock) {
            call_void(env, "setListenerDatagramUDPSocket", "(Ljava/lang/Object;J)V", sock, (jlong) w->hListener);
            jstring any = (*env)->NewStringUTF(env, "0.0.0.0");
            port = call_int(env, "startDatagramUDPSocket", "(Ljava/lang/Object;Ljava/lang/String;II)I", sock, any,
                            (jint) (1 << 20), (jint) (1 << 20));
            (*env)->DeleteLocalRef(env, any);
            call_void(env, "startUDPTransmission", "(Ljava/lang/Object;)V", udp);
        }
        pthread_mutex_lock(&w->mu);
        w->udp = udp ? (*env)->NewGlobalRef(env, udp) : NULL;
        w->sock = sock ? (*env)->NewGlobalRef(env, sock) : NULL;
        w->udpPort = port;
        pthread_mutex_unlock(&w->mu);
        if (udp) (*env)->DeleteLocalRef(env, udp);
        if (sock) (*env)->DeleteLocalRef(env, sock);

        w->hNetPoll = new_engine_ref(K_TASK, h, 0, T_NET_POLL);
        jobject netPoll = call_obj(env, "createNetPollTask", "(J)Ljava/lang/Object;", (jlong) w->hNetPoll);
        pthread_mutex_lock(&w->mu);
        w->netPoll = netPoll ? (*env)->NewGlobalRef(env, netPoll) : NULL;
        pthread_mutex_unlock(&w->mu);
        if (netPoll) (*env)->DeleteLocalRef(env, netPoll);

        if (wrapper) {
            w->hPoll = new_engine_ref(K_TASK, h, 0, T_POLL);
            call_void(env, "startPollWelvorix", "(Ljava/lang/Object;J)V", wrapper, (jlong) w->hPoll);
            if (w->handshake.host[0]) {
                w->hTsd = new_engine_ref(K_TASK, h, 0, T_TSD);
                call_void(env, "startTsdWelvorix", "(Ljava/lang/Object;JJ)V", wrapper, (jlong) h, (jlong) w->hTsd);
            } else {
                /* no TSD server is configured: run without one */
                call_void(env, "forceNoConnectTsdWelvorix", "(Ljava/lang/Object;)V", wrapper);
            }
            (*env)->DeleteLocalRef(env, wrapper);
        }
    }
    engine_put(w);
}

/* Logs in on the server endpoint; the engine counts as logged in once its socket is bound. */
JNIEXPORT void JNICALL PW(nativeLoginWelvorix)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    int ready = w->started && !w->stopped && w->udpPort > 0;
    if (ready) w->loggedIn = 1;
    pthread_mutex_unlock(&w->mu);
    if (ready) {
        buf b = new_dgram(w, D_LOGIN, 1, 0, 0, next_seq(w));
        b_i32(&b, w->udpPort);
        b_str(&b, w->serverKey);
        send_dgram(env, w, &w->server, &b, 1, 0);
        call_void(env, "onLoginedWelvorixLogic", "()V");
    }
    engine_put(w);
}

/* Stops the engine's Java side: handshakes, net polling, UDP threads and socket; then the scheduler. */
static void shut_down(JNIEnv *env, welvorix *w) {
    pthread_mutex_lock(&w->mu);
    int first = !w->stopped;
    w->stopped = 1;
    w->loggedIn = 0;
    int64_t *melvo = w->melvo; int nMelvo = w->nMelvo;
    w->melvo = NULL; w->nMelvo = 0;
    jobject netPoll = w->netPoll, udp = w->udp, sock = w->sock;
    w->netPoll = w->udp = w->sock = NULL;
    network *nets = w->nets; int nNets = w->nNets;
    w->nets = NULL; w->nNets = 0;
    w->nPeers = 0; w->nPend = 0;
    pthread_mutex_unlock(&w->mu);
    (void) first;
    for (int i = 0; i < nMelvo; i++) melvo_cancel(env, melvo[i]);
    free(melvo);
    if (netPoll) { call_void(env, "stopNetPollTask", "(Ljava/lang/Object;)V", netPoll); (*env)->DeleteGlobalRef(env, netPoll); }
    if (udp) { call_void(env, "closeUDPTransmission", "(Ljava/lang/Object;)V", udp); (*env)->DeleteGlobalRef(env, udp); }
    if (sock) { call_void(env, "closeDatagramUDPSocket", "(Ljava/lang/Object;)V", sock); (*env)->DeleteGlobalRef(env, sock); }
    for (int i = 0; i < nNets; i++) {
        drop_handle(nets[i].handle, K_NETWORK);
        if (nets[i].javaObj) (*env)->DeleteGlobalRef(env, nets[i].javaObj);
        free(nets[i].message);
    }
    free(nets);
}

/* Runs on the wrapper's scheduler (WelvorixWrapper.stop / resetAndAwait): tear down, then end the scheduler. */
static void run_stop(JNIEnv *env, jlong h) {
    welvorix *w = engine(h);
    if (!w) return;
    shut_down(env, w);
    jobject wrapper = local_of(env, w, &w->wrapper);
    if (wrapper) {
        call_void(env, "resetWelvorix", "(Ljava/lang/Object;)V", wrapper);
        (*env)->DeleteLocalRef(env, wrapper);
    }
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeRunStopWelvorix)(JNIEnv *env, jclass cl, jlong h) { remember_pw(env, cl); run_stop(env, h); }
JNIEXPORT void JNICALL PW(nativeRunResetWelvorix)(JNIEnv *env, jclass cl, jlong h) { remember_pw(env, cl); run_stop(env, h); }

static void wrapper_call(JNIEnv *env, jlong h, const char *name) {
    welvorix *w = engine(h);
    if (!w) return;
    jobject wrapper = local_of(env, w, &w->wrapper);
    engine_put(w);
    if (wrapper) {
        call_void(env, name, "(Ljava/lang/Object;)V", wrapper);
        (*env)->DeleteLocalRef(env, wrapper);
    }
}

JNIEXPORT void JNICALL PW(nativeStopWelvorix)(JNIEnv *env, jclass cl, jlong h) { remember_pw(env, cl); wrapper_call(env, h, "stopWelvorix"); }
JNIEXPORT void JNICALL PW(nativeResetAndAwaitWelvorix)(JNIEnv *env, jclass cl, jlong h) { remember_pw(env, cl); wrapper_call(env, h, "resetAndAwaitWelvorix"); }

/* Frees the engine and every handle that names it. */
JNIEXPORT void JNICALL PW(nativeReleaseWelvorix)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = (welvorix *) reg_take(h, K_WELVORIX);
    if (!w) return;
    shut_down(env, w);
    drop_handle(w->hPolling, K_TASK); drop_handle(w->hTimeout, K_TASK); drop_handle(w->hPollCall, K_TASK);
    drop_handle(w->hNetPoll, K_TASK); drop_handle(w->hPoll, K_TASK); drop_handle(w->hTsd, K_TASK);
    drop_handle(w->hUdp, K_UDP); drop_handle(w->hListener, K_SOCKET_LISTENER);
    pthread_mutex_lock(&w->mu);
    jobject wrapper = w->wrapper;
    w->wrapper = NULL;
    pthread_mutex_unlock(&w->mu);
    if (wrapper) (*env)->DeleteGlobalRef(env, wrapper);
    obj_put(&w->o);
}

JNIEXPORT jint JNICALL PW(nativeGetUdpPortWelvorix)(JNIEnv *env, jclass cl, jlong h) {
    welvorix *w = engine(h);
    if (!w) return 0;
    pthread_mutex_lock(&w->mu);
    jint p = w->udpPort;
    pthread_mutex_unlock(&w->mu);
    engine_put(w);
    return p;
}

/* The engine's clock (no server time to follow here): the current time in ms. */
JNIEXPORT jlong JNICALL PW(nativeGetServerCurrentTimeWelvorix)(JNIEnv *env, jclass cl, jlong h) {
    welvorix *w = engine(h);
    if (!w) return 0;
    engine_put(w);
    return now_ms();
}

/* ================================================================ networks */

static void add_network(JNIEnv *env, welvorix *w, int64_t id, uint8_t type, const char *message, int created, int isLocal) {
    pthread_mutex_lock(&w->mu);
    int known = net_find(w, id) != NULL;
    pthread_mutex_unlock(&w->mu);
    if (known) return;
    int64_t hn = new_engine_ref(K_NETWORK, w->o.handle, id, type);
    jobject key = call_obj(env, "createNetwork", "(JB)Ljava/lang/Object;", (jlong) hn, (jbyte) type);
    pthread_mutex_lock(&w->mu);
    w->nets = realloc(w->nets, sizeof(network) * (size_t) (w->nNets + 1));
    network *n = &w->nets[w->nNets++];
    memset(n, 0, sizeof *n);
    n->id = id; n->type = type; n->handle = hn;
    n->javaObj = key ? (*env)->NewGlobalRef(env, key) : NULL;
    n->message = strdup(message ? message : "");
    n->created = created; n->isLocal = isLocal;
    n->lastPoll = now_ms();
    pthread_mutex_unlock(&w->mu);
    /* announce ourselves on the network (NCON) after the 20 ms the Java side waits */
    jobject wrapper = local_of(env, w, &w->wrapper);
    if (key && wrapper) {
        jstring msg = (*env)->NewStringUTF(env, message ? message : "");
        call_void(env, "scheduleSendNCONNetwork", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V", key, wrapper, msg);
        (*env)->DeleteLocalRef(env, msg);
    }
    if (wrapper) (*env)->DeleteLocalRef(env, wrapper);
    if (key) (*env)->DeleteLocalRef(env, key);
}

JNIEXPORT void JNICALL PW(nativeCreateNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h, jstring msg, jboolean isLocal) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    jobject wrapper = local_of(env, w, &w->wrapper);
    if (wrapper) {
        call_void(env, "createNetworkWelvorix", "(Ljava/lang/Object;Ljava/lang/String;Z)V", wrapper, msg, isLocal);
        (*env)->DeleteLocalRef(env, wrapper);
    }
    engine_put(w);
}

/* CreateNetworkTask: makes a new network with the next id and reports it created. */
JNIEXPORT void JNICALL PW(nativeRunCreateNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h, jstring jmsg, jboolean isLocal) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    int live = w->started && !w->stopped;
    pthread_mutex_unlock(&w->mu);
    if (live) {
        /* network ids: the engine id's high bits and the handle counter, so ids of two devices differ */
        int64_t hn = new_engine_ref(K_NETWORK, h, 0, 1);
        int64_t id = ((w->engineId & 0x3fffffffLL) << 24) | (hn & 0xffffff);
        drop_handle(hn, K_NETWORK);
        char *msg = jstr_dup(env, jmsg);
        add_network(env, w, id, 1, msg, 1, isLocal);
        free(msg);
        call_void(env, "onNetworkCreatedWelvorixLogic", "(J)V", (jlong) id);
    }
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeEnterNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jboolean force,
                                                      jboolean cluster, jboolean relayJackable) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    w->pend = realloc(w->pend, sizeof(pending_enter) * (size_t) (w->nPend + 1));
    w->pend[w->nPend++] = (pending_enter) {netId, force, cluster, relayJackable};
    pthread_mutex_unlock(&w->mu);
    jobject wrapper = local_of(env, w, &w->wrapper);
    if (wrapper) {
        call_void(env, "enterNetworkWelvorix", "(Ljava/lang/Object;)V", wrapper);
        (*env)->DeleteLocalRef(env, wrapper);
    }
    engine_put(w);
}

/* EnterNetworkTask: joins every network asked for, announces itself and asks who is there. */
JNIEXPORT void JNICALL PW(nativeRunEnterNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    pending_enter *pend = w->pend; int n = w->nPend;
    w->pend = NULL; w->nPend = 0;
    int live = w->started && !w->stopped;
    pthread_mutex_unlock(&w->mu);
    jobject wrapper = local_of(env, w, &w->wrapper);
    for (int i = 0; live && i < n; i++) {
        uint8_t type = net_type(w, pend[i].netId);
        add_network(env, w, pend[i].netId, type, "", 0, 0);
        if (wrapper) {
            jstring q = (*env)->NewStringUTF(env, "members");
            call_void(env, "queryWelvorix", "(Ljava/lang/Object;Ljava/lang/String;JB)V", wrapper, q, (jlong) pend[i].netId, (jbyte) type);
            (*env)->DeleteLocalRef(env, q);
        }
    }
    if (wrapper) (*env)->DeleteLocalRef(env, wrapper);
    free(pend);
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeExitNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    uint8_t type = net_type(w, netId);
    jobject wrapper = local_of(env, w, &w->wrapper);
    if (wrapper) {
        call_void(env, "exitNetworkWelvorix", "(Ljava/lang/Object;JB)V", wrapper, netId, (jbyte) type);
        (*env)->DeleteLocalRef(env, wrapper);
    }
    engine_put(w);
}

/* ExitNetworkTask: leaves the network, tells the others and forgets its peers. */
JNIEXPORT void JNICALL PW(nativeRunExitNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jbyte type) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    network gone = {0};
    int found = 0;
    pthread_mutex_lock(&w->mu);
    for (int i = 0; i < w->nNets; i++)
        if (w->nets[i].id == netId) {
            gone = w->nets[i];
            w->nets[i] = w->nets[--w->nNets];
            found = 1;
            break;
        }
    for (int i = 0; i < w->nPeers;)
        if (w->peers[i].netId == netId) w->peers[i] = w->peers[--w->nPeers]; else i++;
    pthread_mutex_unlock(&w->mu);
    if (found) {
        buf b = new_dgram(w, D_EXIT, (uint8_t) type, netId, 0, next_seq(w));
        send_dgram(env, w, &w->server, &b, 1, 0);
        drop_handle(gone.handle, K_NETWORK);
        if (gone.javaObj) (*env)->DeleteGlobalRef(env, gone.javaObj);
        free(gone.message);
    }
    engine_put(w);
}

/* UpdateNetworkTask: a member announced new network information. */
JNIEXPORT void JNICALL PW(nativeRunUpdateNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jstring jmsg, jboolean isLocal) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    char *msg = jstr_dup(env, jmsg);
    pthread_mutex_lock(&w->mu);
    network *n = net_find(w, netId);
    if (n) { free(n->message); n->message = msg; n->isLocal = isLocal; msg = NULL; }
    pthread_mutex_unlock(&w->mu);
    if (!msg) call_void(env, "onNetworkUpdatedWelvorixLogic", "(J)V", netId);
    free(msg);
    engine_put(w);
}

/* SendNconnTask: announces this device on one network. */
JNIEXPORT void JNICALL PW(nativeRunSendNCONNetwork)(JNIEnv *env, jclass cl, jlong hn, jbyte type, jstring msg) {
    remember_pw(env, cl);
    engine_ref *r = (engine_ref *) reg_get(hn, K_NETWORK);
    if (!r) return;
    int64_t netId = r->netId, wh = r->w;
    obj_put(&r->o);
    welvorix *w = engine(wh);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    network *n = net_find(w, netId);
    int isLocal = n ? n->isLocal : 1;
    int port = w->udpPort;
    pthread_mutex_unlock(&w->mu);
    if (n) {
        buf b = new_dgram(w, D_NCON, (uint8_t) type, netId, 0, next_seq(w));
        b_jstr(env, &b, msg);
        b_u8(&b, (uint8_t) isLocal);
        b_i32(&b, port);
        send_dgram(env, w, &w->server, &b, 1, 0);
    }
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeEnterMainNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h, jboolean force, jstring key) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    jobject wrapper = local_of(env, w, &w->wrapper);
    if (wrapper) {
        call_void(env, "enterMainNetworkWelvorix", "(Ljava/lang/Object;ZLjava/lang/String;)V", wrapper, force, key);
        (*env)->DeleteLocalRef(env, wrapper);
    }
    engine_put(w);
}

/* EnterMainNetworkTask: asks the server for the main networks under the key; its answer is reported (main_net_callback). */
JNIEXPORT void JNICALL PW(nativeRunEnterMainNetworkWelvorix)(JNIEnv *env, jclass cl, jlong h, jboolean force, jstring key) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    buf b = new_dgram(w, D_MAIN_NET, 1, 0, 0, next_seq(w));
    b_jstr(env, &b, key);
    b_u8(&b, force);
    send_dgram(env, w, &w->server, &b, 1, 0);
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeDumpNetworksWelvorix)(JNIEnv *env, jclass cl, jlong h, jbyte timeout) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    jobject wrapper = local_of(env, w, &w->wrapper);
    if (wrapper) {
        call_void(env, "listNetworksWelvorix", "(Ljava/lang/Object;)V", wrapper);
        (*env)->DeleteLocalRef(env, wrapper);
    }
    engine_put(w);
}

/* ListNetworksTask: prints the networks and their peers, then tells the app the list is ready. */
JNIEXPORT void JNICALL PW(nativeRunListNetworksWelvorix)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    for (int i = 0; i < w->nNets; i++) {
        int peers = 0;
        for (int j = 0; j < w->nPeers; j++) if (w->peers[j].netId == w->nets[i].id) peers++;
        fprintf(stderr, "[welvorix] network %lld type %d peers %d%s\n", (long long) w->nets[i].id, w->nets[i].type,
                peers, w->nets[i].created ? " (created here)" : "");
    }
    pthread_mutex_unlock(&w->mu);
    call_void(env, "onNetworkListReceivedWelvorixLogic", "()V");
    engine_put(w);
}

static int count_peers(welvorix *w, int64_t netId, char *list, size_t cap) {
    int n = 0;
    size_t at = 0;
    if (list && cap) list[0] = 0;
    pthread_mutex_lock(&w->mu);
    for (int i = 0; i < w->nPeers; i++)
        if (w->peers[i].netId == netId) {
            if (list && at < cap) at += (size_t) snprintf(list + at, cap - at, n ? ",%lld" : "%lld", (long long) w->peers[i].id);
            n++;
        }
    pthread_mutex_unlock(&w->mu);
    return n;
}

JNIEXPORT jint JNICALL PW(nativeGetPeersNumWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jbyte timeout) {
    welvorix *w = engine(h);
    if (!w) return 0;
    int n = count_peers(w, netId, NULL, 0);
    engine_put(w);
    return n;
}

static jstring peers_string(JNIEnv *env, jlong h, jlong netId) {
    welvorix *w = engine(h);
    if (!w) return NULL;
    char list[4096];
    count_peers(w, netId, list, sizeof list);
    engine_put(w);
    return (*env)->NewStringUTF(env, list);
}

JNIEXPORT jstring JNICALL PW(nativeGetPeersWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jbyte t) { return peers_string(env, h, netId); }
JNIEXPORT jstring JNICALL PW(nativeGetPeersStrWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jbyte t) { return peers_string(env, h, netId); }

/* Marks a network as the call network polled by PollingCallTask (or stops that polling). */
JNIEXPORT void JNICALL PW(nativeSetPollTaskForCallWelvorix)(JNIEnv *env, jclass cl, jlong h, jboolean enabled, jlong netId, jstring message) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    char *msg = jstr_dup(env, message);
    pthread_mutex_lock(&w->mu);
    w->callPoll = enabled;
    w->callNetId = netId;
    free(w->callMessage);
    w->callMessage = msg;
    network *n = net_find(w, netId);
    if (n && enabled) n->type = 2;
    pthread_mutex_unlock(&w->mu);
    engine_put(w);
}

/* ================================================================ peers */

/* Records a sender heard on one of our networks; returns 1 if it is new there. */
static int note_peer(welvorix *w, int64_t id, int64_t netId, uint8_t netType, const endpoint *from) {
    if (id == w->engineId || id == 0) return 0;
    int added = 0;
    pthread_mutex_lock(&w->mu);
    if (net_find(w, netId)) {
        peer *p = NULL;
        for (int i = 0; i < w->nPeers; i++) if (w->peers[i].id == id && w->peers[i].netId == netId) { p = &w->peers[i]; break; }
        if (!p) {
            w->peers = realloc(w->peers, sizeof(peer) * (size_t) (w->nPeers + 1));
            p = &w->peers[w->nPeers++];
            p->id = id; p->netId = netId; p->netType = netType;
            added = 1;
        }
        p->from = *from;
        p->lastSeen = now_ms();
    }
    pthread_mutex_unlock(&w->mu);
    return added;
}

static void peer_added(JNIEnv *env, welvorix *w, int64_t id, int64_t netId, uint8_t type) {
    call_void(env, "onPeerAddedWelvorixLogic", "(JJB)V", (jlong) id, (jlong) netId, (jbyte) type);
    pthread_mutex_lock(&w->mu);
    int tsd = w->handshake.host[0] && !w->tsdDisabled && !w->stopped;
    pthread_mutex_unlock(&w->mu);
    if (tsd) {
        jobject wrapper = local_of(env, w, &w->wrapper);
        if (wrapper) {
            jstring m = (*env)->NewStringUTF(env, "tsd");
            call_void(env, "requestTSDWelvorix", "(Ljava/lang/Object;Ljava/lang/String;J)V", wrapper, m, (jlong) id);
            (*env)->DeleteLocalRef(env, m);
            (*env)->DeleteLocalRef(env, wrapper);
        }
    }
}

/* ================================================================ periodic tasks */

static welvorix *task_engine(jlong h) { return engine_of(h, K_TASK); }

/* PollingTask (every 1.5 s): keeps each network alive on the server every 10 s. */
JNIEXPORT void JNICALL PW(nativeRunPollingTask)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = task_engine(h);
    if (!w) return;
    int64_t now = now_ms();
    pthread_mutex_lock(&w->mu);
    int n = w->loggedIn ? w->nNets : 0;
    int64_t *ids = malloc(sizeof(int64_t) * (size_t) (n + 1));
    uint8_t *types = malloc((size_t) n + 1);
    int due = 0;
    for (int i = 0; i < n; i++)
        if (now - w->nets[i].lastPoll >= 10000) { w->nets[i].lastPoll = now; ids[due] = w->nets[i].id; types[due++] = w->nets[i].type; }
    pthread_mutex_unlock(&w->mu);
    for (int i = 0; i < due; i++) {
        buf b = new_dgram(w, D_NET_POLL, types[i], ids[i], 0, next_seq(w));
        send_dgram(env, w, &w->server, &b, 0, 0);
    }
    free(ids); free(types);
    engine_put(w);
}

/* TimeoutTask (every 1.5 s): forgets peers not heard from for 30 s. */
JNIEXPORT void JNICALL PW(nativeRunTimeoutTask)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = task_engine(h);
    if (!w) return;
    int64_t now = now_ms();
    pthread_mutex_lock(&w->mu);
    int64_t *gone = malloc(sizeof(int64_t) * (size_t) (w->nPeers + 1));
    int n = 0;
    for (int i = 0; i < w->nPeers;)
        if (now - w->peers[i].lastSeen > 30000) { gone[n++] = w->peers[i].id; w->peers[i] = w->peers[--w->nPeers]; }
        else i++;
    pthread_mutex_unlock(&w->mu);
    for (int i = 0; i < n; i++) call_void(env, "onConnectionTimeoutWelvorixLogic", "(J)V", (jlong) gone[i]);
    free(gone);
    engine_put(w);
}

/* PollingCallTask (every 1.5 s): polls the call network while a call is set up. */
JNIEXPORT void JNICALL PW(nativeRunPollingTaskForCall)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = task_engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    int on = w->callPoll && w->loggedIn;
    int64_t netId = w->callNetId;
    char *msg = strdup(w->callMessage ? w->callMessage : "");
    pthread_mutex_unlock(&w->mu);
    if (on) {
        buf b = new_dgram(w, D_CALL_POLL, 2, netId, 0, next_seq(w));
        b_str(&b, msg);
        send_dgram(env, w, &w->server, &b, 1, 0);
    }
    free(msg);
    engine_put(w);
}

/* NetPollTask (every 5 s): asks again who is in networks where nobody has been heard yet. */
JNIEXPORT void JNICALL PW(nativeRunNetPollTask)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = task_engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    int n = w->loggedIn ? w->nNets : 0;
    int64_t *ids = malloc(sizeof(int64_t) * (size_t) (n + 1));
    uint8_t *types = malloc((size_t) n + 1);
    int lonely = 0;
    for (int i = 0; i < n; i++) {
        int seen = 0;
        for (int j = 0; j < w->nPeers; j++) if (w->peers[j].netId == w->nets[i].id) { seen = 1; break; }
        if (!seen) { ids[lonely] = w->nets[i].id; types[lonely++] = w->nets[i].type; }
    }
    pthread_mutex_unlock(&w->mu);
    for (int i = 0; i < lonely; i++) {
        buf b = new_dgram(w, D_QUERY, types[i], ids[i], 0, next_seq(w));
        b_str(&b, "members");
        send_dgram(env, w, &w->server, &b, 0, 0);
    }
    free(ids); free(types);
    engine_put(w);
}

/* Server poll (every 9 s, WelvorixWrapper.PollTask). */
JNIEXPORT void JNICALL PW(nativeRunPollTask)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = task_engine(h);
    if (!w) return;
    buf b = new_dgram(w, D_SERVER_POLL, 1, 0, 0, next_seq(w));
    send_dgram(env, w, &w->server, &b, 0, 0);
    engine_put(w);
}

/* TSD keep-alive (every 30 s, WelvorixWrapper.TsdTask). */
JNIEXPORT void JNICALL PW(nativeRunTsdTask)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = task_engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    int on = !w->tsdDisabled && !w->stopped;
    pthread_mutex_unlock(&w->mu);
    if (on) {
        buf b = new_dgram(w, D_TSD_POLL, 1, 0, 0, next_seq(w));
        send_dgram(env, w, &w->handshake, &b, 0, 0);
    }
    engine_put(w);
}

/* ForceTsdConnectTask: (re)connects to the TSD server. */
JNIEXPORT void JNICALL PW(nativeForceTsdServerConnection)(JNIEnv *env, jclass cl, jlong h) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    w->tsdDisabled = 0;
    int port = w->udpPort;
    pthread_mutex_unlock(&w->mu);
    buf b = new_dgram(w, D_TSD_HELLO, 1, 0, 0, next_seq(w));
    b_i32(&b, port);
    send_dgram(env, w, &w->handshake, &b, 1, 0);
    engine_put(w);
}

/* ForceNoConnectTsdTask: runs without a TSD server (no keep-alives, no peer handshakes). */
JNIEXPORT void JNICALL PW(nativeRunForceNoConnectTsdWelvorix)(JNIEnv *env, jclass cl, jlong h) {
    welvorix *w = engine(h);
    if (!w) return;
    pthread_mutex_lock(&w->mu);
    w->tsdDisabled = 1;
    pthread_mutex_unlock(&w->mu);
    engine_put(w);
}

/* ================================================================ queries (member discovery) */

typedef struct {
    obj o;
    int64_t w;
    uint8_t kind, netType;
    int64_t netId, sender, qid;
    endpoint from;
} query;

static jlong new_query(welvorix *w, const dgram *d, const endpoint *from) {
    query *q = calloc(1, sizeof *q);
    q->w = w->o.handle;
    q->kind = d->kind; q->netType = d->netType;
    q->netId = d->netId; q->sender = d->sender; q->qid = d->qid;
    q->from = *from;
    return reg_put(&q->o, K_QUERY, free_plain);
}

/* QueryTask: asks the members of a network to answer. */
JNIEXPORT void JNICALL PW(nativeRunQueryWelvorix)(JNIEnv *env, jclass cl, jlong h, jstring msg, jlong netId, jbyte type) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    buf b = new_dgram(w, D_QUERY, (uint8_t) type, netId, 0, next_seq(w));
    b_jstr(env, &b, msg);
    send_dgram(env, w, &w->server, &b, 1, 0);
    engine_put(w);
}

/* TargetQueryTask: asks one member (target = network id in decimal) to answer, unless the network was left since. */
JNIEXPORT void JNICALL PW(nativeRunTargetQueryWelvorix)(JNIEnv *env, jclass cl, jlong h, jstring msg, jlong targetId, jstring target) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    char *t = jstr_dup(env, target);
    int64_t netId = strtoll(t, NULL, 10);
    free(t);
    if (in_network(w, netId)) {
        buf b = new_dgram(w, D_QUERY, net_type(w, netId), netId, targetId, next_seq(w));
        b_jstr(env, &b, msg);
        send_dgram(env, w, &w->server, &b, 1, 0);
    }
    engine_put(w);
}

/* AnswerQueryTask: answers a member query, unless the network was left since; the query handle is freed. */
JNIEXPORT void JNICALL PW(nativeRunAnswerQueryWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong hq, jstring msg, jlong userId) {
    remember_pw(env, cl);
    query *q = (query *) reg_take(hq, K_QUERY);
    welvorix *w = engine(h);
    if (q && w && in_network(w, q->netId)) {
        buf b = {0};
        b_header(&b, D_QUERY, q->netType, F_RESPONSE, 1, q->netId, w->engineId, userId, q->qid);
        b_jstr(env, &b, msg);
        send_dgram(env, w, &q->from, &b, 1, 0);
    }
    engine_put(w);
    if (q) obj_put(&q->o);
}

JNIEXPORT void JNICALL PW(nativeDeleteQuery)(JNIEnv *env, jclass cl, jlong hq) { drop_handle(hq, K_QUERY); }

/* ================================================================ TSD handshakes (MelvoVia) */

typedef struct {
    obj o;
    int64_t w, peerId;
    endpoint peerAt;
    volatile int directAck, relayAck;
    jobject javaObj;
} melvovia;

static void free_melvo(obj *o) { free(o); }

void melvo_cancel(JNIEnv *env, int64_t h) {
    melvovia *m = (melvovia *) reg_get(h, K_MELVOVIA);
    if (!m) return;
    jobject task = m->javaObj ? (*env)->NewLocalRef(env, m->javaObj) : NULL;
    obj_put(&m->o);
    if (task) {
        call_void(env, "cancelMelvoViaTask", "(Ljava/lang/Object;)V", task);
        (*env)->DeleteLocalRef(env, task);
    }
}

/* RequestTsdTask: runs a direct and a relay handshake with the peer (blocks until both end). */
JNIEXPORT void JNICALL PW(nativeRunRequestTSDWelvorix)(JNIEnv *env, jclass cl, jlong h, jstring msg, jlong peerId) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    melvovia *m = calloc(1, sizeof *m);
    m->w = h;
    m->peerId = peerId;
    pthread_mutex_lock(&w->mu);
    int live = !w->stopped && w->udp;
    for (int i = 0; i < w->nPeers; i++) if (w->peers[i].id == peerId) { m->peerAt = w->peers[i].from; break; }
    pthread_mutex_unlock(&w->mu);
    int64_t hm = reg_put(&m->o, K_MELVOVIA, free_melvo);
    jobject task = live ? call_obj(env, "createMelvoViaTask", "(J)Ljava/lang/Object;", (jlong) hm) : NULL;
    if (task) {
        m->javaObj = (*env)->NewGlobalRef(env, task);
        pthread_mutex_lock(&w->mu);
        w->melvo = realloc(w->melvo, sizeof(int64_t) * (size_t) (w->nMelvo + 1));
        w->melvo[w->nMelvo++] = hm;
        pthread_mutex_unlock(&w->mu);
        call_void(env, "startMelvoViaTask", "(Ljava/lang/Object;)V", task);
        (*env)->DeleteLocalRef(env, task);
    } else {
        drop_handle(hm, K_MELVOVIA);
    }
    engine_put(w);
}

/* Sends up to 5 handshakes 200 ms apart until the ack arrives. */
static void handshake(JNIEnv *env, jlong hm, int relay) {
    melvovia *m = (melvovia *) reg_get(hm, K_MELVOVIA);
    if (!m) return;
    welvorix *w = engine(m->w);
    if (w) {
        endpoint to = relay ? w->relay : (m->peerAt.host[0] ? m->peerAt : w->server);
        for (int i = 0; i < 5 && !(relay ? m->relayAck : m->directAck); i++) {
            pthread_mutex_lock(&w->mu);
            int live = !w->stopped;
            pthread_mutex_unlock(&w->mu);
            if (!live) break;
            buf b = new_dgram(w, relay ? D_RELAY_HANDSHAKE : D_HANDSHAKE, 1, 0, m->peerId, hm);
            send_dgram(env, w, &to, &b, 1, 0);
            usleep(200000);
        }
        engine_put(w);
    }
    obj_put(&m->o);
}

JNIEXPORT void JNICALL PW(nativeTryHandShakeMelvoViaTask)(JNIEnv *env, jclass cl, jlong hm) { handshake(env, hm, 0); }
JNIEXPORT void JNICALL PW(nativeTryRelayHandShakeMelvoViaTask)(JNIEnv *env, jclass cl, jlong hm) { handshake(env, hm, 1); }

/* FinishMelvoViaTask: reports the outcome and frees the handshake. */
JNIEXPORT void JNICALL PW(nativeFinishRunMelvoViaTask)(JNIEnv *env, jclass cl, jlong hm) {
    remember_pw(env, cl);
    melvovia *m = (melvovia *) reg_take(hm, K_MELVOVIA);
    if (!m) return;
    welvorix *w = engine(m->w);
    if (w) {
        pthread_mutex_lock(&w->mu);
        for (int i = 0; i < w->nMelvo; i++) if (w->melvo[i] == hm) { w->melvo[i] = w->melvo[--w->nMelvo]; break; }
        pthread_mutex_unlock(&w->mu);
    }
    if (m->directAck) call_void(env, "onPeerConnectedWelvorixLogic", "(J)V", (jlong) m->peerId);
    if (m->relayAck) call_void(env, "onRelayActiveWelvorixLogic", "()V");
    if (m->directAck || m->relayAck) call_void(env, "onTsdFinishWelvorixLogic", "()V");
    else call_void(env, "onTsdFailedWelvorixLogic", "(J)V", (jlong) m->peerId);
    if (m->javaObj) (*env)->DeleteGlobalRef(env, m->javaObj);
    engine_put(w);
    obj_put(&m->o);
}

/* ================================================================ UDP layer */

/* The socket's receive thread hands over one datagram. */
JNIEXPORT void JNICALL PW(nativeOnReceiveDatagramUDPSocket)(JNIEnv *env, jclass cl, jlong hl, jbyteArray data, jint offset,
                                                            jint length, jstring host, jint port) {
    remember_pw(env, cl);
    welvorix *w = engine_of(hl, K_SOCKET_LISTENER);
    if (!w) return;
    jint n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (offset >= 0 && length >= HEADER && offset + length <= n) {
        packet *p = calloc(1, sizeof *p);
        p->w = w->o.handle;
        p->data = malloc((size_t) length);
        p->len = length;
        (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) p->data);
        char *hs = jstr_dup(env, host);
        snprintf(p->to.host, sizeof p->to.host, "%s", hs);
        free(hs);
        p->to.port = port;
        dgram d;
        if (!parse_dgram(p->data, (size_t) p->len, &d)) {
            free(p->data);
            free(p);
        } else {
            p->netType = d.netType;
            jlong hp = reg_put(&p->o, K_PACKET, free_packet);
            jobject udp = local_of(env, w, &w->udp);
            int control = d.kind == D_HANDSHAKE || d.kind == D_HANDSHAKE_ACK || d.kind == D_RELAY_ACK ||
                          d.kind == D_SERVER_POLL || d.kind == D_TSD_POLL || d.kind == D_CALL_POLL;
            if (!udp) drop_handle(hp, K_PACKET);
            else if (control)
                call_void(env, "executePacketReceiveProcessUDPTransmission", "(Ljava/lang/Object;JZ)V", udp, hp, JNI_TRUE);
            else
                call_void(env, "onReceiveUDPTransmission", "(Ljava/lang/Object;J)V", udp, hp);
            if (udp) (*env)->DeleteLocalRef(env, udp);
        }
    }
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeOnErrorDatagramUDPSocket)(JNIEnv *env, jclass cl, jlong hl, jstring message) {
    remember_pw(env, cl);
    welvorix *w = engine_of(hl, K_SOCKET_LISTENER);
    if (!w) return;
    call_void(env, "onSocketExceptionWelvorixLogic", "(Ljava/lang/String;I)V", message, (jint) -1);
    engine_put(w);
}

/* The network type decides which process thread takes the packet; others are dropped here. */
JNIEXPORT jbyte JNICALL PW(nativeDividePacketUdpTransmission)(JNIEnv *env, jclass cl, jlong hp) {
    packet *p = (packet *) reg_get(hp, K_PACKET);
    if (!p) return 0;
    jbyte t = (jbyte) p->netType;
    obj_put(&p->o);
    if (t != 1 && t != 2) drop_handle(hp, K_PACKET);
    return t;
}

typedef struct { obj o; int64_t w; uint8_t *data; int len; } av_packet;

/*
 * SendTask: puts the datagram into the socket's send buffer and sends it. Given an engine and an
 * AV packet instead (the app's AV packet sender), queues a copy of that packet for sending.
 */
JNIEXPORT void JNICALL PW(nativeSendPacketUDPTransmission)(JNIEnv *env, jclass cl, jlong hu, jlong hp) {
    remember_pw(env, cl);
    av_packet *av = (av_packet *) reg_get(hp, K_AV_PACKET);
    if (av) {
        welvorix *owner = engine(hu);
        if (owner) {
            buf b = {0};
            b_raw(&b, av->data, (size_t) av->len);
            send_dgram(env, owner, &owner->server, &b, 0, 0);
            engine_put(owner);
        }
        obj_put(&av->o);
        return;
    }
    welvorix *w = engine_of(hu, K_UDP);
    packet *p = (packet *) reg_get(hp, K_PACKET);
    if (w && p) {
        jobject sock = local_of(env, w, &w->sock);
        if (sock) {
            call_void(env, "setSendBufferDatagramUDPSocket", "(Ljava/lang/Object;J)V", sock, hp);
            jstring host = (*env)->NewStringUTF(env, p->to.host);
            call_void(env, "sendDatagramUDPSocket", "(Ljava/lang/Object;IILjava/lang/String;I)V", sock, (jint) 0,
                      (jint) p->len, host, (jint) p->to.port);
            (*env)->DeleteLocalRef(env, host);
            (*env)->DeleteLocalRef(env, sock);
        }
    }
    if (p) obj_put(&p->o);
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeSetSendBufferUDPTransmission)(JNIEnv *env, jclass cl, jlong hp, jbyteArray dest) {
    packet *p = (packet *) reg_get(hp, K_PACKET);
    if (!p) return;
    if (dest && (*env)->GetArrayLength(env, dest) >= p->len)
        (*env)->SetByteArrayRegion(env, dest, 0, p->len, (const jbyte *) p->data);
    obj_put(&p->o);
}

/* The datagram has left (or could not be queued): fire its listener and free it. */
JNIEXPORT void JNICALL PW(nativeFinishSendUDPTransmission)(JNIEnv *env, jclass cl, jlong hp) {
    remember_pw(env, cl);
    packet *p = (packet *) reg_take(hp, K_PACKET);
    if (!p) return;
    int64_t listener = p->listener;
    p->listener = 0;
    if (listener) fire_listener(env, listener);
    obj_put(&p->o);
}

static void dispatch(JNIEnv *env, welvorix *w, packet *p);

static void process(JNIEnv *env, jlong hu, jlong hp) {
    welvorix *w = engine_of(hu, K_UDP);
    packet *p = (packet *) reg_take(hp, K_PACKET);
    if (w && p) dispatch(env, w, p);
    if (p) obj_put(&p->o);
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeProcessPacketUDPTransmission)(JNIEnv *env, jclass cl, jlong hu, jint thread, jlong hp) { remember_pw(env, cl); process(env, hu, hp); }
JNIEXPORT void JNICALL PW(nativeOnPacketReceivedUDPTransmission)(JNIEnv *env, jclass cl, jlong hu, jlong hp) { remember_pw(env, cl); process(env, hu, hp); }
JNIEXPORT void JNICALL PW(nativePacketV1ProcessPacketUDPTransmission)(JNIEnv *env, jclass cl, jlong hu, jlong hp, jboolean retry) { remember_pw(env, cl); process(env, hu, hp); }

/* ================================================================ sending room packets */

static void send_body(JNIEnv *env, jlong h, uint8_t kind, jlong netId, jstring body, int64_t listener) {
    welvorix *w = engine(h);
    if (!w) { if (listener) drop_handle(listener, K_SEND_LISTENER); return; }
    buf b = new_dgram(w, kind, net_type(w, netId), netId, 0, next_seq(w));
    b_jstr(env, &b, body);
    send_dgram(env, w, &w->server, &b, 1, listener);
    engine_put(w);
}

#define BODY_PACKET(fn, kind) \
    JNIEXPORT void JNICALL PW(fn)(JNIEnv *env, jclass cl, jlong h, jlong netId, jstring body) { \
        remember_pw(env, cl); send_body(env, h, kind, netId, body, 0); }

BODY_PACKET(nativeSendPacketTextWelvorix, D_TEXT)
BODY_PACKET(nativeSendPacketStampWelvorix, D_STAMP)
BODY_PACKET(nativeSendPacketImageWelvorix, D_IMAGE)
BODY_PACKET(nativeSendPacketFileWelvorix, D_FILE)
BODY_PACKET(nativeSendPacketLocationWelvorix, D_LOCATION)
BODY_PACKET(nativeSendPacketContactWelvorix, D_CONTACT)
BODY_PACKET(nativeSendPacketDeleteWelvorix, D_DELETE)
BODY_PACKET(nativeSendPacketSettingWelvorix, D_SETTING)
BODY_PACKET(nativeSendPacketTransferWelvorix, D_TRANSFER)
BODY_PACKET(nativeSendPacketQuestionnaireWelvorix, D_QUESTIONNAIRE)
BODY_PACKET(nativeSendPacketQuestionnaireAnswerWelvorix, D_QUESTIONNAIRE_ANSWER)
BODY_PACKET(nativeSendPacketVoteWelvorix, D_VOTE)

/* The last argument is a send listener (0 for none): it fires once the packet has been sent. */
JNIEXPORT void JNICALL PW(nativeSendPacketCompletionWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jstring body, jlong listener) {
    remember_pw(env, cl);
    send_body(env, h, D_COMPLETION, netId, body, listener);
}

JNIEXPORT void JNICALL PW(nativeSendPacketNonPossessionWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jstring body, jlong listener) {
    remember_pw(env, cl);
    send_body(env, h, D_NON_POSSESSION, netId, body, listener);
}

JNIEXPORT void JNICALL PW(nativeSendPacketReadWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jint postIdMax, jlong userId) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    buf b = new_dgram(w, D_READ, net_type(w, netId), netId, 0, next_seq(w));
    b_i32(&b, postIdMax);
    b_i64(&b, userId);
    send_dgram(env, w, &w->server, &b, 1, 0);
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeSendPacketRoomEntryWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    buf b = new_dgram(w, D_ROOM_ENTRY, net_type(w, netId), netId, 0, next_seq(w));
    send_dgram(env, w, &w->server, &b, 1, 0);
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeSendPacketCastFinishWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jboolean remain) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    buf b = new_dgram(w, D_CAST_FINISH, net_type(w, netId), netId, 0, next_seq(w));
    b_u8(&b, remain);
    send_dgram(env, w, &w->server, &b, 1, 0);
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeSendPacketSearchPhoneNumberWelvorix)(JNIEnv *env, jclass cl, jlong h, jstring message) {
    remember_pw(env, cl);
    welvorix *w = engine(h);
    if (!w) return;
    buf b = new_dgram(w, D_SEARCH_PHONE, 1, 0, 0, next_seq(w));
    b_jstr(env, &b, message);
    send_dgram(env, w, &w->server, &b, 1, 0);
    engine_put(w);
}

/* ---------------------------------------------------------------- media: AV packets */

/* av_packet: an encoded media datagram waiting for the app's AV packet sender. */

static void free_av(obj *o) { av_packet *a = (av_packet *) o; free(a->data); free(a); }

/* Media is handed to PlatformWrapper.sendAVPacketWelvorixLogic, which queues it or releases it. */
static void send_media(JNIEnv *env, jlong h, uint8_t kind, jbyteArray data, jint size, int32_t a, int32_t b2) {
    welvorix *w = engine(h);
    if (!w) return;
    /* media go to the call network during a call, else to the latest room network */
    pthread_mutex_lock(&w->mu);
    int64_t netId = 0;
    uint8_t type = 1;
    if (w->callPoll) { netId = w->callNetId; type = 2; }
    else for (int i = 0; i < w->nNets; i++) if (w->nets[i].type == 1) netId = w->nets[i].id;
    int live = w->udp != NULL;
    pthread_mutex_unlock(&w->mu);
    if (live && netId != 0) {
        buf b = new_dgram(w, kind, type, netId, 0, next_seq(w));
        b_i32(&b, (int32_t) next_seq(w));
        b_i32(&b, a);
        b_i32(&b, b2);
        b_jbytes(env, &b, data, size);
        b_finish(&b);
        av_packet *av = calloc(1, sizeof *av);
        av->w = h;
        av->data = b.p;
        av->len = (int) b.n;
        jlong ha = reg_put(&av->o, K_AV_PACKET, free_av);
        call_void(env, "sendAVPacketWelvorixLogic", "(J)V", ha);
    }
    engine_put(w);
}

/* Sends a queued AV packet (the handle PlatformWrapper.sendAVPacketWelvorixLogic queued) and frees it. */
JNIEXPORT void JNICALL PW(nativeRunAVPacketSenderWelvorixLogic)(JNIEnv *env, jclass cl, jlong ha) {
    remember_pw(env, cl);
    av_packet *av = (av_packet *) reg_take(ha, K_AV_PACKET);
    if (!av) return;
    welvorix *w = engine(av->w);
    if (w) {
        buf b = {av->data, (size_t) av->len, (size_t) av->len};
        av->data = NULL;
        /* b_finish in send_dgram rewrites the same length */
        send_dgram(env, w, &w->server, &b, 0, 0);
        engine_put(w);
    }
    obj_put(&av->o);
}

JNIEXPORT void JNICALL PW(nativeReleaseRecyclablePacket)(JNIEnv *env, jclass cl, jlong ha) { drop_handle(ha, K_AV_PACKET); }

/* Audio: 24 kHz mono, as CameraAudioCapture records. */
JNIEXPORT void JNICALL PW(nativeSendPacketAudioWelvorix)(JNIEnv *env, jclass cl, jlong h, jbyteArray msg, jint size, jboolean oddCeiling, jlong priorityUserId) {
    remember_pw(env, cl);
    send_media(env, h, D_AUDIO, msg, size, 24000, 1);
}

/* Hero audio: 24 kHz as recorded; the channel count comes as the reliable-count argument. */
JNIEXPORT void JNICALL PW(nativeSendPacketHeroAudioWelvorix)(JNIEnv *env, jclass cl, jlong h, jbyteArray msg, jint size, jlong lifetime,
                                                             jint retry, jint channels, jbyte peerNum) {
    remember_pw(env, cl);
    send_media(env, h, D_HERO_AUDIO, msg, size, 24000, channels > 0 ? channels : 1);
}

JNIEXPORT void JNICALL PW(nativeSendPacketVideoWelvorix)(JNIEnv *env, jclass cl, jlong h, jbyteArray msg, jint size, jlong priorityUserId) {
    remember_pw(env, cl);
    send_media(env, h, D_VIDEO, msg, size, 0, 0);
}

JNIEXPORT void JNICALL PW(nativeSendPacketHeroVideoWelvorix)(JNIEnv *env, jclass cl, jlong h, jbyteArray msg, jint size, jlong priorityUserId, jbyte peerNum) {
    remember_pw(env, cl);
    send_media(env, h, D_HERO_VIDEO, msg, size, 0, 0);
}

/* ---------------------------------------------------------------- completion data */

/*
 * One part of a posted file or image. The numbers after the data are carried as given:
 * for files (offset, total size, room id, send listener, file id), for images (hash, length,
 * room id, send listener, source id); the receiver reports the part under that room id.
 */
static jboolean send_data(JNIEnv *env, jlong h, uint8_t kind, jlong netId, jint postId, jint index, jbyteArray data,
                          jlong n1, jlong n2, jlong n3, jlong listener, jlong n4) {
    welvorix *w = engine(h);
    if (!w) { if (listener) drop_handle(listener, K_SEND_LISTENER); return JNI_FALSE; }
    pthread_mutex_lock(&w->mu);
    int live = w->udp != NULL;
    pthread_mutex_unlock(&w->mu);
    jint len = data ? (*env)->GetArrayLength(env, data) : 0;
    jboolean ok = JNI_FALSE;
    if (live && data && len + HEADER + 64 <= MAX_DATAGRAM) {
        buf b = new_dgram(w, kind, net_type(w, netId), netId, 0, next_seq(w));
        b_i32(&b, postId);
        b_i32(&b, index);
        b_i64(&b, n1); b_i64(&b, n2); b_i64(&b, n3); b_i64(&b, n4);
        b_jbytes(env, &b, data, len);
        send_dgram(env, w, &w->server, &b, 0, listener);
        ok = JNI_TRUE;
    } else if (listener) {
        drop_handle(listener, K_SEND_LISTENER);
    }
    engine_put(w);
    return ok;
}

/* File parts name their room (FileSendTask): they go to the network in which that room's file was asked for. */
JNIEXPORT jboolean JNICALL PW(nativeSendPacketFileDataWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong roomId, jint postId, jint index,
                                                                jbyteArray data, jlong offset, jlong totalSize, jlong listener, jlong fileId) {
    remember_pw(env, cl);
    int64_t netId = 0;
    welvorix *w = engine(h);
    if (w) {
        pthread_mutex_lock(&w->mu);
        for (int i = 0; i < w->nAsked; i++) if (w->asked[i][0] == roomId) netId = w->asked[i][1];
        pthread_mutex_unlock(&w->mu);
        engine_put(w);
    }
    return send_data(env, h, D_FILE_DATA, netId, postId, index, data, offset, totalSize, roomId, listener, fileId);
}

JNIEXPORT jboolean JNICALL PW(nativeSendPacketImageDataWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jint postId, jint index,
                                                                 jbyteArray data, jlong hash, jint length, jlong deviceUserId,
                                                                 jlong listener, jlong fromId) {
    remember_pw(env, cl);
    return send_data(env, h, D_IMAGE_DATA, netId, postId, index, data, hash, length, deviceUserId, listener, fromId);
}

/*
 * Parses one received data part (the blob given to onPacketFileData/onPacketImageData, with the
 * engine's handle) and stores it through the completion logic under the room id the part carries,
 * with the whole's size in the hash argument (a file's second number; an image's sender puts it
 * first). Type 0 is file data, any other type image data of that type.
 */
JNIEXPORT void JNICALL PW(nativeParseDataCompletionLogic)(JNIEnv *env, jclass cl, jobject logic, jlong h, jbyte type, jbyteArray blob) {
    remember_pw(env, cl);
    if (!logic || !blob) return;
    jint n = (*env)->GetArrayLength(env, blob);
    uint8_t *p = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, blob, 0, n, (jbyte *) p);
    rd r = {p, (size_t) n, 0, 0};
    int64_t netId = r_i64(&r), sender = r_i64(&r);
    int32_t postId = r_i32(&r), index = r_i32(&r);
    int64_t n1 = r_i64(&r), n2 = r_i64(&r), roomId = r_i64(&r);
    r_i64(&r);
    int32_t len;
    const uint8_t *data = r_bytes(&r, &len);
    if (!r.bad) {
        jbyteArray part = (*env)->NewByteArray(env, len);
        if (part) {
            (*env)->SetByteArrayRegion(env, part, 0, len, (const jbyte *) data);
            if (type == 0)
                call_void(env, "storeFileDataCompletionLogic", "(Ljava/lang/Object;JJIIJJ[B)V", logic, roomId, (jlong) netId,
                          (jint) postId, (jint) index, (jlong) sender, (jlong) n2, part);
            else
                call_void(env, "storeImageDataCompletionLogic", "(Ljava/lang/Object;JJIIJJI[B)V", logic, roomId, (jlong) netId,
                          (jint) postId, (jint) index, (jlong) sender, (jlong) n1, (jint) n2, part);
            (*env)->DeleteLocalRef(env, part);
        }
    }
    free(p);
}

/* ---------------------------------------------------------------- queries to peers */

static void send_query(JNIEnv *env, jlong h, uint8_t kind, jlong netId, jlong target, buf *payload) {
    welvorix *w = engine(h);
    if (!w) { free(payload->p); return; }
    buf b = new_dgram(w, kind, net_type(w, netId), netId, target, next_seq(w));
    b_raw(&b, payload->p, payload->n);
    free(payload->p);
    send_dgram(env, w, &w->server, &b, 1, 0);
    engine_put(w);
}

JNIEXPORT void JNICALL PW(nativeSendQueryCastCheckWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId) {
    remember_pw(env, cl);
    buf p = {0};
    send_query(env, h, Q_CAST_CHECK, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryCastFinishWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong userId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, userId);
    send_query(env, h, Q_CAST_FINISH, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryVideoCastFinishWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong userId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, userId);
    send_query(env, h, Q_VIDEO_CAST_FINISH, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryChatLogRequestWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jintArray postIds) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_jints(env, &p, postIds);
    send_query(env, h, Q_CHATLOG, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryCurtainChangeWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong userId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, userId);
    send_query(env, h, Q_CURTAIN, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryFileDataNoneWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId);
    send_query(env, h, Q_FILEDATA_NONE, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryHeroCastStartWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong userId, jlong targetUserId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, userId); b_i64(&p, targetUserId);
    send_query(env, h, Q_HERO_CAST_START, netId, targetUserId, &p);
}

static void roompost_query(JNIEnv *env, jlong h, uint8_t kind, jlong netId, jlong roomId, jint postId, jlong userId) {
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId); b_i64(&p, userId);
    send_query(env, h, kind, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryPostedFileCancelRequestForReclaimWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId, jlong userId) {
    remember_pw(env, cl); roompost_query(env, h, Q_FILE_CANCEL_RECLAIM, netId, roomId, postId, userId);
}
JNIEXPORT void JNICALL PW(nativeSendQueryPostedImageCancelRequestForReclaimWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId, jlong userId) {
    remember_pw(env, cl); roompost_query(env, h, Q_IMAGE_CANCEL_RECLAIM, netId, roomId, postId, userId);
}
JNIEXPORT void JNICALL PW(nativeSendQueryPostedFileCancelRequestWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId) {
    remember_pw(env, cl); roompost_query(env, h, Q_FILE_CANCEL, netId, roomId, postId, 0);
}
JNIEXPORT void JNICALL PW(nativeSendQueryPostedFileCheckWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId, jint retry) {
    remember_pw(env, cl); roompost_query(env, h, Q_FILE_CHECK, netId, roomId, postId, retry);
}

JNIEXPORT void JNICALL PW(nativeSendQueryPostedFileInviteNetworkRequestWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId,
                                                                                 jint postId, jlong networkId, jlong inviteUserId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId); b_i64(&p, networkId); b_i64(&p, inviteUserId);
    send_query(env, h, Q_FILE_INVITE, netId, inviteUserId, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryPostedFileRequestWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId,
                                                                    jint index, jint indexEnd, jlong fileHash) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId); b_i32(&p, 0); b_i32(&p, index); b_i32(&p, indexEnd); b_i64(&p, fileHash);
    send_query(env, h, Q_FILE_REQUEST, netId, 0, &p);
}

static void image_check_query(JNIEnv *env, jlong h, uint8_t kind, jlong netId, jlong roomId, jint postId, jint imageType) {
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId); b_i32(&p, imageType);
    send_query(env, h, kind, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendQueryPostedFileThumbnailCheckWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId, jint imageType) {
    remember_pw(env, cl); image_check_query(env, h, Q_FILE_THUMB_CHECK, netId, roomId, postId, imageType);
}
JNIEXPORT void JNICALL PW(nativeSendQueryPostedImageCheckWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId, jint imageType) {
    remember_pw(env, cl); image_check_query(env, h, Q_IMAGE_CHECK, netId, roomId, postId, imageType);
}

JNIEXPORT void JNICALL PW(nativeSendQueryPostedImageRequestWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong roomId, jint postId,
                                                                     jint imageType, jint index, jint indexEnd, jlong imageHash) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId); b_i32(&p, imageType); b_i32(&p, index); b_i32(&p, indexEnd); b_i64(&p, imageHash);
    send_query(env, h, Q_IMAGE_REQUEST, netId, 0, &p);
}

JNIEXPORT void JNICALL PW(nativeSendTargetQueryPostedImageRequestWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong target, jlong roomId,
                                                                           jint postId, jint imageType, jint index, jint indexEnd) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId); b_i32(&p, imageType); b_i32(&p, index); b_i32(&p, indexEnd); b_i64(&p, 0);
    send_query(env, h, Q_IMAGE_REQUEST, netId, target, &p);
}

JNIEXPORT void JNICALL PW(nativeSendTargetQueryGotRequestImageWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jlong target, jlong roomId,
                                                                        jint postId, jint imageType) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId); b_i32(&p, imageType);
    send_query(env, h, Q_GOT_REQUEST_IMAGE, netId, target, &p);
}

/* Negative check values mean "do not check"; an empty keyword is not checked either. */
JNIEXPORT void JNICALL PW(nativeSendQueryRoomCheckWelvorix)(JNIEnv *env, jclass cl, jlong h, jlong netId, jstring keyword, jint denialGuest,
                                                            jint heroMode, jint polite) {
    remember_pw(env, cl);
    buf p = {0}; b_jstr(env, &p, keyword); b_i32(&p, denialGuest); b_i32(&p, heroMode); b_i32(&p, polite);
    send_query(env, h, Q_ROOM_CHECK, netId, 0, &p);
}

/* ---------------------------------------------------------------- answers */

static void answer(JNIEnv *env, jlong hq, buf *payload) {
    query *q = (query *) reg_take(hq, K_QUERY);
    if (!q) { free(payload->p); return; }
    welvorix *w = engine(q->w);
    if (w) {
        buf b = {0};
        b_header(&b, q->kind, q->netType, F_RESPONSE, 1, q->netId, w->engineId, q->sender, q->qid);
        b_raw(&b, payload->p, payload->n);
        send_dgram(env, w, &q->from, &b, 1, 0);
        engine_put(w);
    }
    free(payload->p);
    obj_put(&q->o);
}

JNIEXPORT void JNICALL PW(nativeAnswerQueryCastCheckWelvorixLogic)(JNIEnv *env, jclass cl, jlong hq, jlong castNetId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, castNetId); answer(env, hq, &p);
}

JNIEXPORT void JNICALL PW(nativeAnswerQueryChatLogRequestWelvorixLogic)(JNIEnv *env, jclass cl, jlong hq, jlong roomId, jstring bodies, jintArray postIds) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_jstr(env, &p, bodies); b_jints(env, &p, postIds); answer(env, hq, &p);
}

static void answer_user_post(JNIEnv *env, jlong hq, jlong userId, jint postId) {
    buf p = {0}; b_i64(&p, userId); b_i32(&p, postId); b_i32(&p, 1); answer(env, hq, &p);
}

JNIEXPORT void JNICALL PW(nativeAnswerQueryFileThumbnailCheckWelvorixLogic)(JNIEnv *env, jclass cl, jlong hq, jlong userId, jint postId) { remember_pw(env, cl); answer_user_post(env, hq, userId, postId); }
JNIEXPORT void JNICALL PW(nativeAnswerQueryPostedFileCheckWelvorixLogic)(JNIEnv *env, jclass cl, jlong hq, jlong userId, jint postId) { remember_pw(env, cl); answer_user_post(env, hq, userId, postId); }
JNIEXPORT void JNICALL PW(nativeAnswerQueryPostedImageCheckWelvorixLogic)(JNIEnv *env, jclass cl, jlong hq, jlong userId, jint postId) { remember_pw(env, cl); answer_user_post(env, hq, userId, postId); }

JNIEXPORT void JNICALL PW(nativeAnswerQueryPostedFileInviteNetworkRequestWelvorixLogic)(JNIEnv *env, jclass cl, jlong hq, jlong roomId, jint postId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); b_i32(&p, postId); answer(env, hq, &p);
}

JNIEXPORT void JNICALL PW(nativeAnswerQueryRoomCheckWelvorixLogic)(JNIEnv *env, jclass cl, jlong hq, jlong roomId) {
    remember_pw(env, cl);
    buf p = {0}; b_i64(&p, roomId); answer(env, hq, &p);
}

/* ================================================================ receiving */

static jstring new_jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static void body_callback(JNIEnv *env, const char *name, int64_t netId, rd *r) {
    char *body = r_str(r);
    if (!r->bad) {
        jstring s = new_jstr(env, body);
        if (strcmp(name, "onPacketCompletionWelvorixLogic") == 0 || strcmp(name, "onSearchedPhoneNumberUsersWelvorixLogic") == 0)
            call_void(env, name, "(Ljava/lang/String;)V", s);
        else
            call_void(env, name, "(JLjava/lang/String;)V", (jlong) netId, s);
        (*env)->DeleteLocalRef(env, s);
    }
    free(body);
}

static const char *body_callback_name(uint8_t kind) {
    switch (kind) {
        case D_TEXT: return "onPacketTextWelvorixLogic";
        case D_STAMP: return "onPacketStampWelvorixLogic";
        case D_IMAGE: return "onPacketImageWelvorixLogic";
        case D_FILE: return "onPacketFileWelvorixLogic";
        case D_LOCATION: return "onPacketLocationMapWelvorixLogic";
        case D_CONTACT: return "onPacketContactWelvorixLogic";
        case D_DELETE: return "onPacketDeleteWelvorixLogic";
        case D_SETTING: return "onPacketSettingWelvorixLogic";
        case D_TRANSFER: return "onPacketTransferWelvorixLogic";
        case D_QUESTIONNAIRE: return "onPacketQuestionnaireWelvorixLogic";
        case D_QUESTIONNAIRE_ANSWER: return "onPacketQuestionnaireAnswerWelvorixLogic";
        case D_VOTE: return "onPacketVoteWelvorixLogic";
        case D_COMPLETION: return "onPacketCompletionWelvorixLogic";
        case D_NON_POSSESSION: return "onPacketNonPossessionWelvorixLogic";
        default: return NULL;
    }
}

static void media_callback(JNIEnv *env, const dgram *d, rd *r) {
    int32_t seq = r_i32(r), a = r_i32(r), b = r_i32(r), len;
    const uint8_t *data = r_bytes(r, &len);
    if (r->bad) return;
    int audio = d->kind == D_AUDIO || d->kind == D_HERO_AUDIO, hero = d->kind == D_HERO_AUDIO || d->kind == D_HERO_VIDEO;
    /* the app strips a 4-byte (audio, packet type 1) or 3-byte (video, packet type 1) tag: the sequence number */
    int tag = audio ? 4 : 3;
    jbyteArray msg = (*env)->NewByteArray(env, len + tag);
    if (!msg) return;
    jbyte t[4] = {(jbyte) (seq >> 24), (jbyte) (seq >> 16), (jbyte) (seq >> 8), (jbyte) seq};
    (*env)->SetByteArrayRegion(env, msg, 0, tag, t + 4 - tag);
    (*env)->SetByteArrayRegion(env, msg, tag, len, (const jbyte *) data);
    jbyte mediaType = audio ? (hero ? 10 : 1) : (hero ? 6 : 2);
    if (audio)
        call_void(env, hero ? "onPacketHeroAudioWelvorixLogic" : "onPacketAudioWelvorixLogic", "(JJBI[BBIIB)V",
                  (jlong) d->netId, (jlong) d->sender, mediaType, (jint) (len + tag), msg, (jbyte) 1, (jint) a, (jint) b, (jbyte) d->prio);
    else
        call_void(env, hero ? "onPacketHeroVideoWelvorixLogic" : "onPacketVideoWelvorixLogic", "(JJBI[BBBBB)V",
                  (jlong) d->netId, (jlong) d->sender, mediaType, (jint) (len + tag), msg, (jbyte) 1, (jbyte) 0, (jbyte) 0, (jbyte) d->prio);
    (*env)->DeleteLocalRef(env, msg);
}

/* A data part: the blob (read back by parseDataCompletionLogic) and the part's hash as 8 bytes. */
static void data_callback(JNIEnv *env, const dgram *d, rd *r) {
    size_t start = r->at;
    int32_t postId = r_i32(r);
    r_i32(r);
    int64_t n1 = r_i64(r);
    r_i64(r);
    int64_t roomId = r_i64(r);
    r_i64(r);
    int32_t len;
    r_bytes(r, &len);
    if (r->bad) return;
    buf blob = {0};
    b_i64(&blob, d->netId);
    b_i64(&blob, d->sender);
    b_raw(&blob, r->p + start, r->n - start);
    jbyteArray data = (*env)->NewByteArray(env, (jsize) blob.n);
    jbyteArray hash = (*env)->NewByteArray(env, 8);
    if (data && hash) {
        (*env)->SetByteArrayRegion(env, data, 0, (jsize) blob.n, (const jbyte *) blob.p);
        jbyte hb[8];
        for (int i = 0; i < 8; i++) hb[i] = (jbyte) ((uint64_t) n1 >> (8 * (7 - i)));
        (*env)->SetByteArrayRegion(env, hash, 0, 8, hb);
        call_void(env, d->kind == D_FILE_DATA ? "onPacketFileDataWelvorixLogic" : "onPacketImageDataWelvorixLogic",
                  "(BJJI[BI[BI)V", (jbyte) (d->kind == D_FILE_DATA ? 0 : 1), (jlong) roomId, (jlong) d->sender, (jint) postId,
                  data, (jint) blob.n, hash, (jint) 8);
    }
    if (data) (*env)->DeleteLocalRef(env, data);
    if (hash) (*env)->DeleteLocalRef(env, hash);
    free(blob.p);
}

static jstring int_list_json(JNIEnv *env, rd *r) {
    int32_t n = r_i32(r);
    if (r->bad || n < 0 || (size_t) n * 4 > r->n - r->at) { r->bad = 1; return NULL; }
    buf s = {0};
    b_raw(&s, "[", 1);
    for (int32_t i = 0; i < n; i++) {
        char num[16];
        int k = snprintf(num, sizeof num, i ? ",%d" : "%d", r_i32(r));
        b_raw(&s, num, (size_t) k);
    }
    b_raw(&s, "]", 2);
    jstring js = new_jstr(env, (const char *) s.p);
    free(s.p);
    return js;
}

/* Records the network in which a room's posted file was asked for, where its parts are sent. */
static void note_asked(welvorix *w, int64_t roomId, int64_t netId) {
    pthread_mutex_lock(&w->mu);
    int i = 0;
    while (i < w->nAsked && w->asked[i][0] != roomId) i++;
    if (i == w->nAsked) w->asked = realloc(w->asked, sizeof *w->asked * (size_t) ++w->nAsked);
    w->asked[i][0] = roomId;
    w->asked[i][1] = netId;
    pthread_mutex_unlock(&w->mu);
}

static void dispatch_query(JNIEnv *env, welvorix *w, const dgram *d, rd *r, const endpoint *from) {
    int64_t roomId, userId, netId2, hash;
    int32_t postId, type, index, indexEnd;
    char sIndex[16], sEnd[16];
    jlong hq;
    switch (d->kind) {
        case Q_CAST_CHECK:
            hq = new_query(w, d, from);
            call_void(env, "onQueryCastCheckWelvorixLogic", "(J)V", hq);
            break;
        case Q_CAST_FINISH:
            userId = r_i64(r);
            if (!r->bad) call_void(env, "onQueryCastFinishWelvorixLogic", "(J)V", (jlong) userId);
            break;
        case Q_VIDEO_CAST_FINISH:
            userId = r_i64(r);
            if (!r->bad) call_void(env, "onQueryVideoCastFinishWelvorixLogic", "(J)V", (jlong) userId);
            break;
        case Q_CHATLOG: {
            roomId = r_i64(r);
            jstring ids = int_list_json(env, r);
            if (ids) {
                hq = new_query(w, d, from);
                call_void(env, "onQueryChatLogRequestWelvorixLogic", "(JJLjava/lang/String;J)V", hq, (jlong) roomId, ids, (jlong) d->netId);
                (*env)->DeleteLocalRef(env, ids);
            }
            break;
        }
        case Q_CURTAIN:
            call_void(env, "onQueryCurtainChangeWelvorixLogic", "()V");
            break;
        case Q_FILEDATA_NONE:
            roomId = r_i64(r); postId = r_i32(r);
            if (!r->bad) call_void(env, "onQueryFileDataNoneWelvorixLogic", "(JI)V", (jlong) roomId, (jint) postId);
            break;
        case Q_HERO_CAST_START:
            userId = r_i64(r);
            if (!r->bad) call_void(env, "onQueryHeroCastStartWelvorixLogic", "(J)V", (jlong) userId);
            break;
        case Q_FILE_CANCEL_RECLAIM:
        case Q_IMAGE_CANCEL_RECLAIM:
            roomId = r_i64(r); postId = r_i32(r); userId = r_i64(r);
            if (!r->bad)
                call_void(env, d->kind == Q_FILE_CANCEL_RECLAIM ? "onQueryPostedFileCancelRequestForReclaimWelvorixLogic"
                                                                 : "onQueryPostedImageCancelRequestForReclaimWelvorixLogic",
                          "(JIJ)V", (jlong) roomId, (jint) postId, (jlong) userId);
            break;
        case Q_FILE_CANCEL:
            roomId = r_i64(r); postId = r_i32(r);
            if (!r->bad) call_void(env, "onQueryPostedFileCancelRequestWelvorixLogic", "(JI)V", (jlong) roomId, (jint) postId);
            break;
        case Q_FILE_CHECK:
            roomId = r_i64(r); postId = r_i32(r);
            if (!r->bad) {
                hq = new_query(w, d, from);
                call_void(env, "onQueryPostedFileCheckWelvorixLogic", "(JJI)V", hq, (jlong) roomId, (jint) postId);
            }
            break;
        case Q_FILE_INVITE:
            roomId = r_i64(r); postId = r_i32(r); netId2 = r_i64(r); userId = r_i64(r);
            if (!r->bad) {
                hq = new_query(w, d, from);
                call_void(env, "onQueryPostedFileInviteNetworkRequestWelvorixLogic", "(JJIJJ)V", hq, (jlong) roomId, (jint) postId,
                          (jlong) netId2, (jlong) userId);
            }
            break;
        case Q_FILE_REQUEST:
        case Q_IMAGE_REQUEST: {
            roomId = r_i64(r); postId = r_i32(r); type = r_i32(r); index = r_i32(r); indexEnd = r_i32(r); hash = r_i64(r);
            if (r->bad) break;
            if (d->kind == Q_FILE_REQUEST) note_asked(w, roomId, d->netId);
            snprintf(sIndex, sizeof sIndex, "%d", index);
            snprintf(sEnd, sizeof sEnd, "%d", indexEnd);
            jstring ji = new_jstr(env, sIndex), je = new_jstr(env, sEnd);
            if (d->kind == Q_FILE_REQUEST)
                call_void(env, "onQueryPostedFileRequestWelvorixLogic", "(JIJJLjava/lang/String;Ljava/lang/String;JZ)V",
                          (jlong) roomId, (jint) postId, (jlong) d->netId, (jlong) d->sender, ji, je, (jlong) hash, JNI_FALSE);
            else
                call_void(env, "onQueryPostedImageRequestWelvorixLogic", "(JIJIJLjava/lang/String;Ljava/lang/String;JZ)V",
                          (jlong) roomId, (jint) postId, (jlong) d->netId, (jint) type, (jlong) d->sender, ji, je, (jlong) hash, JNI_FALSE);
            (*env)->DeleteLocalRef(env, ji);
            (*env)->DeleteLocalRef(env, je);
            break;
        }
        case Q_FILE_THUMB_CHECK:
        case Q_IMAGE_CHECK:
            roomId = r_i64(r); postId = r_i32(r); type = r_i32(r);
            if (!r->bad) {
                hq = new_query(w, d, from);
                call_void(env, d->kind == Q_FILE_THUMB_CHECK ? "onQueryPostedFileThumbnailCheckWelvorixLogic"
                                                             : "onQueryPostedImageCheckWelvorixLogic",
                          "(JJIIJJ)V", hq, (jlong) roomId, (jint) postId, (jint) type, (jlong) d->netId, (jlong) d->sender);
            }
            break;
        case Q_GOT_REQUEST_IMAGE:
            roomId = r_i64(r); postId = r_i32(r);
            if (!r->bad) call_void(env, "onQueryGotRequestImageWelvorixLogic", "(JIJ)V", (jlong) d->netId, (jint) postId, (jlong) d->sender);
            break;
        case Q_ROOM_CHECK: {
            char *kw = r_str(r);
            int32_t denial = r_i32(r), hero = r_i32(r), polite = r_i32(r);
            if (!r->bad) {
                hq = new_query(w, d, from);
                jstring jk = new_jstr(env, kw);
                call_void(env, "onQueryRoomCheckWelvorixLogic", "(JZLjava/lang/String;ZZZZZZ)V", hq, (jboolean) (kw[0] != 0), jk,
                          (jboolean) (denial >= 0), (jboolean) (denial > 0), (jboolean) (hero >= 0), (jboolean) (hero > 0),
                          (jboolean) (polite >= 0), (jboolean) (polite > 0));
                (*env)->DeleteLocalRef(env, jk);
            }
            free(kw);
            break;
        }
        default:
            break;
    }
}

static void dispatch_response(JNIEnv *env, welvorix *w, const dgram *d, rd *r) {
    int64_t a;
    int32_t postId, result;
    switch (d->kind) {
        case Q_CAST_CHECK:
            call_void(env, "onQueryResponseCastCheckWelvorixLogic", "(J)V", (jlong) d->sender);
            break;
        case Q_CHATLOG: {
            r_i64(r);
            char *bodies = r_str(r);
            if (!r->bad) {
                jstring s = new_jstr(env, bodies);
                call_void(env, "onQueryResponseChatLogRequestWelvorixLogic", "(JLjava/lang/String;)V", (jlong) d->netId, s);
                (*env)->DeleteLocalRef(env, s);
            }
            free(bodies);
            break;
        }
        case Q_FILE_CHECK:
        case Q_FILE_THUMB_CHECK:
        case Q_IMAGE_CHECK:
            a = r_i64(r); postId = r_i32(r); result = r_i32(r);
            if (!r->bad)
                call_void(env, d->kind == Q_FILE_CHECK ? "onQueryResponsePostedFileCheckWelvorixLogic"
                              : d->kind == Q_FILE_THUMB_CHECK ? "onQueryResponsePostedFileThumbnailCheckWelvorixLogic"
                              : "onQueryResponsePostedImageCheckWelvorixLogic",
                          "(JJII)V", (jlong) d->netId, (jlong) a, (jint) postId, (jint) result);
            break;
        case Q_FILE_INVITE:
            a = r_i64(r); postId = r_i32(r);
            if (!r->bad) call_void(env, "onQueryResponsePostedFileInviteNetworkRequestWelvorixLogic", "(JI)V", (jlong) a, (jint) postId);
            break;
        case Q_ROOM_CHECK:
            a = r_i64(r);
            if (!r->bad) call_void(env, "onQueryResponseRoomCheckWelvorixLogic", "(JJ)V", (jlong) d->netId, (jlong) a);
            break;
        default:
            break;
    }
}

/* The server's main networks under a key: their count, then their ids. */
static void main_net_callback(JNIEnv *env, rd *r) {
    int32_t n = r_i32(r);
    if (r->bad || n < 0 || (size_t) n * 8 > r->n - r->at) return;
    jlongArray ids = (*env)->NewLongArray(env, n);
    if (!ids) return;
    for (jsize i = 0; i < n; i++) {
        jlong id = r_i64(r);
        (*env)->SetLongArrayRegion(env, ids, i, 1, &id);
    }
    call_void(env, "onGetMainNetListWelvorixLogic", "([JI)V", ids, (jint) n);
    (*env)->DeleteLocalRef(env, ids);
}

/* Handles one received datagram on a process thread or the receive executor. */
static void dispatch(JNIEnv *env, welvorix *w, packet *p) {
    dgram d;
    if (!parse_dgram(p->data, (size_t) p->len, &d)) return;
    if (d.sender == w->engineId) return;
    rd *r = &d.payload;
    if (note_peer(w, d.sender, d.netId, d.netType, &p->to)) peer_added(env, w, d.sender, d.netId, d.netType);
    if (d.flags & F_RESPONSE) {
        call_void(env, "onReceivedWelvorixLogic", "()V");
        switch (d.kind) {
            case D_SERVER_POLL: call_void(env, "onServerPollWelvorixLogic", "()V"); break;
            case D_TSD_POLL: call_void(env, "onRelayPollWelvorixLogic", "()V"); break;
            case D_SEARCH_PHONE: body_callback(env, "onSearchedPhoneNumberUsersWelvorixLogic", 0, r); break;
            case D_MAIN_NET: main_net_callback(env, r); break;
            case D_QUERY: break;  /* the member that answered is now known as a peer */
            default: dispatch_response(env, w, &d, r); break;
        }
        return;
    }
    const char *bodyName = body_callback_name(d.kind);
    if (bodyName) { body_callback(env, bodyName, d.netId, r); return; }
    switch (d.kind) {
        case D_NCON: {
            char *msg = r_str(r);
            int isLocal = (int) r_int(r, 1);
            if (r->bad) { free(msg); break; }
            pthread_mutex_lock(&w->mu);
            network *n = net_find(w, d.netId);
            int changed = n && strcmp(n->message, msg) != 0 && msg[0];
            pthread_mutex_unlock(&w->mu);
            jobject wrapper = local_of(env, w, &w->wrapper);
            if (n && wrapper) {
                /* a newcomer: ask it to answer, and take its network information */
                char target[32];
                snprintf(target, sizeof target, "%lld", (long long) d.netId);
                jstring m = new_jstr(env, "members"), t = new_jstr(env, target);
                call_void(env, "targetQueryWelvorix", "(Ljava/lang/Object;Ljava/lang/String;JLjava/lang/String;)V", wrapper, m, (jlong) d.sender, t);
                (*env)->DeleteLocalRef(env, m);
                (*env)->DeleteLocalRef(env, t);
                if (changed) {
                    jstring jm = new_jstr(env, msg);
                    call_void(env, "updateNetworkWelvorix", "(Ljava/lang/Object;JLjava/lang/String;Z)V", wrapper, (jlong) d.netId, jm, (jboolean) isLocal);
                    (*env)->DeleteLocalRef(env, jm);
                }
            }
            if (wrapper) (*env)->DeleteLocalRef(env, wrapper);
            free(msg);
            break;
        }
        case D_QUERY: {
            char *msg = r_str(r);
            pthread_mutex_lock(&w->mu);
            int member = net_find(w, d.netId) != NULL;
            pthread_mutex_unlock(&w->mu);
            jobject wrapper = local_of(env, w, &w->wrapper);
            if (!r->bad && wrapper && member) {
                jlong hq = new_query(w, &d, &p->to);
                jstring m = new_jstr(env, msg);
                call_void(env, "answerQueryWelvorix", "(Ljava/lang/Object;JLjava/lang/String;J)V", wrapper, hq, m, (jlong) d.sender);
                (*env)->DeleteLocalRef(env, m);
            }
            if (wrapper) (*env)->DeleteLocalRef(env, wrapper);
            free(msg);
            break;
        }
        case D_EXIT: {
            pthread_mutex_lock(&w->mu);
            for (int i = 0; i < w->nPeers; i++)
                if (w->peers[i].id == d.sender && w->peers[i].netId == d.netId) { w->peers[i] = w->peers[--w->nPeers]; break; }
            pthread_mutex_unlock(&w->mu);
            call_void(env, "onExitWelvorixLogic", "(JJ)V", (jlong) d.netId, (jlong) d.sender);
            break;
        }
        case D_CAST_FINISH:
            call_void(env, "onExitWelvorixLogic", "(JJ)V", (jlong) d.netId, (jlong) d.sender);
            break;
        case D_READ: {
            int32_t postId = r_i32(r);
            int64_t roomId = r_i64(r);
            if (!r->bad) {
                char json[96];
                snprintf(json, sizeof json, "{\"room_id\":%lld,\"post_id\":%d}", (long long) roomId, postId);
                jstring s = new_jstr(env, json);
                call_void(env, "onPacketReadWelvorixLogic", "(JLjava/lang/String;)V", (jlong) d.netId, s);
                (*env)->DeleteLocalRef(env, s);
            }
            break;
        }
        case D_ROOM_ENTRY:
            call_void(env, "onPacketRoomEntryWelvorixLogic", "(J)V", (jlong) d.netId);
            break;
        case D_CALL_POLL:
            call_void(env, "onPollWelvorixLogic", "(JJB)V", (jlong) d.sender, (jlong) d.netId, (jbyte) d.netType);
            break;
        case D_HANDSHAKE: {
            buf b = {0};
            b_header(&b, D_HANDSHAKE_ACK, 1, 0, 1, 0, w->engineId, d.sender, d.qid);
            send_dgram(env, w, &p->to, &b, 1, 0);
            call_void(env, "onPeerConnectedWelvorixLogic", "(J)V", (jlong) d.sender);
            break;
        }
        case D_HANDSHAKE_ACK:
        case D_RELAY_ACK: {
            melvovia *m = (melvovia *) reg_get(d.qid, K_MELVOVIA);
            if (m) {
                if (d.kind == D_HANDSHAKE_ACK) m->directAck = 1; else m->relayAck = 1;
                obj_put(&m->o);
            }
            break;
        }
        case D_AUDIO: case D_HERO_AUDIO: case D_VIDEO: case D_HERO_VIDEO:
            media_callback(env, &d, r);
            break;
        case D_FILE_DATA: case D_IMAGE_DATA:
            data_callback(env, &d, r);
            break;
        default:
            if (d.kind >= Q_CAST_CHECK) dispatch_query(env, w, &d, r, &p->to);
            break;
    }
}

/* ================================================================ start-up hooks */

/* Image and GeoIP libraries are not part of the stand-in: their set-up only records the call. */
static int image_library_ready;
static char *geo_city_db, *geo_country_db;
static jobject asset_manager;

JNIEXPORT void JNICALL PW(InitializeFreeImage)(JNIEnv *env, jclass cl) { remember_pw(env, cl); image_library_ready = 1; }

JNIEXPORT void JNICALL PW(initGeoLite2pp)(JNIEnv *env, jclass cl, jstring city, jstring country) {
    free(geo_city_db); free(geo_country_db);
    geo_city_db = jstr_dup(env, city);
    geo_country_db = jstr_dup(env, country);
}

JNIEXPORT void JNICALL PW(setAssetManager)(JNIEnv *env, jclass cl, jobject am) {
    if (asset_manager) (*env)->DeleteGlobalRef(env, asset_manager);
    asset_manager = am ? (*env)->NewGlobalRef(env, am) : NULL;
}
