/*
 * Stand-in for the native library "main": media codecs and image converters.
 * - "Opus" encoder/decoder: G.711 mu-law, one byte per 16-bit sample (a 20 ms frame of 480
 *   samples gives 480 bytes).
 * - "VP8" encoder/decoder: a frame is an 8-byte header (magic "VS", version, key flag, width,
 *   height) and the I420 planes sampled at half width and half height; the decoder scales them
 *   back up. Frames fit one UDP datagram.
 * - Speex resampler: linear interpolation.
 * - DetectionBasedTracker: I420 to ARGB (BT.601), NV21/NV12 to I420, and NV21 to a rotated,
 *   centre-cropped, scaled I420 frame.
 */
#include "common.h"

#include <stdlib.h>
#include <string.h>

#define PW(name) Java_com_veldevo_welvorix_android_PlatformWrapper_##name
#define DBT(name) Java_org_opencv_samples_facedetect_DetectionBasedTracker_##name

/* ---------------------------------------------------------------- mu-law audio */

typedef struct {
    obj o;
    int rate;
    int channels;
} audio_codec;

static void free_plain(obj *o) { free(o); }

static uint8_t mulaw_encode(int16_t pcm) {
    const int bias = 0x84, clip = 32635;
    int sign = (pcm >> 8) & 0x80;
    int sample = pcm;
    if (sign) sample = -sample;
    if (sample > clip) sample = clip;
    sample += bias;
    int exponent = 7;
    for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
    int mantissa = (sample >> (exponent + 3)) & 0x0f;
    return (uint8_t) ~(sign | (exponent << 4) | mantissa);
}

static int16_t mulaw_decode(uint8_t u) {
    u = (uint8_t) ~u;
    int sign = u & 0x80, exponent = (u >> 4) & 0x07, mantissa = u & 0x0f;
    int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
    return (int16_t) (sign ? -sample : sample);
}

static jlong new_audio_codec(int kind, jint rate, jint channels) {
    audio_codec *c = calloc(1, sizeof *c);
    c->rate = rate;
    c->channels = channels;
    return reg_put(&c->o, kind, free_plain);
}

JNIEXPORT jlong JNICALL PW(createOpusEncoderWithParams)(JNIEnv *env, jclass cl, jint rate, jint channels) {
    return new_audio_codec(K_OPUS_ENC, rate, channels);
}

JNIEXPORT jlong JNICALL PW(createOpusDecoderWithParams)(JNIEnv *env, jclass cl, jint rate, jint channels) {
    return new_audio_codec(K_OPUS_DEC, rate, channels);
}

static void dispose_handle(jlong h, int kind) {
    obj *o = reg_take(h, kind);
    if (o) obj_put(o);
}

JNIEXPORT void JNICALL PW(disposeOpusEncoder)(JNIEnv *env, jclass cl, jlong h) { dispose_handle(h, K_OPUS_ENC); }
JNIEXPORT void JNICALL PW(disposeOpusDecoder)(JNIEnv *env, jclass cl, jlong h) { dispose_handle(h, K_OPUS_DEC); }

/* A sample count or size of 0 or less means "the whole array". Returns the encoded byte count. */
JNIEXPORT jint JNICALL PW(opusEncode)(JNIEnv *env, jclass cl, jlong h, jshortArray pcm, jint samples,
                                      jbyteArray out, jint maxBytes) {
    obj *o = reg_get(h, K_OPUS_ENC);
    if (!o) return -1;
    obj_put(o);
    if (!pcm || !out) return -1;
    jint pcmLen = (*env)->GetArrayLength(env, pcm), outLen = (*env)->GetArrayLength(env, out);
    if (samples <= 0 || samples > pcmLen) samples = pcmLen;
    if (maxBytes <= 0 || maxBytes > outLen) maxBytes = outLen;
    jint n = samples < maxBytes ? samples : maxBytes;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    for (jint i = 0; i < n; i++) dst[i] = (jbyte) mulaw_encode(in[i]);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return n;
}

/* Returns the number of samples written to pcm. */
JNIEXPORT jint JNICALL PW(opusDecode)(JNIEnv *env, jclass cl, jlong h, jbyteArray data, jint offset, jint size,
                                      jshortArray pcm, jint frameSize) {
    obj *o = reg_get(h, K_OPUS_DEC);
    if (!o) return -1;
    obj_put(o);
    if (!data || !pcm) return -1;
    jint dataLen = (*env)->GetArrayLength(env, data), pcmLen = (*env)->GetArrayLength(env, pcm);
    if (offset < 0 || size < 0 || offset + size > dataLen) return -1;
    if (frameSize <= 0 || frameSize > pcmLen) frameSize = pcmLen;
    jint n = size < frameSize ? size : frameSize;
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, pcm, NULL);
    for (jint i = 0; i < n; i++) dst[i] = mulaw_decode((uint8_t) src[offset + i]);
    (*env)->ReleaseShortArrayElements(env, pcm, dst, 0);
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    return n;
}

/* ---------------------------------------------------------------- resampler */

typedef struct {
    obj o;
    int channels, inRate, outRate;
} resampler;

JNIEXPORT jlong JNICALL PW(createSpeexResampler)(JNIEnv *env, jclass cl, jint channels, jint inRate, jint outRate) {
    if (channels <= 0 || inRate <= 0 || outRate <= 0) return 0;
    resampler *r = calloc(1, sizeof *r);
    r->channels = channels;
    r->inRate = inRate;
    r->outRate = outRate;
    return reg_put(&r->o, K_RESAMPLER, free_plain);
}

JNIEXPORT void JNICALL PW(disposeSpeexResampler)(JNIEnv *env, jclass cl, jlong h) { dispose_handle(h, K_RESAMPLER); }

/*
 * lengths[0] = input frames available, lengths[1] = output frames room; on return they hold the
 * frames consumed and produced. Samples of channel `channel` are read and written interleaved.
 */
JNIEXPORT jint JNICALL PW(processIntSpeexResampler)(JNIEnv *env, jclass cl, jlong h, jint channel, jshortArray inData,
                                                    jshortArray outData, jintArray lengths) {
    resampler *r = (resampler *) reg_get(h, K_RESAMPLER);
    if (!r) return -1;
    int ch = r->channels, inRate = r->inRate, outRate = r->outRate;
    obj_put(&r->o);
    if (!inData || !outData || !lengths || (*env)->GetArrayLength(env, lengths) < 2) return -1;
    if (channel < 0 || channel >= ch) return -1;
    jint len[2];
    (*env)->GetIntArrayRegion(env, lengths, 0, 2, len);
    jint inFrames = (*env)->GetArrayLength(env, inData) / ch, outFrames = (*env)->GetArrayLength(env, outData) / ch;
    if (len[0] < 0 || len[0] > inFrames || len[1] < 0 || len[1] > outFrames) return -1;
    jshort *in = (*env)->GetShortArrayElements(env, inData, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, outData, NULL);
    jint produced = 0;
    if (len[0] > 0) {
        int64_t wanted = ((int64_t) len[0] * outRate) / inRate;
        if (wanted > len[1]) wanted = len[1];
        for (produced = 0; produced < wanted; produced++) {
            int64_t pos = (int64_t) produced * inRate * 256 / outRate;
            int64_t i0 = pos >> 8, frac = pos & 255;
            int64_t i1 = i0 + 1 < len[0] ? i0 + 1 : i0;
            int a = in[i0 * ch + channel], b = in[i1 * ch + channel];
            out[(int64_t) produced * ch + channel] = (jshort) (a + (b - a) * frac / 256);
        }
    }
    jint consumed = produced == 0 ? 0 : (jint) (((int64_t) produced * inRate + outRate - 1) / outRate);
    if (consumed > len[0]) consumed = len[0];
    (*env)->ReleaseShortArrayElements(env, outData, out, 0);
    (*env)->ReleaseShortArrayElements(env, inData, in, JNI_ABORT);
    len[0] = consumed;
    len[1] = produced;
    (*env)->SetIntArrayRegion(env, lengths, 0, 2, len);
    return 0;
}

/* ---------------------------------------------------------------- video */

typedef struct {
    obj o;
    int width, height;
    int64_t frames;
} vp8_codec;

typedef struct {
    obj o;
    int width, height;
    uint8_t *i420;     /* width x height I420, grows on demand */
    size_t cap;
} vpx_image;

static void free_image(obj *o) {
    vpx_image *im = (vpx_image *) o;
    free(im->i420);
    free(im);
}

JNIEXPORT jlong JNICALL PW(createVp8Encoder)(JNIEnv *env, jclass cl, jint width, jint height, jboolean threadMode) {
    if (width <= 0 || height <= 0) return 0;
    vp8_codec *c = calloc(1, sizeof *c);
    c->width = width;
    c->height = height;
    return reg_put(&c->o, K_VP8_ENC, free_plain);
}

JNIEXPORT jlong JNICALL PW(createVp8Decoder)(JNIEnv *env, jclass cl) {
    vp8_codec *c = calloc(1, sizeof *c);
    return reg_put(&c->o, K_VP8_DEC, free_plain);
}

JNIEXPORT jlong JNICALL PW(createVpxImage)(JNIEnv *env, jclass cl) {
    vpx_image *im = calloc(1, sizeof *im);
    return reg_put(&im->o, K_VPX_IMAGE, free_image);
}

JNIEXPORT void JNICALL PW(disposeVp8Encoder)(JNIEnv *env, jclass cl, jlong h) { dispose_handle(h, K_VP8_ENC); }
JNIEXPORT void JNICALL PW(disposeVp8Decoder)(JNIEnv *env, jclass cl, jlong h) { dispose_handle(h, K_VP8_DEC); }
JNIEXPORT void JNICALL PW(disposeVpxImage)(JNIEnv *env, jclass cl, jlong h) { dispose_handle(h, K_VPX_IMAGE); }

static int image_reserve(vpx_image *im, int w, int h) {
    size_t need = (size_t) w * h + 2 * (size_t) ((w + 1) / 2) * ((h + 1) / 2);
    if (need > im->cap) {
        uint8_t *p = realloc(im->i420, need);
        if (!p) return 0;
        im->i420 = p;
        im->cap = need;
    }
    im->width = w;
    im->height = h;
    return 1;
}

/* Writes ARGB pixels into a region of the image (converted to I420). */
JNIEXPORT jboolean JNICALL PW(subImage)(JNIEnv *env, jclass cl, jlong h, jint x, jint y, jint w, jint hgt,
                                        jintArray pixels) {
    vpx_image *im = (vpx_image *) reg_get(h, K_VPX_IMAGE);
    if (!im) return JNI_FALSE;
    jboolean ok = JNI_FALSE;
    if (pixels && w > 0 && hgt > 0 && x >= 0 && y >= 0 && x + w <= im->width && y + hgt <= im->height
        && (*env)->GetArrayLength(env, pixels) >= w * hgt) {
        jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
        int cw = (im->width + 1) / 2, chh = (im->height + 1) / 2;
        uint8_t *Y = im->i420, *U = Y + (size_t) im->width * im->height, *V = U + (size_t) cw * chh;
        for (int j = 0; j < hgt; j++) {
            for (int i = 0; i < w; i++) {
                uint32_t p = (uint32_t) px[j * w + i];
                int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                int yy = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                Y[(size_t) (y + j) * im->width + x + i] = (uint8_t) yy;
                if (((y + j) & 1) == 0 && ((x + i) & 1) == 0) {
                    size_t c = (size_t) ((y + j) / 2) * cw + (x + i) / 2;
                    U[c] = (uint8_t) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    V[c] = (uint8_t) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
        ok = JNI_TRUE;
    }
    obj_put(&im->o);
    return ok;
}

#define VS_HEADER 8

static size_t half_plane(int w, int h) { return (size_t) ((w + 1) / 2) * ((h + 1) / 2); }

/*
 * Encodes one I420 frame (Y stride `stride`, 0 = width; chroma stride half of it) through the
 * image. Returns the frame size in bytes, or a negative value on error.
 */
JNIEXPORT jint JNICALL PW(vp8Encode)(JNIEnv *env, jclass cl, jlong h, jlong image, jbyteArray source, jint width,
                                     jint height, jint stride, jbyteArray encoded, jint maxSize, jlong timestamp) {
    vp8_codec *c = (vp8_codec *) reg_get(h, K_VP8_ENC);
    if (!c) return -1;
    int w = width > 0 ? width : c->width, hgt = height > 0 ? height : c->height;
    int64_t frame = c->frames++;
    obj_put(&c->o);
    if (!source || !encoded || w <= 0 || hgt <= 0 || w > 0xffff || hgt > 0xffff) return -2;
    if (stride < w) stride = w;
    int cw = (w + 1) / 2, chh = (hgt + 1) / 2, cstride = (stride + 1) / 2;
    size_t srcNeed = (size_t) stride * hgt + 2 * (size_t) cstride * chh;
    jint srcLen = (*env)->GetArrayLength(env, source), outLen = (*env)->GetArrayLength(env, encoded);
    if ((size_t) srcLen < srcNeed) return -3;
    if (maxSize <= 0 || maxSize > outLen) maxSize = outLen;
    int hw = (w + 1) / 2, hh = (hgt + 1) / 2;
    size_t outNeed = VS_HEADER + (size_t) hw * hh + 2 * half_plane(hw, hh);
    if ((size_t) maxSize < outNeed) return -4;

    vpx_image *im = (vpx_image *) reg_get(image, K_VPX_IMAGE);
    jbyte *src = (*env)->GetByteArrayElements(env, source, NULL);
    const uint8_t *sy = (const uint8_t *) src, *su = sy + (size_t) stride * hgt, *sv = su + (size_t) cstride * chh;
    if (im && image_reserve(im, w, hgt)) {
        uint8_t *Y = im->i420, *U = Y + (size_t) w * hgt, *V = U + (size_t) cw * chh;
        for (int j = 0; j < hgt; j++) memcpy(Y + (size_t) j * w, sy + (size_t) j * stride, w);
        for (int j = 0; j < chh; j++) {
            memcpy(U + (size_t) j * cw, su + (size_t) j * cstride, cw);
            memcpy(V + (size_t) j * cw, sv + (size_t) j * cstride, cw);
        }
        sy = Y; su = U; sv = V; stride = w; cstride = cw;
    }
    jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
    uint8_t *o = (uint8_t *) out;
    o[0] = 'V'; o[1] = 'S'; o[2] = 1; o[3] = frame % 30 == 0 ? 1 : 0;
    o[4] = (uint8_t) (w >> 8); o[5] = (uint8_t) w; o[6] = (uint8_t) (hgt >> 8); o[7] = (uint8_t) hgt;
    uint8_t *p = o + VS_HEADER;
    for (int j = 0; j < hh; j++)
        for (int i = 0; i < hw; i++) *p++ = sy[(size_t) (2 * j) * stride + 2 * i];
    int qw = (hw + 1) / 2, qh = (hh + 1) / 2;
    for (int pl = 0; pl < 2; pl++) {
        const uint8_t *s = pl == 0 ? su : sv;
        for (int j = 0; j < qh; j++)
            for (int i = 0; i < qw; i++) {
                int sj = 2 * j < chh ? 2 * j : chh - 1, si = 2 * i < cw ? 2 * i : cw - 1;
                *p++ = s[(size_t) sj * cstride + si];
            }
    }
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    (*env)->ReleaseByteArrayElements(env, source, src, JNI_ABORT);
    if (im) obj_put(&im->o);
    return (jint) (p - o);
}

/* Decodes one frame into I420 of the frame's size. Returns the bytes written or a negative error. */
JNIEXPORT jint JNICALL PW(vp8Decode)(JNIEnv *env, jclass cl, jlong h, jbyteArray data, jint offset, jint size,
                                     jbyteArray decoded, jint decodedSize) {
    vp8_codec *c = (vp8_codec *) reg_get(h, K_VP8_DEC);
    if (!c) return -1;
    c->frames++;
    obj_put(&c->o);
    if (!data || !decoded) return -2;
    jint dataLen = (*env)->GetArrayLength(env, data), outLen = (*env)->GetArrayLength(env, decoded);
    if (offset < 0 || size < VS_HEADER || offset + size > dataLen) return -3;
    if (decodedSize <= 0 || decodedSize > outLen) decodedSize = outLen;
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    const uint8_t *in = (const uint8_t *) src + offset;
    int w = (in[4] << 8) | in[5], hgt = (in[6] << 8) | in[7];
    int hw = (w + 1) / 2, hh = (hgt + 1) / 2, qw = (hw + 1) / 2, qh = (hh + 1) / 2;
    int cw = (w + 1) / 2, chh = (hgt + 1) / 2;
    size_t outNeed = (size_t) w * hgt + 2 * (size_t) cw * chh;
    jint result;
    if (in[0] != 'V' || in[1] != 'S' || in[2] != 1 || w == 0 || hgt == 0) {
        result = -4;
    } else if ((size_t) size < VS_HEADER + (size_t) hw * hh + 2 * (size_t) qw * qh) {
        result = -5;
    } else if ((size_t) decodedSize < outNeed) {
        result = -6;
    } else {
        jbyte *out = (*env)->GetByteArrayElements(env, decoded, NULL);
        uint8_t *Y = (uint8_t *) out, *U = Y + (size_t) w * hgt, *V = U + (size_t) cw * chh;
        const uint8_t *py = in + VS_HEADER, *pu = py + (size_t) hw * hh, *pv = pu + (size_t) qw * qh;
        for (int j = 0; j < hgt; j++)
            for (int i = 0; i < w; i++) Y[(size_t) j * w + i] = py[(size_t) (j / 2) * hw + i / 2];
        for (int j = 0; j < chh; j++)
            for (int i = 0; i < cw; i++) {
                U[(size_t) j * cw + i] = pu[(size_t) (j / 2) * qw + i / 2];
                V[(size_t) j * cw + i] = pv[(size_t) (j / 2) * qw + i / 2];
            }
        (*env)->ReleaseByteArrayElements(env, decoded, out, 0);
        result = (jint) outNeed;
    }
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    return result;
}

/* ---------------------------------------------------------------- colour conversion */

static uint8_t clamp8(int v) { return (uint8_t) (v < 0 ? 0 : v > 255 ? 255 : v); }

JNIEXPORT jint JNICALL DBT(nativeConvertI420ToARGB)(JNIEnv *env, jclass cl, jbyteArray i420, jint i420len,
                                                    jintArray argb, jint argblen, jint width, jint height) {
    if (!i420 || !argb || width <= 0 || height <= 0) return -1;
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    if ((size_t) i420len < (size_t) width * height + 2 * (size_t) cw * ch || argblen < width * height) return -1;
    jbyte *src = (*env)->GetByteArrayElements(env, i420, NULL);
    jint *dst = (*env)->GetIntArrayElements(env, argb, NULL);
    const uint8_t *Y = (const uint8_t *) src, *U = Y + (size_t) width * height, *V = U + (size_t) cw * ch;
    for (int j = 0; j < height; j++) {
        for (int i = 0; i < width; i++) {
            int y = Y[(size_t) j * width + i] - 16, u = U[(size_t) (j / 2) * cw + i / 2] - 128,
                v = V[(size_t) (j / 2) * cw + i / 2] - 128;
            if (y < 0) y = 0;
            int r = (298 * y + 409 * v + 128) >> 8, g = (298 * y - 100 * u - 208 * v + 128) >> 8,
                b = (298 * y + 516 * u + 128) >> 8;
            dst[(size_t) j * width + i] = (jint) (0xff000000u | (uint32_t) clamp8(r) << 16 | (uint32_t) clamp8(g) << 8 | clamp8(b));
        }
    }
    (*env)->ReleaseIntArrayElements(env, argb, dst, 0);
    (*env)->ReleaseByteArrayElements(env, i420, src, JNI_ABORT);
    return width * height;
}

/*
 * Semi-planar (NV21: V first, NV12: U first) to planar I420. The Y plane holds planeYByte bytes
 * (0 = width*height), the interleaved chroma planeUVByte bytes (0 = half of that) over halfHeight
 * rows (0 = (height+1)/2).
 */
static jint semi_planar_to_i420(JNIEnv *env, jbyteArray sp, jint splen, jbyteArray i420, jint i420len, jint width,
                                jint height, jint planeY, jint planeUV, jint halfHeight, int vFirst) {
    if (!sp || !i420 || width <= 0 || height <= 0) return -1;
    int cw = (width + 1) / 2;
    if (planeY <= 0) planeY = width * height;
    if (halfHeight <= 0) halfHeight = (height + 1) / 2;
    if (planeUV <= 0) planeUV = 2 * cw * halfHeight;
    size_t out = (size_t) width * height + 2 * (size_t) cw * halfHeight;
    if (splen < planeY + planeUV || planeY < width * height || planeUV < 2 * cw * halfHeight || (size_t) i420len < out)
        return -1;
    jbyte *src = (*env)->GetByteArrayElements(env, sp, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, i420, NULL);
    memcpy(dst, src, (size_t) width * height);
    uint8_t *U = (uint8_t *) dst + (size_t) width * height, *V = U + (size_t) cw * halfHeight;
    const uint8_t *uv = (const uint8_t *) src + planeY;
    for (int j = 0; j < halfHeight; j++)
        for (int i = 0; i < cw; i++) {
            uint8_t a = uv[(size_t) j * 2 * cw + 2 * i], b = uv[(size_t) j * 2 * cw + 2 * i + 1];
            U[(size_t) j * cw + i] = vFirst ? b : a;
            V[(size_t) j * cw + i] = vFirst ? a : b;
        }
    (*env)->ReleaseByteArrayElements(env, i420, dst, 0);
    (*env)->ReleaseByteArrayElements(env, sp, src, JNI_ABORT);
    return (jint) out;
}

JNIEXPORT jint JNICALL DBT(nativeConvertNV21ToI420)(JNIEnv *env, jclass cl, jbyteArray nv21, jint len, jbyteArray i420,
                                                    jint i420len, jint w, jint h, jint py, jint puv, jint hh) {
    return semi_planar_to_i420(env, nv21, len, i420, i420len, w, h, py, puv, hh, 1);
}

JNIEXPORT jint JNICALL DBT(nativeConvertNV12ToI420)(JNIEnv *env, jclass cl, jbyteArray nv12, jint len, jbyteArray i420,
                                                    jint i420len, jint w, jint h, jint py, jint puv, jint hh) {
    return semi_planar_to_i420(env, nv12, len, i420, i420len, w, h, py, puv, hh, 0);
}

/* Maps a destination pixel of the rotated frame back to source coordinates. */
static void rotate_back(int rotation, int sw, int sh, int rx, int ry, int *sx, int *sy) {
    switch (rotation) {
        case 90:  *sx = ry;          *sy = sh - 1 - rx; break;
        case 180: *sx = sw - 1 - rx; *sy = sh - 1 - ry; break;
        case 270: *sx = sw - 1 - ry; *sy = rx;          break;
        default:  *sx = rx;          *sy = ry;          break;
    }
}

JNIEXPORT jint JNICALL DBT(nativeConvertNV21ToScaledI420)(JNIEnv *env, jclass cl, jbyteArray nv21, jint len,
                                                          jbyteArray i420, jint i420len, jint sw, jint sh, jint dw,
                                                          jint dh, jint rotation) {
    if (!nv21 || !i420 || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) return -1;
    rotation = ((rotation % 360) + 360) % 360;
    int scw = (sw + 1) / 2, sch = (sh + 1) / 2, dcw = (dw + 1) / 2, dch = (dh + 1) / 2;
    size_t out = (size_t) dw * dh + 2 * (size_t) dcw * dch;
    if ((size_t) len < (size_t) sw * sh + 2 * (size_t) scw * sch || (size_t) i420len < out) return -1;
    /* size of the source once rotated, and the centred crop with the destination's aspect ratio */
    int rw = (rotation == 90 || rotation == 270) ? sh : sw, rh = (rotation == 90 || rotation == 270) ? sw : sh;
    int cropW = rw, cropH = (int) ((int64_t) rw * dh / dw);
    if (cropH > rh) { cropH = rh; cropW = (int) ((int64_t) rh * dw / dh); }
    int x0 = (rw - cropW) / 2, y0 = (rh - cropH) / 2;
    jbyte *src = (*env)->GetByteArrayElements(env, nv21, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, i420, NULL);
    const uint8_t *Ys = (const uint8_t *) src, *VUs = Ys + (size_t) sw * sh;
    uint8_t *Y = (uint8_t *) dst, *U = Y + (size_t) dw * dh, *V = U + (size_t) dcw * dch;
    int sx, sy;
    for (int j = 0; j < dh; j++)
        for (int i = 0; i < dw; i++) {
            rotate_back(rotation, sw, sh, x0 + (int) ((int64_t) i * cropW / dw), y0 + (int) ((int64_t) j * cropH / dh), &sx, &sy);
            Y[(size_t) j * dw + i] = Ys[(size_t) sy * sw + sx];
        }
    for (int j = 0; j < dch; j++)
        for (int i = 0; i < dcw; i++) {
            rotate_back(rotation, sw, sh, x0 + (int) ((int64_t) (2 * i) * cropW / dw),
                        y0 + (int) ((int64_t) (2 * j) * cropH / dh), &sx, &sy);
            size_t c = (size_t) (sy / 2) * 2 * scw + 2 * (sx / 2);
            V[(size_t) j * dcw + i] = VUs[c];
            U[(size_t) j * dcw + i] = VUs[c + 1];
        }
    (*env)->ReleaseByteArrayElements(env, i420, dst, 0);
    (*env)->ReleaseByteArrayElements(env, nv21, src, JNI_ABORT);
    return (jint) out;
}
