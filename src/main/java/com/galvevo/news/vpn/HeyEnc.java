/*
 * Encodes and decodes strings through four native routines from the "encrypt" library, in three
 * variants each: with no key argument, with a 16-character IV built from a timestamp, and with a
 * caller-given key or IV. Input is turned into UTF-8 bytes before encoding, and empty input
 * returns an empty string without calling native code. The no-key and explicit-key variants
 * memoize results in two LRU caches keyed by the input text, while the timestamp variants never
 * touch the caches.
 */
package com.galvevo.news.vpn;

import android.text.TextUtils;

import androidx.collection.LruCache;

import com.galvevo.news.vpn.utils.Utils;

import kotlin.text.Charsets;

public class HeyEnc {
    private final static String IV = "qawsedrftgyhnujm";

    private static LruCache<String, String> encryptCache, decryptCache;
    /**
     * maxMemory is in bytes, so maxMem is in KB and each cache gets a quarter of it: a 256 MB heap
     * gives 262144 KB and a budget of 65536.
     */
    private static long maxMem = Runtime.getRuntime().maxMemory() / 1024;
    private static int cacheSize = (int) (maxMem / 4);


    static {
        // encrypt cache, sized by character count
        encryptCache = new LruCache<String, String>(cacheSize) {
            @Override
            protected int sizeOf(String key, String value) {
                // Entries are weighed only by the length of the result in chars, so the budget
                // counts cached characters, not bytes, and ignores key length.
                return value.toCharArray().length;
            }
        };

        // decrypt cache
        decryptCache = new LruCache<String, String>(cacheSize) {
            @Override
            protected int sizeOf(String key, String value) {
                return value.toCharArray().length;
            }
        };
    }

    static {
        // Static initializers run in order, so both caches exist before the native library loads;
        // a missing library makes the first use of the class fail.
        System.loadLibrary("encrypt");
    }

    public static native String nativeHey2Enc1(byte[] text);

    public static native String nativeHey2Enc2(String iv, byte[] text);

    public static native byte[] nativeHey2Dec1(String text);

    public static native byte[] nativeHey2Dec2(String iv, String text);

    public static String encryptData(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        String cache = encryptCache.get(text);
        // An empty cached value counts as a miss, so an input whose result is empty reaches the
        // native call every time.
        if (!TextUtils.isEmpty(cache)) {
            return cache;
        }
        String result = nativeHey2Enc1(text.getBytes(Charsets.UTF_8));
        encryptCache.put(text, result);
        return result;
    }

    public static String encryptData(long timestamp, String text) {
        if (timestamp <= 0 || TextUtils.isEmpty(text)) {
            return "";
        }

        String sTimestamp = String.valueOf(timestamp);

        // A long can have up to 19 digits, so only timestamps of at most 16 digits pass;
        // 1234567890123 pads to 1234567890123000.
        if (sTimestamp.length() > 16) {
            return "";
        }

        String newIv = Utils.padEnd(sTimestamp, 16, '0');

        String result = nativeHey2Enc2(newIv, text.getBytes(Charsets.UTF_8));

        return result;
    }

    public static String encryptData(String key, String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        String cache = encryptCache.get(text);
        if (!TextUtils.isEmpty(cache)) {
            return cache;
        }
        String result = nativeHey2Enc2(key, text.getBytes(Charsets.UTF_8));
        encryptCache.put(text, result);
        return result;
    }


    public static String decryptData(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        String cache = decryptCache.get(text);

        if (!TextUtils.isEmpty(cache)) {
            return cache;
        }

        byte[] decryptBytes = nativeHey2Dec1(text);

        // This uses the platform default charset, which on Android is UTF-8 and matches the
        // encoding side.
        String result = new String(decryptBytes);
        decryptCache.put(text, result);

        return result;
    }

    public static String decryptData(long timestamp, String text) {
        if (timestamp <= 0 || TextUtils.isEmpty(text)) {
            return "";
        }

        String sTimestamp = String.valueOf(timestamp);

        if (sTimestamp.length() > 16) {
            return "";
        }

        String newIv = Utils.padEnd(sTimestamp, 16, '0');

        // The IV is built exactly as in the timestamp encrypt, so the same timestamp gives the
        // same IV on both sides.
        byte[] resultBytes = nativeHey2Dec2(newIv, text);

        return new String(resultBytes);
    }

    public static String decryptData(String iv, String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        String cache = decryptCache.get(text);

        if (!TextUtils.isEmpty(cache)) {
            return cache;
        }

        byte[] decryptBytes = nativeHey2Dec2(iv, text);

        String result = new String(decryptBytes);
        decryptCache.put(text, result);

        return result;
    }

}
