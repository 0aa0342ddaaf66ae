/* JNI side of com.galvevo.news.vpn.HeyEnc: AES-128-CBC (aes.c) with the fixed IV or a caller's IV. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "aes.h"

static const unsigned char IV[16] = "qawsedrftgyhnujm";

/* Copies the first 16 bytes of iv into out; 0 when iv is null or shorter. */
static int get_iv(JNIEnv *env, jstring iv, unsigned char out[16]) {
    const char *s;
    int ok;
    if (!iv || !(s = (*env)->GetStringUTFChars(env, iv, NULL))) return 0;
    ok = strlen(s) >= 16;
    if (ok) memcpy(out, s, 16);
    (*env)->ReleaseStringUTFChars(env, iv, s);
    return ok;
}

static jstring enc_text(JNIEnv *env, const unsigned char *iv, jbyteArray text) {
    jsize len;
    jbyte *in;
    char *out = NULL;
    jstring result;
    if (iv && text && (in = (*env)->GetByteArrayElements(env, text, NULL))) {
        len = (*env)->GetArrayLength(env, text);
        out = hey_encrypt(iv, (const unsigned char *) in, (size_t) len);
        (*env)->ReleaseByteArrayElements(env, text, in, JNI_ABORT);
    }
    result = (*env)->NewStringUTF(env, out ? out : "");
    free(out);
    return result;
}

static jbyteArray dec_text(JNIEnv *env, const unsigned char *iv, jstring text) {
    const char *s;
    unsigned char *out = NULL;
    size_t len = 0;
    jbyteArray result;
    if (iv && text && (s = (*env)->GetStringUTFChars(env, text, NULL))) {
        out = hey_decrypt(iv, s, strlen(s), &len);
        (*env)->ReleaseStringUTFChars(env, text, s);
    }
    if (!out) len = 0;
    result = (*env)->NewByteArray(env, (jsize) len);
    if (result && len) (*env)->SetByteArrayRegion(env, result, 0, (jsize) len, (const jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_galvevo_news_vpn_HeyEnc_nativeHey2Enc1(JNIEnv *env, jclass cls, jbyteArray text) {
    return enc_text(env, IV, text);
}

JNIEXPORT jstring JNICALL Java_com_galvevo_news_vpn_HeyEnc_nativeHey2Enc2(JNIEnv *env, jclass cls, jstring iv, jbyteArray text) {
    unsigned char buf[16];
    return enc_text(env, get_iv(env, iv, buf) ? buf : NULL, text);
}

JNIEXPORT jbyteArray JNICALL Java_com_galvevo_news_vpn_HeyEnc_nativeHey2Dec1(JNIEnv *env, jclass cls, jstring text) {
    return dec_text(env, IV, text);
}

JNIEXPORT jbyteArray JNICALL Java_com_galvevo_news_vpn_HeyEnc_nativeHey2Dec2(JNIEnv *env, jclass cls, jstring iv, jstring text) {
    unsigned char buf[16];
    return dec_text(env, get_iv(env, iv, buf) ? buf : NULL, text);
}
