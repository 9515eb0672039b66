/*
 * Parses a bootloader interface description string into a named flash layout: a start address plus
 * consecutive segments of equal-sized pages, each placed right after the previous one. parse
 * appends diagnostics to a message as it goes. It returns an image whose isError flag and message
 * tell callers whether the layout can be used. Recognized but malformed input yields an error
 * image, while number-parsing failures propagate out of parse as exceptions.
 */
package com.prireto.cleanflight_flasher.bootloader2;

import app.strings.PackedStringTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Flash layout parsed from the USB interface description. Images from the error constructor leave
 * name null, address and size 0, and segments empty.
 */
public class FirmwareImage {
    /**
     * Segments are kept in address order. The sum of their total sizes equals size.
     */
    private List<FirmwareSegment> segments;
    private String name;
    private long address;
    private long size;
    private  boolean error;
    private  String message;


    /**
     * Creates a successfully parsed image.
     */
    FirmwareImage(String name, long address, List<FirmwareSegment> segments, long size, String message, boolean error) {
        this.name = name;
        this.address = address;
        this.segments = segments;
        this.size = size;
        this.message = message;
        this.error = error;
    }

    /**
     * Constructor for the error path; it also prints the message to standard output.
     */
    FirmwareImage(boolean error, String message) {
        this.segments = new ArrayList<>();
        this.error = error;
        this.message = message;
        System.out.println(message);
    }


    /**
     * Parses a firmware image string and returns a FirmwareImage object.
     */
    public static FirmwareImage parse(String interfaceName) {
        String message = PackedStringTable.get(298) + interfaceName + PackedStringTable.get(299);

        // Only the text before the first separator is used.
        String[] interfaceNameSplit = interfaceName.split(PackedStringTable.get(300));
        String options = interfaceNameSplit[0].replaceAll(PackedStringTable.get(301), PackedStringTable.get(302));
        message += PackedStringTable.get(303) + options;
        String[] imageOptions = options.split(PackedStringTable.get(304));
        // Fields past the third are dropped, and the three that are kept are appended to message.
        if (imageOptions.length > 3) {
            message += PackedStringTable.get(305);
            imageOptions = new String[] {imageOptions[0], imageOptions[1], imageOptions[2]};
            message += PackedStringTable.get(306);
            message += PackedStringTable.get(307) + imageOptions[0];
            message += PackedStringTable.get(308) + imageOptions[1];
            message += PackedStringTable.get(309) + imageOptions[2];
            message += PackedStringTable.get(310);
        }


        // A first field without the expected prefix yields an error image before any number is
        // parsed.
        if (!imageOptions[0].startsWith(PackedStringTable.get(311))) {
            message += PackedStringTable.get(312);
            return new FirmwareImage(true,message);
        }
        String name = imageOptions[0].trim().replace(PackedStringTable.get(313), PackedStringTable.get(314));
        // Long.decode accepts decimal, 0x, 0X or # hexadecimal, and leading-0 octal. Anything else
        // throws NumberFormatException out of parse.
        long address = Long.decode(imageOptions[1]);
        message += PackedStringTable.get(315);
        message += PackedStringTable.get(316) + name;
        message += PackedStringTable.get(317) + PackedStringTable.get(318) + Long.toHexString(address);
        List<FirmwareSegment> segments = new ArrayList<>();
        String[] segmentsArray = imageOptions[2].split(PackedStringTable.get(319));
        if (segmentsArray.length < 1) {
            message += PackedStringTable.get(320);
            return new FirmwareImage(true,message);
        }
        // Offset of the next segment from address. After the loop it equals the image's total
        // size.
        long curr_address = 0;
        for (String pageInfo : segmentsArray) {
            String[] pageSplit = pageInfo.split(PackedStringTable.get(321));
            // Each segment must split into exactly two parts: a page count and a page size.
            if (pageSplit.length != 2) {
                message += PackedStringTable.get(322);
                message += PackedStringTable.get(323) + pageInfo;
                message += PackedStringTable.get(324) + pageSplit.length;
                return new FirmwareImage(true,message);
            }
            int pageCount = Integer.parseInt(pageSplit[0]);

            // The numeric size is parsed after a table-driven replaceAll. The unit is read
            // separately from the unreplaced text below.
            long pageSize = Integer.parseInt(pageSplit[1].replaceAll(PackedStringTable.get(325), PackedStringTable.get(326)));


            // The unit is the character just before the last character of the size part.
            char unit = pageSplit[1].charAt(pageSplit[1].length() - 2);
            // M falls through into K, so it multiplies by 1024 twice: size 1 with M gives 1048576,
            // and size 16 with K gives 16384. Any other unit returns an error image.
            switch (unit) {
                case 'M':
                    pageSize = pageSize * 1024;
                case 'K':
                    pageSize = pageSize * 1024;
                    break;
                default:
                    message += PackedStringTable.get(327);
                    return new FirmwareImage(true,message);
            }

            // Example: address 0x08000000 with 4 pages of 16384, then 1 page of 65536, gives
            // segments at 0x08000000 (65536 bytes) and 0x08010000. The total size is 131072.
            segments.add(new FirmwareSegment(pageCount, address + curr_address, pageSize, pageCount * pageSize));
            curr_address += pageCount * pageSize;
        }

        return new FirmwareImage(name, address, segments, curr_address, message, false);
    }

    /**
     * @return List of segments
     */
    public List<FirmwareSegment> getSegments() {
        return this.segments;
    }

    /**
     * @return Start address
     */
    public long getAddress() {
        return this.address;
    }

    /**
     * @return Total size of all segments in bytes
     */
    public long getSize() {
        return this.size;
    }

    /**
     * @return Name of the image
     */
    public String getName() {
        return this.name;
    }

    public boolean isError() {
        return error;
    }

    /**
     * @return String representation of the image
     */
    @Override
    public String toString() {
        // Address and sizes are appended in decimal, unlike the hexadecimal address written into
        // the parse message.
        StringBuilder buf = new StringBuilder(PackedStringTable.get(328));
        buf.append(getName()).append(PackedStringTable.get(329));
        buf.append(getAddress()).append(PackedStringTable.get(330));
        buf.append(getSize()).append(PackedStringTable.get(331));
        for (FirmwareSegment segment : getSegments()) {
            buf.append(PackedStringTable.get(332)).append(segment.getPageCount()).append(PackedStringTable.get(333));
            buf.append(segment.getAddress()).append(PackedStringTable.get(334));
            buf.append(segment.getPageSize()).append(PackedStringTable.get(335));
            buf.append(segment.getTotalSize()).append(PackedStringTable.get(336));
        }
        return buf.toString();
    }

    public String getMessage() {
        return message;
    }
}
