package com.prireto.cleanflight_flasher.HexFiles.intelhex;

/**
 * Interface for receiving parsed Intel Hex file output.
 */
public interface DataSink {

    /**
     * Write data at the given offset.
     *
     * @param offset the location to write at.
     * @param bytes  the bytes to write.
     */
    void write(long offset, byte[] bytes);

    /**
     * Called when parsing is complete.
     */
    void finish();

}
