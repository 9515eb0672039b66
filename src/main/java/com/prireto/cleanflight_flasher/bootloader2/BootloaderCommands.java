/*
 * Issues the bootloader's USB control transfers and turns the device's six-byte status replies
 * into StatusResponse values. Commands that change device state follow one pattern. They send the
 * request, read status and require a given state code, sleep for the device's poll delay, then
 * read status again to look for an error. waitUntilReady and eraseFlash poll with clearStatus
 * followed by readStatus until the device reports state 2. The flashing steps call waitUntilReady
 * before each setAddress. Every failed check throws a plain Exception whose message comes from
 * PackedStringTable.
 */
package com.prireto.cleanflight_flasher.bootloader2;

import com.prireto.cleanflight_flasher.DebugLog;
import com.prireto.cleanflight_flasher.HexUtils;

import app.strings.PackedStringTable;

/**
 * Wraps the bootloader's USB control requests. Every command except readChipId and clearStatus is
 * followed by readStatus, and a negative transfer result becomes an exception.
 */
public class BootloaderCommands {

    /**
     * Handler that every transfer goes through; it is set once, in the constructor.
     */
    private UsbDeviceHandler port;

    public BootloaderCommands(UsbDeviceHandler port) {
        this.port = port;
    }

    /**
     * Request type 0xa1 is device-to-host, so the device fills buf with length bytes. wValue is
     * block + 2. Both callers pass block 0.
     */
    public int readBlock(int length, byte[] buf, int block) throws Exception {
        // The last argument is a timeout of 100. A negative result means the transfer failed; any
        // other result is returned unchanged.
        int r = port.controlTransfer(0xa1, 2, block + 2, length, buf, 100);
        if (r < 0) {
            throw new Exception(PackedStringTable.get(273));
        }
        StatusResponse status = readStatus();
        // State 10 with error 1 or error 11 each throw a distinct message. Any other status,
        // including other error values, is accepted.
        if (status.code == 10 && status.error == 1) {
            throw new Exception(PackedStringTable.get(274));
        } else if (status.code == 10 && status.error == 11) {
            throw new Exception(PackedStringTable.get(275));
        }
        return r;
    }

    public void waitUntilReady() throws Exception {
        DebugLog.debug(PackedStringTable.get(291), PackedStringTable.get(292));
        // Each pass clears the status and then reads it, with no sleep in between. The loop ends
        // only on state 2 or when either call throws.
        while (true) {
            clearStatus();
            StatusResponse status = readStatus();
            if (status.code == 2) {
                return;
            }
        }
    }

    byte[] readChipId() {
        DebugLog.debug(PackedStringTable.get(271), PackedStringTable.get(272));
        byte[] buf = new byte[4];
        // Request 2 with wValue 0 fills the four returned bytes. readBlock sends the same request
        // with block + 2 instead.
        port.controlTransfer(0xa1, 2, 0, 4, buf);
        return buf;
    }

    public void leaveBootloader() throws Exception {
        DebugLog.debug(PackedStringTable.get(257), PackedStringTable.get(258));
        // Zero-length request 1. Success is judged only by the following status reporting state 7.
        port.controlTransfer(0x21, 1, 0, 0, null);
        StatusResponse r = readStatus();
        if (r.code != 7) {
            throw new Exception(PackedStringTable.get(259));
        }
    }

    void eraseFlash() throws Exception {
        long t = System.currentTimeMillis();
        // The device must be in state 2 before the erase request is sent.
        waitUntilReady();

        // Sends the one-byte payload 0x41 with wValue 0. State 4 in the reply accepts the request,
        // and that reply's delay sets the polling interval.
        byte[] buf = new byte[]{0x41};
        int r = port.controlTransfer(0x21, 1, 0, 1, buf);
        if (r < 0) {
            throw new Exception(PackedStringTable.get(266));
        }
        StatusResponse status = readStatus();
        if (status.code != 4) {
            throw new Exception(PackedStringTable.get(267));
        }

        // The delay from this first reply is reused for every poll below; delays in later replies
        // are ignored.
        int delay = status.delay;


        while (true) {
            Thread.sleep(delay);
            clearStatus();
            status = readStatus();
            if (status.code == 2) {
                t = System.currentTimeMillis() - t;
                // t now holds the elapsed milliseconds, counted from before the first
                // waitUntilReady.
                DebugLog.warning(PackedStringTable.get(268), PackedStringTable.get(269) + t + PackedStringTable.get(270));
                return;
            }
        }
    }

    public StatusResponse readStatus() throws Exception {
        byte[] recv = new byte[6];
        int r = port.controlTransfer(0xa1, 3, 0, 6, recv);
        if (r < 0) {
            throw new Exception(PackedStringTable.get(287));
        }
        StatusResponse result = new StatusResponse();
        result.error = recv[0];
        result.code = recv[4];
        // Poll delay is a 24-bit little-endian unsigned value in bytes 1..3
        short delay = (short)((recv[1] & 0xFF) | ((recv[2] & 0xFF)<<8));
        // Example: bytes 1..3 of 0xE8, 0x03, 0x00 give 0x03E8 = 1000. The & 0xFFFF undoes the
        // short's sign extension, so 0xFF, 0xFF in bytes 1..2 stays 65535 instead of becoming
        // negative.
        result.delay = (delay & 0xFFFF) | ((recv[3] & 0xFF)<<16);
        return result;
    }


    public int writeBuffer(byte[] buf, int offset) throws Exception {
        DebugLog.debug(PackedStringTable.get(276), PackedStringTable.get(277) + HexUtils.toHex(buf));

        // wValue is offset + 2, and both callers pass 0. The timeout here is 0.
        int r = port.controlTransfer(0x21, 1, offset + 2, buf.length, buf, 0);
        if (r < 0) {
            throw new Exception(PackedStringTable.get(278));
        }

        // State 4 accepts the data. After sleeping the reported delay, a second status with state
        // 10 and error 1 or 11 throws.
        StatusResponse status = readStatus();
        if (status.code != 4) {
            throw new Exception(PackedStringTable.get(279));
        }
        Thread.sleep(status.delay);

        status = readStatus();
        if (status.code == 10 && status.error == 1) {
            throw new Exception(PackedStringTable.get(280));
        } else if (status.code == 10 && status.error == 11) {
            throw new Exception(PackedStringTable.get(281));
        }
        return r;
    }

    public void setAddress(long address) throws Exception {
        DebugLog.debug(PackedStringTable.get(282), PackedStringTable.get(283) + Long.toHexString(address));

        // The first byte is 0x21, then the address follows least significant byte first. For
        // example, 0x08000800 sends 0x21, 0x00, 0x08, 0x00, 0x08.
        byte[] buf = new byte[]{0x21, (byte) (address & 0xFF), (byte) ((address >> 8) & 0xFF),
                (byte) ((address >> 16) & 0xFF), (byte) ((address >> 24) & 0xFF)};
        int r = port.controlTransfer(0x21, 1, 0, 5, buf, 0);
        if (r < 0) {
            throw new Exception(PackedStringTable.get(284));
        }

        StatusResponse status = readStatus();
        if (status.code != 4) {
            throw new Exception(PackedStringTable.get(285));
        }

        Thread.sleep(status.delay);

        status = readStatus();
        // Only error 1 in state 10 throws here; error 11 passes, unlike in writeBuffer and
        // readBlock.
        if (status.code == 10 && status.error == 1) {
            throw new Exception(PackedStringTable.get(286));
        }
    }

    public void clearStatus() throws Exception {
        DebugLog.debug(PackedStringTable.get(288), PackedStringTable.get(289));
        // Request 4 with no data. No status read follows it.
        int r = port.controlTransfer(0x21, 4, 0, 0, null, 0, 0);
        if (r < 0) {
            throw new Exception(PackedStringTable.get(290));
        }
    }

    // Status reply: error byte, device state code and poll delay in milliseconds
    private class StatusResponse {
        byte code;
        byte error;
        int delay;
    }
}
