/*
 * Round-trip and edge-case tests for HeyEnc's three encrypt and decrypt forms: plain, with a
 * timestamp, and with a string key.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeyEncTest {
    /**
     * JSON with non-ASCII text, so multi-byte characters must survive the round trip.
     */
    private static final String TEXT = "[{\"country\":\"日本\"}]";

    @Test
    public void allThreeFormsRoundTripThroughTheNativeLibrary() {
        String plain = HeyEnc.encryptData(TEXT);
        assertNotEquals(TEXT, plain);
        assertEquals(TEXT, HeyEnc.decryptData(plain));

        long timestamp = 1700000000000L;
        String timed = HeyEnc.encryptData(timestamp, TEXT);
        assertNotEquals(plain, timed);
        assertEquals(TEXT, HeyEnc.decryptData(timestamp, timed));
        // The timestamp acts as part of the key: a value one off does not give the text back.
        assertNotEquals(TEXT, HeyEnc.decryptData(timestamp + 1, timed));

        String keyed = HeyEnc.encryptData("0123456789abcdef", TEXT + "!");
        assertEquals(TEXT + "!", HeyEnc.decryptData("0123456789abcdef", keyed));
    }

    @Test
    public void emptyTextAndBadTimestampsGiveEmpty() {
        assertEquals("", HeyEnc.encryptData(""));
        assertEquals("", HeyEnc.decryptData(""));
        // A zero timestamp or a seventeen-digit one yields empty in both directions.
        assertEquals("", HeyEnc.encryptData(0, TEXT));
        assertEquals("", HeyEnc.encryptData(12345678901234567L, TEXT));
        assertEquals("", HeyEnc.decryptData(0, "abc"));
        assertEquals("", HeyEnc.decryptData(12345678901234567L, "abc"));
        // Input that cannot be decrypted also gives empty rather than throwing.
        assertEquals("", HeyEnc.decryptData("not base64 at all"));
    }
}
