package com.prireto.cleanflight_flasher.HexFiles.intelhex.sinks;

import com.prireto.cleanflight_flasher.HexFiles.intelhex.AddressRangeList;
import com.prireto.cleanflight_flasher.HexFiles.intelhex.DataSink;

/**
 * Simple data sink that remembers what it was given, without storing data itself.
 */
public class RangeRecorder implements DataSink {
    private final AddressRangeList ranges = new AddressRangeList();

    @Override
    public void write(long offset, byte[] bytes) {
        // Only the offset and length are kept; the bytes themselves are dropped.
        ranges.addRange(offset, bytes.length);
    }

    public AddressRangeList getRanges() {
        return ranges;
    }

    @Override
    public void finish() {
        // finish must run before getRanges is read, or the ranges stay unsorted and unjoined.
        ranges.merge();
    }
}
