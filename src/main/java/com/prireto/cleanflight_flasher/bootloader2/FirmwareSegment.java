package com.prireto.cleanflight_flasher.bootloader2;

/**
 * One run of equally sized pages. totalSize is stored as given, and parse passes pageCount *
 * pageSize.
 */
class FirmwareSegment {
    private long pageCount;
    private long address;
    private long pageSize;
    private long totalSize;

    /**
     * Creates a segment of equally sized pages.
     */
    FirmwareSegment(int pageCount, long address, long pageSize, long totalSize) {
        this.pageCount = pageCount;
        this.address = address;
        this.pageSize = pageSize;
        this.totalSize = totalSize;
    }

    /**
     * @return Page count
     */
    long getPageCount() {
        return this.pageCount;
    }

    /**
     * @return Page size
     */
    long getPageSize() {
        return this.pageSize;
    }

    /**
     * @return Address of first page
     */
    long getAddress() {
        return this.address;
    }

    /**
     * @return Total size of segment
     */
    long getTotalSize() {
        return this.totalSize;
    }
}
