/*
 * Stand-in for the vendor's native "key_gen" library of the PayControl SDK, which can't be had.
 * It does the work PayControl expects of it: processData checks a "101" block (user id,
 * fingerprint, expiry date dd.MM.yyyy), which registers the key's fingerprint, and "103" request
 * blocks (type, header line, data lines), answering 0 (ERR_OK) or an error code;
 * calculateConfirmationCode gives a time-based one-time code: HMAC-SHA1 keyed with the registered
 * fingerprint over the 30-second time window and the given fingerprint, truncated as in RFC 4226.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { ERR_OK, ERR_UNKNOWN, ERR_DATASIZE, ERR_NO_DATA, ERR_DATA_TYPE, ERR_DATA_LENGTH };
#define FIELD_MAX 512
#define MAX_LINES 64

static char registered[FIELD_MAX];

/* SHA-1 (FIPS 180-4) */
typedef struct { uint32_t h[5]; uint64_t len; uint8_t buf[64]; size_t n; } sha1_ctx;
#define ROL(x, c) (((x) << (c)) | ((x) >> (32 - (c))))

static void sha1_block(sha1_ctx *c, const uint8_t *p) {
    uint32_t w[80], a = c->h[0], b = c->h[1], d = c->h[2], e = c->h[3], f = c->h[4], t, k, g;
    for (int i = 0; i < 16; i++) w[i] = (uint32_t)p[4 * i] << 24 | p[4 * i + 1] << 16 | p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 80; i++) w[i] = ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    for (int i = 0; i < 80; i++) {
        if (i < 20) { g = (b & d) | (~b & e); k = 0x5A827999; }
        else if (i < 40) { g = b ^ d ^ e; k = 0x6ED9EBA1; }
        else if (i < 60) { g = (b & d) | (b & e) | (d & e); k = 0x8F1BBCDC; }
        else { g = b ^ d ^ e; k = 0xCA62C1D6; }
        t = ROL(a, 5) + g + f + k + w[i];
        f = e; e = d; d = ROL(b, 30); b = a; a = t;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += d; c->h[3] += e; c->h[4] += f;
}

static void sha1_init(sha1_ctx *c) {
    static const uint32_t iv[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    memcpy(c->h, iv, sizeof iv); c->len = 0; c->n = 0;
}

static void sha1_update(sha1_ctx *c, const uint8_t *p, size_t len) {
    c->len += len;
    while (len--) { c->buf[c->n++] = *p++; if (c->n == 64) { sha1_block(c, c->buf); c->n = 0; } }
}

static void sha1_final(sha1_ctx *c, uint8_t out[20]) {
    uint64_t bits = c->len * 8;
    uint8_t pad = 0x80, zero = 0, lb[8];
    sha1_update(c, &pad, 1);
    while (c->n != 56) sha1_update(c, &zero, 1);
    for (int i = 0; i < 8; i++) lb[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha1_update(c, lb, 8);
    for (int i = 0; i < 20; i++) out[i] = (uint8_t)(c->h[i / 4] >> (24 - 8 * (i % 4)));
}

/* HMAC-SHA1 over two message parts (RFC 2104) */
static void hmac_sha1(const uint8_t *key, size_t klen, const uint8_t *m1, size_t l1,
                      const uint8_t *m2, size_t l2, uint8_t out[20]) {
    uint8_t k[64] = {0}, pad[64], inner[20];
    sha1_ctx c;
    if (klen > 64) { sha1_init(&c); sha1_update(&c, key, klen); sha1_final(&c, k); } else memcpy(k, key, klen);
    for (int i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha1_init(&c); sha1_update(&c, pad, 64); sha1_update(&c, m1, l1); sha1_update(&c, m2, l2); sha1_final(&c, inner);
    for (int i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha1_init(&c); sha1_update(&c, pad, 64); sha1_update(&c, inner, 20); sha1_final(&c, out);
}

/* Splits text in place into lines on '\n', dropping '\r'; returns the line count. */
static int split_lines(char *text, char **lines) {
    int n = 0;
    char *p = text;
    while (n < MAX_LINES) {
        lines[n++] = p;
        char *nl = strchr(p, '\n');
        if (nl) *nl = '\0';
        char *r, *w;
        for (r = w = p; *r; r++) if (*r != '\r') *w++ = *r;
        *w = '\0';
        if (!nl) break;
        p = nl + 1;
    }
    return n;
}

static int is_date(const char *s) {
    if (strlen(s) != 10 || s[2] != '.' || s[5] != '.') return 0;
    for (int i = 0; i < 10; i++) if (i != 2 && i != 5 && (s[i] < '0' || s[i] > '9')) return 0;
    return 1;
}

static int check_block(char *text) {
    char *lines[MAX_LINES];
    int n = split_lines(text, lines);
    if (strcmp(lines[0], "101") == 0) {
        if (n != 4) return ERR_DATASIZE;
        if (!*lines[1] || !*lines[2] || !*lines[3]) return ERR_NO_DATA;
        if (strlen(lines[1]) >= FIELD_MAX || strlen(lines[2]) >= FIELD_MAX || !is_date(lines[3])) return ERR_DATA_LENGTH;
        strcpy(registered, lines[2]);
        return ERR_OK;
    }
    if (strcmp(lines[0], "103") == 0) {
        for (int i = 2; i < n; i++) if (*lines[i]) return ERR_OK;
        return ERR_NO_DATA;
    }
    return ERR_DATA_TYPE;
}

JNIEXPORT void JNICALL Java_com_altatro_paycontrol_sdk_v2_PayControl_initProcessor(JNIEnv *env, jobject self) {
    registered[0] = '\0';
}

JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_v2_PayControl_processData(JNIEnv *env, jobject self,
                                                                                 jstring request, jint timeShift) {
    if (request == NULL) return ERR_NO_DATA;
    const char *chars = (*env)->GetStringUTFChars(env, request, NULL);
    char *text = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, request, chars);
    int result = text ? check_block(text) : ERR_UNKNOWN;
    free(text);
    return result;
}

JNIEXPORT jint JNICALL Java_com_altatro_paycontrol_sdk_v2_PayControl_calculateConfirmationCode(
        JNIEnv *env, jobject self, jstring fingerprint, jint codeLength, jlong timeSeconds) {
    if (!registered[0] || codeLength < 1 || codeLength > 9) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Error"),
                         registered[0] ? "code length out of range" : "no fingerprint registered");
        return 0;
    }
    uint64_t window = (uint64_t)(timeSeconds / 30);
    uint8_t counter[8], mac[20];
    for (int i = 0; i < 8; i++) counter[i] = (uint8_t)(window >> (56 - 8 * i));
    const char *fp = fingerprint ? (*env)->GetStringUTFChars(env, fingerprint, NULL) : "";
    hmac_sha1((const uint8_t *)registered, strlen(registered), counter, 8, (const uint8_t *)fp, strlen(fp), mac);
    if (fingerprint) (*env)->ReleaseStringUTFChars(env, fingerprint, fp);
    int off = mac[19] & 0x0f;
    uint32_t bin = (uint32_t)(mac[off] & 0x7f) << 24 | mac[off + 1] << 16 | mac[off + 2] << 8 | mac[off + 3];
    uint32_t mod = 1;
    for (int i = 0; i < codeLength; i++) mod *= 10;
    return (jint)(bin % mod);
}
