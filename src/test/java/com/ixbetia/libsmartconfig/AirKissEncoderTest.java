/*
 * Checks that the AirKiss encoder's output of small integers can be decoded back to its inputs.
 * The checks walk the output in order: 20 guide values, then a 20-times repeated block holding the
 * total length and the SSID CRC, then a 20-times repeated block holding the password length and
 * its CRC, then repeated data sequences. The crc8 helper is pinned first, because every later CRC
 * check relies on it. The decoded bytes must be the password, the random byte and the SSID, in
 * that order.
 */
package com.ixbetia.libsmartconfig;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class AirKissEncoderTest {

    /** The 8-bit value of a field pair: the low nibbles of two lengths tagged hiTag and hiTag + 1. */
    private static int pair(int[] d, int at, int hiTag) {
        // Each value keeps its tag in the high nibble and half a byte in the low nibble. For
        // example, with hiTag 0, the values 0x03 and 0x1A give 0x3A, which is 58.
        assertEquals(hiTag, d[at] >> 4);
        assertEquals(hiTag + 1, d[at + 1] >> 4);
        return (d[at] & 0xF) << 4 | (d[at + 1] & 0xF);
    }

    @Test
    public void lengthsDecodeBackToPasswordRandomAndSsid() {
        // CRC8 Dallas/Maxim: its check value.
        assertEquals(0xA1, AirKissEncoder.crc8("123456789".getBytes(StandardCharsets.US_ASCII)));
        // The 'é' becomes two UTF-8 bytes, so the SSID is 9 bytes. With the 10-byte password and
        // one random byte, total comes to 20.
        byte[] ssid = "Lab AP-\u00e9".getBytes(StandardCharsets.UTF_8);
        String password = "pass word!";
        int[] d = new AirKissEncoder(new String(ssid, StandardCharsets.UTF_8), password, 'x').getEncodedData();
        // Guide values cycle 1, 2, 3, 4, five times over.
        for (int i = 0; i < 20; i++) {
            assertEquals("guide " + i, i % 4 + 1, d[i]);
        }
        int total = pair(d, 20, 0);
        int ssidCrc = pair(d, 22, 2);
        int passwordLength = pair(d, 100, 4);
        assertEquals(AirKissEncoder.crc8(new byte[] {(byte) passwordLength}), pair(d, 102, 6));
        // Each 4-value block repeats 20 times. The first fills indexes 20 to 99 and the second
        // fills 100 to 179, so sequences begin at 180.
        for (int r = 1; r < 20; r++) {
            assertArrayEquals(Arrays.copyOfRange(d, 20, 24), Arrays.copyOfRange(d, 20 + 4 * r, 24 + 4 * r));
            assertArrayEquals(Arrays.copyOfRange(d, 100, 104), Arrays.copyOfRange(d, 100 + 4 * r, 104 + 4 * r));
        }
        // Sequences: header 0x80|crc7, 0x80|index, then up to 4 bytes as 0x100|byte.
        byte[] data = new byte[total];
        int at = 180;
        for (int index = 0; index * 4 < total; index++) {
            assertEquals(0x80 | index, d[at + 1]);
            // The last group can be shorter than 4. With a total of 20 there are five full groups,
            // each taking 6 values.
            int n = Math.min(4, total - index * 4);
            byte[] group = new byte[n + 1];
            group[0] = (byte) index;
            for (int k = 0; k < n; k++) {
                assertEquals(0x100, d[at + 2 + k] & 0x300);
                group[k + 1] = (byte) d[at + 2 + k];
            }
            // The header carries only the low 7 bits of the CRC over the index byte followed by
            // the group's data bytes.
            assertEquals(0x80 | (AirKissEncoder.crc8(group) & 0x7F), d[at]);
            System.arraycopy(group, 1, data, index * 4, n);
            at += 2 + n;
        }
        // One pass over all sequences. Here it is 30 values, so the expected length is 180 + 15 *
        // 30 = 630.
        int round = at - 180;
        assertEquals(180 + 15 * round, d.length);
        assertArrayEquals(Arrays.copyOfRange(d, 180, at), Arrays.copyOfRange(d, d.length - round, d.length));

        assertEquals(password, new String(data, 0, passwordLength, StandardCharsets.UTF_8));
        assertEquals('x', data[passwordLength]);
        assertArrayEquals(ssid, Arrays.copyOfRange(data, passwordLength + 1, total));
        assertEquals(AirKissEncoder.crc8(ssid), ssidCrc);
    }
}
