package com.prireto.cleanflight_flasher.firmware;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * One address range [start, end] from the hex file, plus the bytes that fall in it, appended in
 * the order they are written. The data stream starts empty.
 */
public class MemoryRegion {

    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private long start;
    private long end;

    public MemoryRegion(long s, long e) {
        start = s;
        end = e;
    }

    public ByteArrayOutputStream getData() {
        return data;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }


    @Override
    public String toString() {
        // Dumps every byte as hex, so the string is twice the data length. Keep it for small
        // regions or debug output.
        String region = String.format(Locale.ENGLISH, "Region 0x%X -> 0x%X", start, end);
        region += String.format(Locale.ENGLISH, " Data length = %d", data.size());
        region += "\n[" + toHex(data.toByteArray()) + "]";
        return region;
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case characters per byte, no separators. For example {0x0A, 0xFF} gives "0AFF".
     */
    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2]; // Each byte has two hex characters (nibbles)
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF; // Cast bytes[j] to int, treating as unsigned value
            hexChars[j * 2] = hexArray[v >>> 4]; // Select hex character from upper nibble
            hexChars[j * 2 + 1] = hexArray[v & 0x0F]; // Select hex character from lower nibble
        }
        return new String(hexChars);
    }

}
