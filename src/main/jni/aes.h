/* AES-128-CBC with PKCS#7 padding and Base64, shared by the JNI library and the node server. */
#ifndef HEY_AES_H
#define HEY_AES_H

#include <stddef.h>

/* Encrypts len bytes with the built-in key and a 16-byte iv; returns malloc'd Base64 text (NUL-terminated) or NULL. */
char *hey_encrypt(const unsigned char *iv, const unsigned char *in, size_t len);

/* Decrypts b64len chars of Base64 text; returns malloc'd plaintext (length in *outlen) or NULL on bad input. */
unsigned char *hey_decrypt(const unsigned char *iv, const char *b64, size_t b64len, size_t *outlen);

#endif
