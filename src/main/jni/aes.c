/* AES-128-CBC with PKCS#7 padding and Base64 (standard alphabet, padded, no newlines). */
#include <stdlib.h>
#include <string.h>
#include "aes.h"

static const unsigned char KEY[16] = "x7Kq2mVp9LdR4tWz";

static const unsigned char SBOX[256] = {
    0x63,0x7c,0x77,0x7b,0xf2,0x6b,0x6f,0xc5,0x30,0x01,0x67,0x2b,0xfe,0xd7,0xab,0x76,
    0xca,0x82,0xc9,0x7d,0xfa,0x59,0x47,0xf0,0xad,0xd4,0xa2,0xaf,0x9c,0xa4,0x72,0xc0,
    0xb7,0xfd,0x93,0x26,0x36,0x3f,0xf7,0xcc,0x34,0xa5,0xe5,0xf1,0x71,0xd8,0x31,0x15,
    0x04,0xc7,0x23,0xc3,0x18,0x96,0x05,0x9a,0x07,0x12,0x80,0xe2,0xeb,0x27,0xb2,0x75,
    0x09,0x83,0x2c,0x1a,0x1b,0x6e,0x5a,0xa0,0x52,0x3b,0xd6,0xb3,0x29,0xe3,0x2f,0x84,
    0x53,0xd1,0x00,0xed,0x20,0xfc,0xb1,0x5b,0x6a,0xcb,0xbe,0x39,0x4a,0x4c,0x58,0xcf,
    0xd0,0xef,0xaa,0xfb,0x43,0x4d,0x33,0x85,0x45,0xf9,0x02,0x7f,0x50,0x3c,0x9f,0xa8,
    0x51,0xa3,0x40,0x8f,0x92,0x9d,0x38,0xf5,0xbc,0xb6,0xda,0x21,0x10,0xff,0xf3,0xd2,
    0xcd,0x0c,0x13,0xec,0x5f,0x97,0x44,0x17,0xc4,0xa7,0x7e,0x3d,0x64,0x5d,0x19,0x73,
    0x60,0x81,0x4f,0xdc,0x22,0x2a,0x90,0x88,0x46,0xee,0xb8,0x14,0xde,0x5e,0x0b,0xdb,
    0xe0,0x32,0x3a,0x0a,0x49,0x06,0x24,0x5c,0xc2,0xd3,0xac,0x62,0x91,0x95,0xe4,0x79,
    0xe7,0xc8,0x37,0x6d,0x8d,0xd5,0x4e,0xa9,0x6c,0x56,0xf4,0xea,0x65,0x7a,0xae,0x08,
    0xba,0x78,0x25,0x2e,0x1c,0xa6,0xb4,0xc6,0xe8,0xdd,0x74,0x1f,0x4b,0xbd,0x8b,0x8a,
    0x70,0x3e,0xb5,0x66,0x48,0x03,0xf6,0x0e,0x61,0x35,0x57,0xb9,0x86,0xc1,0x1d,0x9e,
    0xe1,0xf8,0x98,0x11,0x69,0xd9,0x8e,0x94,0x9b,0x1e,0x87,0xe9,0xce,0x55,0x28,0xdf,
    0x8c,0xa1,0x89,0x0d,0xbf,0xe6,0x42,0x68,0x41,0x99,0x2d,0x0f,0xb0,0x54,0xbb,0x16};

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* Multiplication in GF(2^8). */
static unsigned char gmul(unsigned char a, unsigned char b) {
    unsigned char p = 0;
    while (b) {
        if (b & 1) p ^= a;
        a = (unsigned char) ((a << 1) ^ ((a & 0x80) ? 0x1b : 0));
        b >>= 1;
    }
    return p;
}

/* Expands KEY into the 11 round keys. */
static void expand_key(unsigned char rk[176]) {
    unsigned char rcon = 1, t[4], x;
    memcpy(rk, KEY, 16);
    for (int i = 16; i < 176; i += 4) {
        memcpy(t, rk + i - 4, 4);
        if (i % 16 == 0) {
            x = t[0];
            t[0] = SBOX[t[1]] ^ rcon; t[1] = SBOX[t[2]]; t[2] = SBOX[t[3]]; t[3] = SBOX[x];
            rcon = gmul(rcon, 2);
        }
        for (int j = 0; j < 4; j++) rk[i + j] = rk[i + j - 16] ^ t[j];
    }
}

static void add_key(unsigned char s[16], const unsigned char *k) {
    for (int i = 0; i < 16; i++) s[i] ^= k[i];
}

/* SubBytes + ShiftRows with SBOX, or their inverses with the inverse box; the state is column-major as in FIPS-197. */
static void sub_shift(unsigned char s[16], const unsigned char *box, int enc) {
    unsigned char t[16];
    for (int i = 0; i < 16; i++) {
        int j = ((i / 4 + i % 4) % 4) * 4 + i % 4;
        if (enc) t[i] = box[s[j]]; else t[j] = box[s[i]];
    }
    memcpy(s, t, 16);
}

/* MixColumns, or its inverse. */
static void mix(unsigned char s[16], int enc) {
    unsigned char m[4] = {2, 3, 1, 1}, im[4] = {14, 11, 13, 9}, *k = enc ? m : im, a[4];
    for (int c = 0; c < 16; c += 4) {
        memcpy(a, s + c, 4);
        for (int r = 0; r < 4; r++)
            s[c + r] = gmul(a[0], k[(4 - r) % 4]) ^ gmul(a[1], k[(5 - r) % 4])
                    ^ gmul(a[2], k[(6 - r) % 4]) ^ gmul(a[3], k[(7 - r) % 4]);
    }
}

static void encrypt_block(const unsigned char rk[176], unsigned char s[16]) {
    add_key(s, rk);
    for (int r = 1; r <= 10; r++) {
        sub_shift(s, SBOX, 1);
        if (r < 10) mix(s, 1);
        add_key(s, rk + r * 16);
    }
}

static void decrypt_block(const unsigned char rk[176], const unsigned char *inv, unsigned char s[16]) {
    add_key(s, rk + 160);
    for (int r = 9; r >= 0; r--) {
        sub_shift(s, inv, 0);
        add_key(s, rk + r * 16);
        if (r > 0) mix(s, 0);
    }
}

char *hey_encrypt(const unsigned char *iv, const unsigned char *in, size_t len) {
    size_t n = len / 16 * 16 + 16, o = 0;
    unsigned char rk[176], *buf = malloc(n);
    char *out = malloc(n / 3 * 4 + 5);
    if (!buf || !out) { free(buf); free(out); return NULL; }
    memcpy(buf, in, len);
    memset(buf + len, (int) (n - len), n - len);
    expand_key(rk);
    for (size_t i = 0; i < n; i += 16) {
        add_key(buf + i, i ? buf + i - 16 : iv);
        encrypt_block(rk, buf + i);
    }
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = buf[i] << 16 | (i + 1 < n ? buf[i + 1] << 8 : 0) | (i + 2 < n ? buf[i + 2] : 0);
        out[o++] = B64[v >> 18];
        out[o++] = B64[v >> 12 & 63];
        out[o++] = i + 1 < n ? B64[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    out[o] = 0;
    free(buf);
    return out;
}

static int b64val(char c) {
    const char *p = c ? strchr(B64, c) : NULL;
    return p ? (int) (p - B64) : -1;
}

unsigned char *hey_decrypt(const unsigned char *iv, const char *b64, size_t b64len, size_t *outlen) {
    size_t n = 0, pad = 0;
    unsigned char rk[176], inv[256], prev[16], cur[16], *buf;
    if (b64len == 0 || b64len % 4) return NULL;
    if (b64[b64len - 1] == '=') pad++;
    if (b64[b64len - 2] == '=') pad++;
    if (!(buf = malloc(b64len / 4 * 3))) return NULL;
    for (size_t i = 0; i < b64len; i += 4) {
        int v[4];
        for (int j = 0; j < 4; j++) {
            v[j] = (i + j >= b64len - pad) ? 0 : b64val(b64[i + j]);
            if (v[j] < 0) { free(buf); return NULL; }
        }
        unsigned w = v[0] << 18 | v[1] << 12 | v[2] << 6 | v[3];
        buf[n++] = w >> 16;
        buf[n++] = w >> 8 & 255;
        buf[n++] = w & 255;
    }
    n -= pad;
    if (n == 0 || n % 16) { free(buf); return NULL; }
    expand_key(rk);
    for (int i = 0; i < 256; i++) inv[SBOX[i]] = (unsigned char) i;
    memcpy(prev, iv, 16);
    for (size_t i = 0; i < n; i += 16) {
        memcpy(cur, buf + i, 16);
        decrypt_block(rk, inv, buf + i);
        add_key(buf + i, prev);
        memcpy(prev, cur, 16);
    }
    unsigned char p = buf[n - 1];
    if (p < 1 || p > 16) { free(buf); return NULL; }
    for (size_t i = n - p; i < n; i++) if (buf[i] != p) { free(buf); return NULL; }
    *outlen = n - p;
    return buf;
}
