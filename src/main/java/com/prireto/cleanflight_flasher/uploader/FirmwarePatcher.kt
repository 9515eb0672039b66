package com.prireto.cleanflight_flasher.uploader

import app.strings.PackedStringTable
import com.prireto.cleanflight_flasher.DebugLog
import com.prireto.cleanflight_flasher.firmware.HexParser
import com.prireto.cleanflight_flasher.HexUtils
import com.prireto.cleanflight_flasher.firmware.MemoryRegion

class FirmwarePatcher {

    /**
     * The 8 bytes at this address hold the start and end addresses of the packed string table.
     */
    private val flashBase = 0x8002800

    // Patch the firmware blob with given string, only one string can be patched in one blob!
    fun patchString(firmware: HexParser, s: String): Boolean {

        // Add null terminator, ensures that previous strings cannot be partially shown
        val str = "$s\u0000"
        // The capacity check and the copy both count the encoded bytes, which exceed str.length
        // when a char encodes to more than one byte.
        val strArr = str.toByteArray()

        // Find in which firmware region the config region is
        // Expect it to be found at flashBase, but not assert that yet
        var sectionOptional = findSection(firmware, flashBase)

        // If no region covers flashBase, the firmware is left unchanged.
        if (sectionOptional == null) {
            DebugLog.debug(PackedStringTable.decodeString(641), PackedStringTable.decodeString(642))
            return false
        }

        var section = sectionOptional
        DebugLog.debug(
            PackedStringTable.decodeString(643),
            PackedStringTable.decodeString(644) +
                    (Integer.toHexString(section.start.toInt())) +
                    PackedStringTable.decodeString(645) +
                    (Integer.toHexString(section.end.toInt()))
        )

        // Read config region table
        val bytes = section.data.toByteArray()
        // Offset of flashBase inside the section data, e.g. a section starting at 0x8000000 gives
        // 0x2800.
        val flashBaseOffset = (flashBase - section.start).toInt()
        val packedStringTableStart = bytes.copyOfRange(flashBaseOffset, flashBaseOffset + 4)
        val packedStringTableEnd = bytes.copyOfRange(flashBaseOffset + 4, flashBaseOffset + 8)
        // The stored words are little-endian: bytes 00 10 00 08 read as 0x00100008 and swap to
        // 0x08001000.
        val pst = swapEndian(packedStringTableStart.readUint32(0))
        val pstEnd = swapEndian(packedStringTableEnd.readUint32(0))

        // Error checking
        if (pstEnd - pst < strArr.size) {
            DebugLog.debug(PackedStringTable.decodeString(647), PackedStringTable.decodeString(648))
            return false
        }

        DebugLog.debug(
            PackedStringTable.decodeString(649),
            PackedStringTable.decodeString(650) + (Integer.toHexString(pst))
        )

        // Find in which section the packed string table is
        sectionOptional = findSection(firmware, pst)
        if (sectionOptional != null) {
            section = sectionOptional
            DebugLog.debug(
                PackedStringTable.decodeString(651),
                PackedStringTable.decodeString(652) +
                        (Integer.toHexString(section.start.toInt())) +
                        PackedStringTable.decodeString(653) +
                        (Integer.toHexString(section.end.toInt()))
            )

            // Write to region
            val index = pst - section.start
            val regionBytes = section.data.toByteArray()
            DebugLog.debug(PackedStringTable.decodeString(654), HexUtils.toHex(regionBytes))
            strArr.copyInto(regionBytes, index.toInt(), 0, strArr.size)
            DebugLog.debug(PackedStringTable.decodeString(658), HexUtils.toHex(regionBytes))
            // reset then write replaces the region data with the patched copy, keeping its size.
            section.data.reset()
            section.data.write(regionBytes)


            DebugLog.debug(PackedStringTable.decodeString(659), PackedStringTable.decodeString(660))
            return true

        } else {

            // Create a new section, write to it and append to firmware
            DebugLog.debug(PackedStringTable.decodeString(661), PackedStringTable.decodeString(662))
            DebugLog.debug(PackedStringTable.decodeString(663), PackedStringTable.decodeString(664))
            // The new region spans pst to pstEnd, but its data holds only the string bytes.
            val newSection = MemoryRegion(pst.toLong(), pstEnd.toLong())
            newSection.data.write(strArr)
            firmware.regions.add(newSection)
            DebugLog.debug(PackedStringTable.decodeString(667), PackedStringTable.decodeString(668))
            return true
        }
    }

    // Find the region in which a given address lies
    private fun findSection(firmware: HexParser, address: Int): MemoryRegion? {
        val addr = address.toLong()
        for (region in firmware.regions) {
            // Both bounds are inclusive, so an address equal to region.end still matches.
            if (region.start <= addr && region.end >= addr) {
                return region
            }
        }

        return null
    }

    /**
     * Reverses the byte order, e.g. 0x12345678 becomes 0x78563412.
     */
    private fun swapEndian(i: Int): Int {
        return i ushr 24 and 0xff shl 0 or
                (i ushr 16 and 0xff shl 8) or
                (i ushr 8 and 0xff shl 16) or
                (i ushr 0 and 0xff shl 24)
    }

    // Big-endian read of four bytes starting at the given offset
    private fun ByteArray.readUint32(at: Int): Int {
        return (this[at].toInt() and 0xff shl 24) or
                (this[at + 1].toInt() and 0xff shl 16) or
                (this[at + 2].toInt() and 0xff shl 8) or
                (this[at + 3].toInt() and 0xff)
    }
}
