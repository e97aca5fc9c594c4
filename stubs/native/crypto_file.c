/*
 * Stand-in for the native library "main": the crypto hooks and the file helpers.
 * There is no cipher here: the key tables keep what the app registers, encoding and decoding
 * copy the bytes through unchanged, and hashing is SHA-256 (lower-case hex). The file helpers are
 * plain POSIX calls.
 */
#include "common.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define PW(name) Java_com_veldevo_welvorix_android_PlatformWrapper_##name

/* ---------------------------------------------------------------- SHA-256 */

typedef struct { uint32_t h[8]; uint64_t len; uint8_t buf[64]; size_t n; } sha256;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256 *s, const uint8_t *p) {
    uint32_t w[64];
    for (int i = 0; i < 16; i++) w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    uint32_t a = s->h[0], b = s->h[1], c = s->h[2], d = s->h[3], e = s->h[4], f = s->h[5], g = s->h[6], h = s->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d; s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha256_hex(const uint8_t *data, size_t len, char out[65]) {
    sha256 s = {{0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19}, 0, {0}, 0};
    s.len = (uint64_t) len * 8;
    while (len >= 64) { sha256_block(&s, data); data += 64; len -= 64; }
    uint8_t last[128] = {0};
    memcpy(last, data, len);
    last[len] = 0x80;
    size_t total = len + 1 + 8 <= 64 ? 64 : 128;
    for (int i = 0; i < 8; i++) last[total - 1 - i] = (uint8_t) (s.len >> (8 * i));
    sha256_block(&s, last);
    if (total == 128) sha256_block(&s, last + 64);
    static const char hex[] = "0123456789abcdef";
    for (int i = 0; i < 32; i++) {
        uint8_t b = (uint8_t) (s.h[i / 4] >> (24 - 8 * (i % 4)));
        out[2 * i] = hex[b >> 4];
        out[2 * i + 1] = hex[b & 15];
    }
    out[64] = 0;
}

static jstring hash_text(JNIEnv *env, jstring input) {
    if (!input) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, input, NULL);
    char hex[65];
    sha256_hex((const uint8_t *) s, strlen(s), hex);
    (*env)->ReleaseStringUTFChars(env, input, s);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL PW(nativeGetHashedText)(JNIEnv *env, jclass cl, jstring input) { return hash_text(env, input); }
JNIEXPORT jstring JNICALL PW(nativeGetHashedTextEncrypter)(JNIEnv *env, jclass cl, jstring input) { return hash_text(env, input); }

/* ---------------------------------------------------------------- key tables */

typedef struct peer_keys {
    struct peer_keys *next;
    char *id;
    uint8_t *rsa; int rsaLen; int rsaVersion;
    uint8_t *xor; int xorLen; int xorVersion;
    int hasConnectionId; int8_t connectionId;
} peer_keys;

static pthread_mutex_t keys_mu = PTHREAD_MUTEX_INITIALIZER;
static peer_keys *keys;
static char *server_key;
static int server_key_version = -1;
static int crypter_ready;

static peer_keys *keys_find(const char *id, int create) {
    for (peer_keys *k = keys; k; k = k->next)
        if (strcmp(k->id, id) == 0) return k;
    if (!create) return NULL;
    peer_keys *k = calloc(1, sizeof *k);
    k->id = strdup(id);
    k->next = keys;
    keys = k;
    return k;
}

static void keys_free(peer_keys *k) {
    free(k->id); free(k->rsa); free(k->xor); free(k);
}

JNIEXPORT void JNICALL PW(nativeInitCrypter)(JNIEnv *env, jclass cl) {
    remember_pw(env, cl);
    pthread_mutex_lock(&keys_mu);
    crypter_ready = 1;
    pthread_mutex_unlock(&keys_mu);
}

JNIEXPORT void JNICALL PW(clearCrypters)(JNIEnv *env, jclass cl) {
    pthread_mutex_lock(&keys_mu);
    while (keys) { peer_keys *n = keys->next; keys_free(keys); keys = n; }
    pthread_mutex_unlock(&keys_mu);
}

JNIEXPORT void JNICALL PW(removeCrypter)(JNIEnv *env, jclass cl, jstring jid) {
    if (!jid) return;
    char *id = jstr_dup(env, jid);
    pthread_mutex_lock(&keys_mu);
    for (peer_keys **pp = &keys; *pp; pp = &(*pp)->next)
        if (strcmp((*pp)->id, id) == 0) { peer_keys *k = *pp; *pp = k->next; keys_free(k); break; }
    pthread_mutex_unlock(&keys_mu);
    free(id);
}

static jboolean store_key(JNIEnv *env, jstring jid, jbyteArray key, jbyte version, int rsa) {
    if (!jid || !key) return JNI_FALSE;
    char *id = jstr_dup(env, jid);
    jint n = (*env)->GetArrayLength(env, key);
    uint8_t *copy = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, key, 0, n, (jbyte *) copy);
    pthread_mutex_lock(&keys_mu);
    peer_keys *k = keys_find(id, 1);
    if (rsa) { free(k->rsa); k->rsa = copy; k->rsaLen = n; k->rsaVersion = version; }
    else { free(k->xor); k->xor = copy; k->xorLen = n; k->xorVersion = version; }
    pthread_mutex_unlock(&keys_mu);
    free(id);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PW(registRSAKey)(JNIEnv *env, jclass cl, jstring id, jbyteArray key, jbyte version) {
    return store_key(env, id, key, version, 1);
}

JNIEXPORT jboolean JNICALL PW(registXORKey)(JNIEnv *env, jclass cl, jstring id, jbyteArray key, jbyte version) {
    return store_key(env, id, key, version, 0);
}

JNIEXPORT void JNICALL PW(registConnectionId)(JNIEnv *env, jclass cl, jstring jid, jbyte connectionId) {
    if (!jid) return;
    char *id = jstr_dup(env, jid);
    pthread_mutex_lock(&keys_mu);
    peer_keys *k = keys_find(id, 1);
    k->hasConnectionId = 1;
    k->connectionId = connectionId;
    pthread_mutex_unlock(&keys_mu);
    free(id);
}

JNIEXPORT jbyte JNICALL PW(getConnectionId)(JNIEnv *env, jclass cl, jstring jid) {
    if (!jid) return 0;
    char *id = jstr_dup(env, jid);
    pthread_mutex_lock(&keys_mu);
    peer_keys *k = keys_find(id, 0);
    jbyte r = k && k->hasConnectionId ? k->connectionId : 0;
    pthread_mutex_unlock(&keys_mu);
    free(id);
    return r;
}

/* The connection id registered for the user (its decimal id), 0 if none. */
JNIEXPORT jint JNICALL PW(nativeGetConnectionIdEncrypter)(JNIEnv *env, jclass cl, jlong w, jlong userId, jbyte version) {
    char id[32];
    snprintf(id, sizeof id, "%lld", (long long) userId);
    pthread_mutex_lock(&keys_mu);
    peer_keys *k = keys_find(id, 0);
    jint r = k && k->hasConnectionId ? k->connectionId : 0;
    pthread_mutex_unlock(&keys_mu);
    return r;
}

static jbyteArray key_copy(JNIEnv *env, jstring jid, jbyte version, int rsa) {
    if (!jid) return NULL;
    char *id = jstr_dup(env, jid);
    jbyteArray r = NULL;
    pthread_mutex_lock(&keys_mu);
    peer_keys *k = keys_find(id, 0);
    if (k && (rsa ? k->rsa != NULL : k->xor != NULL) && (rsa ? k->rsaVersion : k->xorVersion) == version) {
        int n = rsa ? k->rsaLen : k->xorLen;
        r = (*env)->NewByteArray(env, n);
        if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) (rsa ? k->rsa : k->xor));
    }
    pthread_mutex_unlock(&keys_mu);
    free(id);
    return r;
}

JNIEXPORT jbyteArray JNICALL PW(getRSAKey)(JNIEnv *env, jclass cl, jstring id, jbyte version) { return key_copy(env, id, version, 1); }
JNIEXPORT jbyteArray JNICALL PW(getXORKey)(JNIEnv *env, jclass cl, jstring id, jbyte version) { return key_copy(env, id, version, 0); }

JNIEXPORT void JNICALL PW(nativeSetServerPublicKeyEncrypterWithKey)(JNIEnv *env, jclass cl, jstring key, jbyte version) {
    char *k = jstr_dup(env, key);
    pthread_mutex_lock(&keys_mu);
    free(server_key);
    server_key = k;
    server_key_version = version;
    pthread_mutex_unlock(&keys_mu);
}

/* Re-applies the stored server key (nothing to derive without a cipher); the key stays as set. */
JNIEXPORT void JNICALL PW(nativeSetServerPublicKeyEncrypter)(JNIEnv *env, jclass cl) {
    pthread_mutex_lock(&keys_mu);
    if (!server_key) { server_key = strdup(""); server_key_version = 0; }
    pthread_mutex_unlock(&keys_mu);
}

static jbyteArray copy_array(JNIEnv *env, jbyteArray in) {
    if (!in) return NULL;
    jint n = (*env)->GetArrayLength(env, in);
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (!out) return NULL;
    jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, p);
    (*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL PW(nativeDecodeBodyEncrypter)(JNIEnv *env, jclass cl, jbyteArray body, jbyteArray key) { return copy_array(env, body); }
JNIEXPORT jbyteArray JNICALL PW(getDecodedBody)(JNIEnv *env, jclass cl, jbyteArray body, jbyteArray key) { return copy_array(env, body); }
JNIEXPORT jbyteArray JNICALL PW(getDecodedData)(JNIEnv *env, jclass cl, jstring id, jbyteArray body, jbyteArray key, jbyte v) { return copy_array(env, body); }
JNIEXPORT jbyteArray JNICALL PW(getDecodedKey)(JNIEnv *env, jclass cl, jstring id, jbyteArray key, jbyte v) { return copy_array(env, key); }
JNIEXPORT jbyteArray JNICALL PW(getEasyDecodedData)(JNIEnv *env, jclass cl, jstring id, jbyteArray body, jbyte v) { return copy_array(env, body); }
JNIEXPORT jbyteArray JNICALL PW(getEasyEncodedData)(JNIEnv *env, jclass cl, jstring id, jbyteArray data) { return copy_array(env, data); }

/* Encoded data: the key part is the registered key of the peer (empty for the server), the data part a copy. */
typedef struct { obj o; uint8_t *key; int keyLen; uint8_t *data; int dataLen; } crypt_data;

static void free_crypt(obj *o) {
    crypt_data *c = (crypt_data *) o;
    free(c->key); free(c->data); free(c);
}

static jlong new_crypt(JNIEnv *env, const char *peer, jbyteArray input) {
    pthread_mutex_lock(&keys_mu);
    int ready = crypter_ready;
    pthread_mutex_unlock(&keys_mu);
    if (!ready) return 0;
    crypt_data *c = calloc(1, sizeof *c);
    c->dataLen = (*env)->GetArrayLength(env, input);
    c->data = malloc(c->dataLen > 0 ? c->dataLen : 1);
    (*env)->GetByteArrayRegion(env, input, 0, c->dataLen, (jbyte *) c->data);
    if (peer) {
        pthread_mutex_lock(&keys_mu);
        peer_keys *k = keys_find(peer, 0);
        if (k && k->xor) {
            c->key = malloc(k->xorLen);
            memcpy(c->key, k->xor, k->xorLen);
            c->keyLen = k->xorLen;
        }
        pthread_mutex_unlock(&keys_mu);
    }
    return reg_put(&c->o, K_CRYPT_DATA, free_crypt);
}

JNIEXPORT jlong JNICALL PW(encodeDataToServer)(JNIEnv *env, jclass cl, jbyteArray input) {
    return input ? new_crypt(env, NULL, input) : 0;
}

JNIEXPORT jlong JNICALL PW(encodeData)(JNIEnv *env, jclass cl, jstring jid, jbyteArray input) {
    if (!jid || !input) return 0;
    char *id = jstr_dup(env, jid);
    jlong h = new_crypt(env, id, input);
    free(id);
    return h;
}

JNIEXPORT jint JNICALL PW(getEncodedKeySize)(JNIEnv *env, jclass cl, jlong h) {
    crypt_data *c = (crypt_data *) reg_get(h, K_CRYPT_DATA);
    if (!c) return 0;
    jint n = c->keyLen;
    obj_put(&c->o);
    return n;
}

JNIEXPORT jint JNICALL PW(getEncodedDataSize)(JNIEnv *env, jclass cl, jlong h) {
    crypt_data *c = (crypt_data *) reg_get(h, K_CRYPT_DATA);
    if (!c) return 0;
    jint n = c->dataLen;
    obj_put(&c->o);
    return n;
}

/* Fills both arrays and frees the encoded data; false if the handle is unknown or an array too small. */
JNIEXPORT jboolean JNICALL PW(getEncodedData)(JNIEnv *env, jclass cl, jlong h, jbyteArray key, jbyteArray data) {
    crypt_data *c = (crypt_data *) reg_take(h, K_CRYPT_DATA);
    if (!c) return JNI_FALSE;
    jboolean ok = JNI_TRUE;
    if (c->keyLen > 0 && (!key || (*env)->GetArrayLength(env, key) < c->keyLen)) ok = JNI_FALSE;
    if (c->dataLen > 0 && (!data || (*env)->GetArrayLength(env, data) < c->dataLen)) ok = JNI_FALSE;
    if (ok) {
        if (c->keyLen > 0) (*env)->SetByteArrayRegion(env, key, 0, c->keyLen, (const jbyte *) c->key);
        if (c->dataLen > 0) (*env)->SetByteArrayRegion(env, data, 0, c->dataLen, (const jbyte *) c->data);
    }
    obj_put(&c->o);
    return ok;
}

/* ---------------------------------------------------------------- files */

typedef struct { obj o; int fd; } file_obj;

static void free_file(obj *o) {
    file_obj *f = (file_obj *) o;
    if (f->fd >= 0) close(f->fd);
    free(f);
}

static char *path_of(JNIEnv *env, jstring p) { return p ? jstr_dup(env, p) : NULL; }

JNIEXPORT jboolean JNICALL PW(fileExists)(JNIEnv *env, jclass cl, jstring jp) {
    char *p = path_of(env, jp);
    if (!p) return JNI_FALSE;
    struct stat st;
    jboolean r = stat(p, &st) == 0;
    free(p);
    return r;
}

JNIEXPORT jboolean JNICALL PW(fileDelete)(JNIEnv *env, jclass cl, jstring jp) {
    char *p = path_of(env, jp);
    if (!p) return JNI_FALSE;
    jboolean r = unlink(p) == 0;
    free(p);
    return r;
}

/* Creates the folders above a file's path (the app moves files into new per-room folders). */
static void make_parents(const char *path) {
    char *dir = strdup(path);
    for (char *c = dir + 1; *c; c++) {
        if (*c != '/') continue;
        *c = 0;
        mkdir(dir, 0700);
        *c = '/';
    }
    free(dir);
}

JNIEXPORT jboolean JNICALL PW(fileMove)(JNIEnv *env, jclass cl, jstring jfrom, jstring jto) {
    char *from = path_of(env, jfrom), *to = path_of(env, jto);
    if (to) make_parents(to);
    jboolean r = from && to && rename(from, to) == 0;
    free(from); free(to);
    return r;
}

JNIEXPORT jlong JNICALL PW(fileSize)(JNIEnv *env, jclass cl, jstring jp) {
    char *p = path_of(env, jp);
    if (!p) return -1;
    struct stat st;
    jlong r = stat(p, &st) == 0 ? (jlong) st.st_size : -1;
    free(p);
    return r;
}

JNIEXPORT jlong JNICALL PW(fileOpen)(JNIEnv *env, jclass cl, jstring jp) {
    char *p = path_of(env, jp);
    if (!p) return 0;
    int fd = open(p, O_RDWR | O_CREAT, 0600);
    free(p);
    if (fd < 0) return 0;
    file_obj *f = calloc(1, sizeof *f);
    f->fd = fd;
    return reg_put(&f->o, K_FILE, free_file);
}

JNIEXPORT jboolean JNICALL PW(fileClose)(JNIEnv *env, jclass cl, jlong h) {
    obj *o = reg_take(h, K_FILE);
    if (!o) return JNI_FALSE;
    obj_put(o);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PW(fileRead)(JNIEnv *env, jclass cl, jlong h, jint position, jlong size, jbyteArray buffer) {
    file_obj *f = (file_obj *) reg_get(h, K_FILE);
    if (!f) return JNI_FALSE;
    jboolean ok = JNI_FALSE;
    if (buffer && size >= 0 && size <= (*env)->GetArrayLength(env, buffer) && position >= 0) {
        jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
        ok = pread(f->fd, b, (size_t) size, position) == (ssize_t) size;
        (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
    }
    obj_put(&f->o);
    return ok;
}

JNIEXPORT jbyteArray JNICALL PW(fileReadNextBytes)(JNIEnv *env, jclass cl, jlong h, jlong position, jint maxNum) {
    file_obj *f = (file_obj *) reg_get(h, K_FILE);
    if (!f) return NULL;
    jbyteArray r = NULL;
    if (maxNum >= 0 && position >= 0) {
        uint8_t *tmp = malloc(maxNum > 0 ? maxNum : 1);
        ssize_t n = pread(f->fd, tmp, (size_t) maxNum, position);
        if (n >= 0 && (r = (*env)->NewByteArray(env, (jsize) n)) != NULL)
            (*env)->SetByteArrayRegion(env, r, 0, (jsize) n, (const jbyte *) tmp);
        free(tmp);
    }
    obj_put(&f->o);
    return r;
}

/* Reads a big-endian int at position; -1 if fewer than 4 bytes remain. */
JNIEXPORT jint JNICALL PW(fileReadNextInt)(JNIEnv *env, jclass cl, jlong h, jlong position) {
    file_obj *f = (file_obj *) reg_get(h, K_FILE);
    if (!f) return -1;
    uint8_t b[4];
    jint r = position >= 0 && pread(f->fd, b, 4, position) == 4
             ? (jint) ((uint32_t) b[0] << 24 | (uint32_t) b[1] << 16 | (uint32_t) b[2] << 8 | b[3]) : -1;
    obj_put(&f->o);
    return r;
}

static int write_all(int fd, const uint8_t *p, size_t n) {
    while (n > 0) {
        ssize_t w = write(fd, p, n);
        if (w <= 0) return 0;
        p += w; n -= (size_t) w;
    }
    return 1;
}

/* Appends length bytes of data. */
JNIEXPORT jboolean JNICALL PW(fileWrite)(JNIEnv *env, jclass cl, jlong h, jbyteArray data, jint length) {
    file_obj *f = (file_obj *) reg_get(h, K_FILE);
    if (!f) return JNI_FALSE;
    jboolean ok = JNI_FALSE;
    if (data && length >= 0 && length <= (*env)->GetArrayLength(env, data)) {
        jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
        ok = lseek(f->fd, 0, SEEK_END) >= 0 && write_all(f->fd, (const uint8_t *) b, (size_t) length);
        (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    }
    obj_put(&f->o);
    return ok;
}

/* Appends a record: index, then each part as a big-endian length and its bytes. */
JNIEXPORT jboolean JNICALL PW(fileWritePair)(JNIEnv *env, jclass cl, jlong h, jint index, jbyteArray first, jbyteArray second) {
    file_obj *f = (file_obj *) reg_get(h, K_FILE);
    if (!f) return JNI_FALSE;
    jboolean ok = lseek(f->fd, 0, SEEK_END) >= 0;
    uint8_t word[4] = {(uint8_t) (index >> 24), (uint8_t) (index >> 16), (uint8_t) (index >> 8), (uint8_t) index};
    ok = ok && write_all(f->fd, word, 4);
    jbyteArray parts[2] = {first, second};
    for (int i = 0; ok && i < 2; i++) {
        jint n = parts[i] ? (*env)->GetArrayLength(env, parts[i]) : 0;
        uint8_t len[4] = {(uint8_t) (n >> 24), (uint8_t) (n >> 16), (uint8_t) (n >> 8), (uint8_t) n};
        ok = write_all(f->fd, len, 4);
        if (ok && n > 0) {
            jbyte *b = (*env)->GetByteArrayElements(env, parts[i], NULL);
            ok = write_all(f->fd, (const uint8_t *) b, (size_t) n);
            (*env)->ReleaseByteArrayElements(env, parts[i], b, JNI_ABORT);
        }
    }
    obj_put(&f->o);
    return ok;
}
