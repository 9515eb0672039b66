/*
 * Builds a one-region HEX image at 0x08002800 whose first 8 bytes read little-endian as 0x08002808
 * and 0x08002818, the bounds of the 16 0xFF bytes after them. It then checks that
 * FirmwarePatcher.patchString stores a string there as UTF-8 with a 0 after it, and returns false
 * when the bytes plus the 0 exceed the area.
 */
package com.prireto.cleanflight_flasher.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prireto.cleanflight_flasher.firmware.HexParser;

import org.junit.Test;

import java.util.Arrays;

public class FirmwarePatcherTest {

    /** One region at 0x08002800: the table points at a 16-byte string area right behind it. */
    private static HexParser firmware() throws Exception {
        String data = "0828000818280008" + "FF".repeat(16);
        // The record checksum sums the byte count, the offset bytes 0x28 and 0x00 and type 0 with
        // every data byte; -sum & 0xFF is its two's complement.
        int sum = data.length() / 2 + 0x28;
        for (int i = 0; i < data.length(); i += 2) sum += Integer.parseInt(data.substring(i, i + 2), 16);
        HexParser parser = new HexParser();
        parser.parseFirmware(":020000040800F2\n" + String.format(":%02X280000%s%02X\n", data.length() / 2, data, -sum & 0xFF)
                + ":00000001FF\n");
        return parser;
    }

    @Test
    public void aNonAsciiStringIsMeasuredAndCopiedInBytes() throws Exception {
        HexParser parser = firmware();
        assertTrue(new FirmwarePatcher().patchString(parser, "é"));
        // Offsets 8 to 11 are the first four bytes of the string area: the two UTF-8 bytes of é,
        // the 0, and an untouched 0xFF.
        byte[] area = Arrays.copyOfRange(parser.getRegions().get(0).getData().toByteArray(), 8, 12);
        assertArrayEquals(new byte[]{(byte) 0xC3, (byte) 0xA9, 0, (byte) 0xFF}, area);

        // Eight é are 16 UTF-8 bytes, 17 with the 0, one more than the area holds.
        assertFalse("9 chars fit, 17 bytes do not", new FirmwarePatcher().patchString(firmware(), "é".repeat(8)));
    }
}
