/*
 * Turns bytes into an uppercase hex string with two characters per byte, high nibble first.
 */
package com.prireto.cleanflight_flasher;

/**
 * Simple utility for hexifying binary data.
 */

public class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        char[] chars = new char[2 * data.length];
        for (int i = 0; i < data.length; ++i) {
            // Masking drops sign extension, so byte -1 becomes 255 and gives FF.
            int b = data[i] & 0xFF;
            chars[2 * i] = HEX_DIGITS[b >>> 4];
            chars[2 * i + 1] = HEX_DIGITS[b & 0xF];
        }
        return new String(chars);
    }
}
