/*
 * Feeds short Intel HEX texts to HexParser, then checks the merged memory regions, the counted
 * data bytes and the start address it collects. It also checks that a record with a wrong checksum
 * makes parseFirmware throw IntelHexException.
 */
package com.prireto.cleanflight_flasher.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.prireto.cleanflight_flasher.HexFiles.intelhex.IntelHexException;

import org.junit.Test;

public class HexParserTest {

    @Test
    public void twoRegionsAcrossAnExtendedLinearAddressRecord() throws Exception {
        HexParser parser = new HexParser();
        // The first type 04 record sets the upper address to 0x0800, so the first two data records
        // land at 0x08000000 and 0x08000004 and join into one region. The second 04 record moves
        // to 0x0801, putting AA BB at 0x08010010, apart from the first. Type 05 gives the start
        // address 0x08000101.
        parser.parseFirmware(":020000040800F2\n"
                + ":0400000001020304F2\n"
                + ":0400040005060708DE\n"
                + ":020000040801F1\n"
                + ":02001000AABB89\n"
                + ":0400000508000101ED\n"
                + ":00000001FF\n");

        assertEquals(2, parser.getRegions().size());
        MemoryRegion first = parser.getRegions().get(0);
        assertEquals(0x08000000L, first.getStart());
        // The end is inclusive: 0x08000000 plus 8 bytes minus 1.
        assertEquals(0x08000007L, first.getEnd());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, first.getData().toByteArray());
        MemoryRegion second = parser.getRegions().get(1);
        assertEquals(0x08010010L, second.getStart());
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB}, second.getData().toByteArray());
        // Data bytes of all records: 4 + 4 + 2.
        assertEquals(10, parser.size);
        assertEquals(0x08000101L, parser.getAddress());
    }

    @Test
    public void badChecksumIsRejected() {
        // The first data record from the test above, with F3 in place of its correct checksum F2.
        assertThrows(IntelHexException.class,
                () -> new HexParser().parseFirmware(":0400000001020304F3\n:00000001FF\n"));
    }
}
