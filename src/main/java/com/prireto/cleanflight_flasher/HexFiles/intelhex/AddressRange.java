/*
 * Describes an inclusive span of addresses, stored as first and last address. The span can grow at
 * its end, and spans sort by start and then by end.
 */
package com.prireto.cleanflight_flasher.HexFiles.intelhex;

public class AddressRange implements Comparable<AddressRange> {
    private long start;
    private long end;

    public AddressRange(long start, long length) {
        this.start = start;
        // The end is inclusive, so start 0x100 with length 16 gives end 0x10F, and length 0 gives
        // end start-1.
        this.end = start + length - 1;
    }

    void extend(long additionalLength) {
        end += additionalLength;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public long getLength() {
        return (end - start) + 1;
    }

    @Override
    public String toString() {
        return String.format("0x%08x:0x%08x (%dB 0x%08X)", start, end, getLength(), getLength());
    }

    @Override
    public int compareTo(AddressRange o) {
        if (start == o.start) {
            return Long.compare(end, o.end);
        } else {
            return Long.compare(start, o.start);
        }
    }
}
