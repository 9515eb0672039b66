package com.prireto.cleanflight_flasher.HexFiles.intelhex;

/**
 * Simple exception containing information about intel hex parser
 * problems.
 */
public class IntelHexException extends Exception {
    /**
     * Constructs a new exception without a message.
     */
    public IntelHexException() {
    }

    /**
     * Constructs a new exception with the given message.
     *
     * @param message the exception message.
     */
    public IntelHexException(String message) {
        // Only a message is carried; no cause is attached.
        super(message);
    }
}
