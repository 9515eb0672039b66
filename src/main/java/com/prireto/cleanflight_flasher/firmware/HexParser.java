/*
 * Loads an Intel HEX text into a list of MemoryRegion buffers in two passes over one StringReader.
 * The first pass only records the address ranges that hold data and creates one empty region per
 * range. The second pass appends each record's bytes to the region that contains its address, and
 * finish then sets the start address and the total byte size.
 */
package com.prireto.cleanflight_flasher.firmware;

import com.prireto.cleanflight_flasher.HexFiles.intelhex.DataSink;
import com.prireto.cleanflight_flasher.HexFiles.intelhex.IntelHexException;
import com.prireto.cleanflight_flasher.HexFiles.intelhex.IntelHexReader;
import com.prireto.cleanflight_flasher.HexFiles.intelhex.sinks.RangeRecorder;
import com.prireto.cleanflight_flasher.DebugLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class HexParser {

    private Long address = 0L;
    public int size = 0;


    private List<MemoryRegion> regions = new ArrayList<>();

    public long getAddress() {
        return address;
    }

    public void parseFirmware(String firmware) throws IntelHexException, IOException {
        StringReader firmwareStream = new StringReader(firmware);
        IntelHexReader hexreader = new IntelHexReader(firmwareStream);

        RangeRecorder spy = new RangeRecorder();
        hexreader.setDataListener(spy);

        // first pass: scan length
        DebugLog.debug("aaa", "HexParser first pass");
        hexreader.parse();

        int i = 0;
        while (i < spy.getRanges().size()) {
            long start = spy.getRanges().getRange(i).getStart();
            long end = spy.getRanges().getRange(i).getEnd();

            MemoryRegion region=new MemoryRegion(start,end);

            regions.add(region);
            i++;
        }
        // StringReader.reset returns to the beginning when no mark was set, so the same reader can
        // be parsed a second time.
        firmwareStream.reset();
        hexreader.setDataListener(new DataSink() {
            @Override
            public void write(long address, byte[] data) {
                for (MemoryRegion region : regions) {
                    // Bounds are inclusive, and bytes are appended in arrival order rather than
                    // placed at their offset within the region.
                    if (address >= region.getStart() && address <= region.getEnd()) {
                        try {
                            region.getData().write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void finish() {
                address = hexreader.getStartAddress();
                size = 0;
                for (MemoryRegion region : regions) {
                    // Counts only the bytes that landed in a region, so size is the sum of region
                    // lengths, not the span between addresses.
                    size += region.getData().size();
                    DebugLog.error("aaa", region.toString());
                }
            }
        });

        DebugLog.debug("aaa", "HexParser second pass");
        hexreader.parse();
    }

    public List<MemoryRegion> getRegions() {
        return regions;
    }

    public void setAddress(Long address) {
        this.address = address;
    }
}
