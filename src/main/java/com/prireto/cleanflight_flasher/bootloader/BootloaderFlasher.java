/*
 * Drives a board's serial bootloader over a USB serial link through a fixed sequence: an optional
 * reboot into the bootloader, sync, version query, chip ID check, full erase, chunked write,
 * read-back verification and a jump to the start address. start checks for a device and
 * permission, then runs runFlash on a new thread. runFlash opens the link and calls runStep(1),
 * and each stage calls the next one directly, so a run is one recursive chain that ends in stage 7
 * on success or stage 99 on a failed acknowledgement. Stage 2 sets extendedProtocol, which stage 4
 * reads, and stage 3 sets regionSize through checkTarget. Commands are sent with a complement or
 * XOR check byte, and checkAck compares each one-byte reply with 0x79.
 */
package com.prireto.cleanflight_flasher.bootloader;

import android.content.Context;
import android.os.Handler;

import com.prireto.cleanflight_flasher.DebugLog;
import com.prireto.cleanflight_flasher.HexUtils;
import com.prireto.cleanflight_flasher.firmware.MemoryRegion;
import com.prireto.cleanflight_flasher.serial.UsbFlashController;

import app.strings.PackedStringTable;

import java.util.Arrays;

/**
 * Reads link, firmware, the baud rates and the eraseEnabled and rebootToBootloader flags from
 * FlashTask; the bootloader exchange lives in runStep.
 */
public class BootloaderFlasher extends FlashTask {

    /**
     * Supported chips consulted by checkTarget; each entry carries a chip ID, flash start and end,
     * and a name.
     */
    private final ChipTable chipTable;

    //chip specific values
    private int regionSize = 0;
    /**
     * Set in stage 2 from the bootloader's command list; true selects the 0x44 erase over the 0x43
     * erase in stage 4.
     */
    private boolean extendedProtocol = false;

    /**
     * Builds the chip table and reports a summary; the link is not opened until runFlash.
     */
    public BootloaderFlasher(UsbFlashController link, Context context, Handler handler) {
        super(link, context, handler);
        PackedStringTable.decodeString(526);
        chipTable = new ChipTable();

        reportSummary(PackedStringTable.decodeString(527));

    }

    /**
     * Stages 1 to 7 and 99; each branch calls the next stage before its break, so the stack grows
     * one frame per stage. Exceptions are not caught here and travel up to runFlash.
     */
    private void runStep(int stage) throws Exception {
        switch (stage) {
            case 1:
                postProgress(-1);
                logError(PackedStringTable.decodeString(538));
                link.clearBuffer();
                // A single sync byte; exactly one reply byte is read back.
                link.write(new byte[]{127});
                byte[] response = link.read(1);
                // A reply of 0x7F, 0x79 (ACK) or 0x1F (NACK) counts as a live bootloader, so a
                // NACK from an already synced bootloader still proceeds to stage 2; any other byte
                // ends in stage 99.
                if (response[0] != 0x7F && response[0] != 0x79 && response[0] != 0x1F) {
                    postStatus(PackedStringTable.decodeString(540));
                    runStep(99);
                    return;
                } else {
                    logError(PackedStringTable.decodeString(539));
                    runStep(2);
                }
                break;

            case 2:
                //get version
                logError(PackedStringTable.decodeString(541));
                link.clearBuffer();
                // Each command is sent as its code followed by its bitwise complement, here 0x00
                // and 0xFF.
                link.write(new byte[]{0x00, (byte) 0xFF});
                if (checkAck((byte) 0x79, link.read(1))) {
                    // The count byte is one less than the number of bytes that follow, so 0x0B
                    // means 12 bytes: one version byte and then 11 command codes.
                    int count = link.read(1)[0] + 1;
                    byte[] version = link.read(count);
                    // The version byte is printed as hex and parsed as a decimal number; if toHex
                    // gives the two hex digits, 0x22 becomes 22 and then 2.2.
                    float bootloaderVersion = Integer.parseInt(HexUtils.toHex(new byte[]{version[0]})) / 10.0F;
                    logError(PackedStringTable.decodeString(542) + bootloaderVersion);
                    postStatus(PackedStringTable.decodeString(543) + bootloaderVersion + PackedStringTable.decodeString(544));
                    String commands = PackedStringTable.decodeString(545);
                    // Starts at 1 to skip the version byte; each code is added in unpadded
                    // lowercase hex, so 0x31 becomes "31" and 0x02 becomes "2".
                    for (int i = 1; i < count; i++) {
                        commands = commands + Integer.toString(version[i] & 0xff, 16) + PackedStringTable.decodeString(546);
                    }
                    postStatus(PackedStringTable.decodeString(547) + commands + PackedStringTable.decodeString(548));
                    // 0x44 in the command list selects the extended erase
                    extendedProtocol = version[7] == 0x44;
                    runStep(3);
                } else {
                    runStep(99);
                }
                break;
            case 3:
                //get id
                logError(PackedStringTable.decodeString(549));
                link.clearBuffer();
                // The chip ID command 0x02 is sent with its complement 0xFD.
                link.write(new byte[]{0x02, (byte) 0xFD});
                if (checkAck((byte) 0x79, link.read(1))) {
                    // Here the count byte is used as is and cnt + 1 bytes are read, so a count of
                    // 0x01 yields two ID bytes.
                    int cnt = link.read(1)[0];
                    byte[] id = link.read(cnt + 1);
                    // The two ID bytes form one number with the first byte high: 0x04 and 0x13
                    // give 0x0413.
                    int chipID = (id[0] << 8) | id[1];
                    logError(PackedStringTable.decodeString(550) + Integer.toString(chipID, 16));

                    //Check this chip is flashable:
                    if (checkTarget(chipID)) {
                        runStep(4);
                    } else {
                        runStep(99);
                    }
                } else {
                    runStep(99);
                }
                break;
            case 4:
                logError(PackedStringTable.decodeString(551));
                link.clearBuffer();
                postStatus(PackedStringTable.decodeString(552));
                if (extendedProtocol) {

                    //Erase
                    if (!eraseEnabled) {
                        postStatus(PackedStringTable.decodeString(553));
                    }
                    postStatus(PackedStringTable.decodeString(554));
                    // Extended erase command 0x44 with complement 0xBB, followed by its parameters
                    // once it is acknowledged.
                    link.write(new byte[]{0x44, (byte) 0xBB});
                    if (checkAck((byte) 0x79, link.read(1))) {

                        // The code 0xFFFF asks for a mass erase; the last byte is the XOR of the
                        // two, 0xFF ^ 0xFF = 0x00.
                        link.write(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x00});
                        if (checkAck((byte) 0x79, link.read(1))) {
                            postStatus(PackedStringTable.decodeString(555));

                            runStep(5);
                            return;
                        } else {
                            postStatus(PackedStringTable.decodeString(556));
                            runStep(99);
                        }

                    } else {
                        postStatus(PackedStringTable.decodeString(557));
                        runStep(99);
                    }


                } else {
                    // As in the extended branch, this only adds a status message and the erase
                    // still follows.
                    if (!eraseEnabled) {
                        postStatus(PackedStringTable.decodeString(558));
                    }
                    logError(PackedStringTable.decodeString(559));
                    // Standard erase command 0x43 with complement 0xBC.
                    link.write(new byte[]{0x43, (byte) 0xBC});
                    if (checkAck((byte) 0x79, link.read(1))) {
                        // 0xFF selects erasing the whole memory and is followed by its complement
                        // 0x00.
                        link.write(new byte[]{(byte) 0xFF, 0x00});
                        if (checkAck((byte) 0x79, link.read(1))) {
                            logError(PackedStringTable.decodeString(560));
                            postStatus(PackedStringTable.decodeString(561));

                            runStep(5);
                        } else {
                            logError(PackedStringTable.decodeString(562));
                            runStep(99);
                        }
                    } else {
                        logError(PackedStringTable.decodeString(563));
                        runStep(99);
                    }
                }

                break;
            case 5:
                logError(PackedStringTable.decodeString(564));
                postStatus(PackedStringTable.decodeString(565));
                link.clearBuffer();
                // Regions are written in the order getRegions returns them, each to its own start
                // address.
                for (MemoryRegion region : firmware.getRegions()) {
                    byte[] data = region.getData().toByteArray();

                    long destInit = region.getStart();
                    int offset = 0;

                    while (offset < data.length) {

                        // Progress is based on the offset before this chunk and starts again from
                        // 0 for each region.
                        int progress = interpolate(offset, 0, data.length, 0, 100);
                        postProgress(progress);

                        int len;
                        int nextStart;
                        byte[] frame;
                        // Splits a region into 256-byte chunks plus a shorter tail: 600 bytes give
                        // chunks of 256, 256 and 88 at offsets 0, 256 and 512. Exactly 256
                        // remaining bytes take the else branch and give the same chunk.
                        if (data.length - offset > 256) {
                            DebugLog.debug(PackedStringTable.decodeString(566), PackedStringTable.decodeString(567));
                            len = 256;
                            frame = new byte[len];
                            System.arraycopy(data, offset, frame, 0, 256);
                            DebugLog.debug(PackedStringTable.decodeString(568), PackedStringTable.decodeString(569) + len + PackedStringTable.decodeString(570) + HexUtils.toHex(frame));
                            // The target address uses the offset before it is advanced; the int
                            // keeps the 32 bits that are sent as the address.
                            nextStart = (int) (destInit + offset);
                            DebugLog.debug(PackedStringTable.decodeString(571), PackedStringTable.decodeString(572) + Integer.toHexString(nextStart));
                            offset += 256;

                        } else {
                            DebugLog.debug(PackedStringTable.decodeString(573), PackedStringTable.decodeString(574));
                            len = data.length - offset;
                            frame = new byte[len];
                            System.arraycopy(data, offset, frame, 0, len);
                            DebugLog.debug(PackedStringTable.decodeString(575), PackedStringTable.decodeString(576) + len + PackedStringTable.decodeString(577) + HexUtils.toHex(frame));
                            nextStart = (int) (destInit + offset);
                            DebugLog.debug(PackedStringTable.decodeString(578), PackedStringTable.decodeString(579) + Integer.toHexString(nextStart));
                            offset += len;

                        }


                        //write chunk
                        link.write(new byte[]{0x31, (byte) 0xCE});
                        // The first ACK accepts the write command; the address and then the data
                        // each need their own ACK.
                        if (checkAck((byte) 0x79, link.read(1))) {
                            // The address goes out high byte first, then the XOR of its four
                            // bytes: 0x08000100 is sent as 08 00 01 00 with check byte 0x09.
                            byte startHigh = (byte) (nextStart >> 24);
                            byte midHigh = (byte) (nextStart >> 16);
                            byte midLow = (byte) (nextStart >> 8);
                            byte startLow = (byte) nextStart;
                            byte checkXor = (byte) (startHigh ^ midHigh ^ midLow ^ startLow);
                            link.write(new byte[]{startHigh, midHigh, midLow, startLow, checkXor});
                            if (checkAck((byte) 0x79, link.read(1))) {
                                DebugLog.verbose(PackedStringTable.decodeString(580), PackedStringTable.decodeString(581) + Integer.toHexString(nextStart));
                                // The packet is one length byte, the data, and one checksum byte.
                                int length = frame.length + 1 + 1;
                                byte[] buf = new byte[length];
                                System.arraycopy(frame, 0, buf, 1, frame.length);
                                // The length byte is the byte count minus one, so 256 bytes give
                                // 0xFF and 1 byte gives 0x00.
                                buf[0] = (byte) (frame.length - 1);
                                int cs = 0;
                                // XORs the length byte and every data byte, all slots but the
                                // last; the mask keeps the low 8 bits of the sign-extended ints.
                                // For data 0x12 0x34: 0x01 ^ 0x12 ^ 0x34 = 0x27.
                                for (int i = 0; i < buf.length - 1; i++) cs ^= buf[i];
                                cs = cs & 0xFF;
                                buf[buf.length - 1] = (byte) cs;
                                link.write(buf);
                                DebugLog.debug(PackedStringTable.decodeString(582), HexUtils.toHex(buf));
                                // The third ACK confirms the chunk was written; on any NACK the
                                // chain moves to stage 99 and returns, so no later chunk is sent
                                // and stage 6 is not reached.
                                if (checkAck((byte) 0x79, link.read(1))) {
                                    DebugLog.error(PackedStringTable.decodeString(583), PackedStringTable.decodeString(584));
                                } else {
                                    DebugLog.verbose(PackedStringTable.decodeString(585), PackedStringTable.decodeString(586));
                                    runStep(99);
                                    return;
                                }

                            } else {
                                DebugLog.verbose(PackedStringTable.decodeString(587), PackedStringTable.decodeString(588));
                                runStep(99);
                                return;
                            }
                        } else {
                            DebugLog.verbose(PackedStringTable.decodeString(589), PackedStringTable.decodeString(590));
                            runStep(99);
                            return;
                        }

                    }
                }
                // Reached only after every chunk of every region was acknowledged.
                runStep(6);
                break;
            case 6:
                //verify
                postStatus(PackedStringTable.decodeString(591));
                link.clearBuffer();
                // Every chunk must match; the first mismatch or failed read ends verification.
                boolean success = false;
                // The label lets a failure leave both the region loop and the chunk loop at once.
                verify:
                for (MemoryRegion region : firmware.getRegions()) {
                    byte[] data = region.getData().toByteArray();
                    long destInit = region.getStart();

                    int offset = 0;

                    while (offset < data.length) {

                        int progress = interpolate(offset, 0, data.length, 0, 100);
                        postProgress(progress);

                        int len;
                        int nextStart;
                        byte[] frame;
                        // Uses the same chunking and addresses as stage 5, so each read matches
                        // one written chunk.
                        if (data.length - offset > 256) {
                            DebugLog.debug(PackedStringTable.decodeString(592), PackedStringTable.decodeString(593));
                            len = 256;
                            frame = new byte[len];
                            System.arraycopy(data, offset, frame, 0, 256);
                            DebugLog.debug(PackedStringTable.decodeString(594), PackedStringTable.decodeString(595) + len + PackedStringTable.decodeString(596) + HexUtils.toHex(frame));
                            nextStart = (int) (destInit + offset);
                            DebugLog.debug(PackedStringTable.decodeString(597), PackedStringTable.decodeString(598) + Integer.toHexString(nextStart));
                            offset += 256;

                        } else {
                            DebugLog.debug(PackedStringTable.decodeString(599), PackedStringTable.decodeString(600));
                            len = data.length - offset;
                            frame = new byte[len];
                            System.arraycopy(data, offset, frame, 0, len);
                            DebugLog.debug(PackedStringTable.decodeString(601), PackedStringTable.decodeString(602) + len + PackedStringTable.decodeString(603) + HexUtils.toHex(frame));
                            nextStart = (int) (destInit + offset);
                            DebugLog.debug(PackedStringTable.decodeString(604), PackedStringTable.decodeString(605) + Integer.toHexString(nextStart));
                            offset += len;

                        }


                        //read chunk back
                        link.write(new byte[]{0x11, (byte) 0xEE});
                        // Read command 0x11 with complement 0xEE; the address below uses the same
                        // high-first format and XOR check as in writing.
                        if (checkAck((byte) 0x79, link.read(1))) {
                            byte startHigh = (byte) (nextStart >> 24);
                            byte midHigh = (byte) (nextStart >> 16);
                            byte midLow = (byte) (nextStart >> 8);
                            byte startLow = (byte) nextStart;
                            byte checkXor = (byte) (startHigh ^ midHigh ^ midLow ^ startLow);
                            link.write(new byte[]{startHigh, midHigh, midLow, startLow, checkXor});
                            if (checkAck((byte) 0x79, link.read(1))) {
                                // The byte count is sent as N = length - 1 followed by its
                                // complement, so a 256-byte chunk gives 0xFF, 0x00.
                                link.write(new byte[]{(byte) (frame.length - 1), (byte) ((frame.length - 1) ^ 0xFF)});
                                if (checkAck((byte) 0x79, link.read(1))) {
                                    // Reads exactly as many bytes as the chunk had and compares
                                    // them one by one with the data that was written.
                                    byte[] sData = link.read(frame.length);
                                    if (Arrays.equals(sData, frame)) {
                                        DebugLog.warning(PackedStringTable.decodeString(606), PackedStringTable.decodeString(607));
                                        // Set again on each match, so it is true at the end only
                                        // if the loop finished without a break and at least one
                                        // chunk matched.
                                        success = true;
                                    } else {
                                        DebugLog.verbose(PackedStringTable.decodeString(608), PackedStringTable.decodeString(609));
                                        success = false;
                                        break verify;
                                    }

                                } else {
                                    DebugLog.verbose(PackedStringTable.decodeString(610), PackedStringTable.decodeString(611));
                                    success = false;
                                    break verify;
                                }

                            } else {
                                DebugLog.verbose(PackedStringTable.decodeString(612), PackedStringTable.decodeString(613));
                                success = false;
                                break verify;
                            }
                        } else {
                            DebugLog.verbose(PackedStringTable.decodeString(614), PackedStringTable.decodeString(615));
                            success = false;
                            break verify;
                        }

                    }
                }
                // On failure stage 99 closes the link first, then postDone is called.
                if (success) {
                    runStep(7);
                } else {
                    runStep(99);
                    postDone();
                }
                break;
            case 7:
                //getReadyToFly
                postStatus(PackedStringTable.decodeString(616));
                // Waits 200 ms before clearing the buffer and sending the jump command.
                delay(200);
                link.clearBuffer();
                logError(PackedStringTable.decodeString(617));
                // Go command 0x21 with complement 0xDE.
                link.write(new byte[]{0x21, (byte) 0xDE});
                if (checkAck((byte) 0x79, link.read(1))) {
                    // Jump address 0x08000000, high byte first; its XOR check byte is 0x08.
                    byte[] readyToFly = new byte[]{0x08, 0x00, 0x00, 0x00};

                    byte checkXor = (byte) (readyToFly[0] ^ readyToFly[1] ^ readyToFly[2] ^ readyToFly[3]);
                    link.write(new byte[]{readyToFly[0], readyToFly[1], readyToFly[2], readyToFly[3], checkXor});
                    if (checkAck((byte) 0x79, link.read(1))) {
                        // On success the link is closed here and progress is set to 100.
                        link.close();
                        postStatus(PackedStringTable.decodeString(618));
                        postProgress(100);
                    } else {
                        runStep(99);
                    }

                } else {

                    runStep(99);
                }

                break;
            // The common end for failures: it logs, posts a status, closes the link and resets
            // progress to 0, and it throws nothing, so runFlash's catch does not run.
            case 99:
                logError(PackedStringTable.decodeString(619));
                postStatus(PackedStringTable.decodeString(620));
                link.close();
                postProgress(0);

                break;
        }
    }


    /**
     * Finds the entry whose chipId matches, stores its flash size in regionSize, and accepts the
     * chip only if the firmware fits. With no match on a new instance, regionSize stays 0 and the
     * unknown ID is logged.
     */
    private boolean checkTarget(int chipId) {
        for (ChipTable.ChipInfo target : chipTable.chips) {
            if (chipId != target.chipId) continue;
            // For example flashStart 0x08000000 and flashEnd 0x08040000 give 0x40000, which is
            // 262144 bytes.
            regionSize = target.flashEnd - target.flashStart;
            int pageSize = target.pageSize;
            logError(PackedStringTable.decodeString(626) + target.name);
            postStatus(PackedStringTable.decodeString(627) + Integer.toString(chipId, 16) + PackedStringTable.decodeString(628));
            postStatus(PackedStringTable.decodeString(629) + target.name + PackedStringTable.decodeString(630));
            // Stops at the first matching entry, so a duplicated chip ID uses the earlier one.
            break;
        }

        if (regionSize > 0) {
            // The test is strictly less than, so a 262144-byte firmware is rejected for a
            // 262144-byte region.
            if (firmware.size < regionSize) {

                return true;
            } else {
                logError(PackedStringTable.decodeString(631) + firmware.size + PackedStringTable.decodeString(632) + regionSize + PackedStringTable.decodeString(633));
                postStatus(PackedStringTable.decodeString(634) + firmware.size + PackedStringTable.decodeString(635) + regionSize + PackedStringTable.decodeString(636));
                return false;
            }

        } else {
            logError(PackedStringTable.decodeString(637) + chipId);
            return false;
        }
    }

    /**
     * Compares only the first byte that was read; on a mismatch it logs the expected and received
     * bytes in hex.
     */
    private boolean checkAck(byte toCheck, byte[] read) {
        if (!(toCheck == read[0])) {
            logError(PackedStringTable.decodeString(624) + HexUtils.toHex(new byte[]{toCheck}) + PackedStringTable.decodeString(625) + HexUtils.toHex(new byte[]{read[0]}));
            return false;
        }
        return true;
    }

    /**
     * Ignores found and starts again with the baud rates already stored.
     */
    @Override
    public void onStatusChanged(boolean found) {
        start(baudRate, bootloaderBaudRate);

    }

    private void logError(String error) {
        DebugLog.verbose(PackedStringTable.decodeString(638), error);
    }

    @Override
    public void start(int baudRate, int bootloaderBaudRate) {
        super.start(baudRate, bootloaderBaudRate);
        postError();
        // With no device attached, it reports a status and calls postWarning, and no thread is
        // started.
        if (link.countDevices(context) > 0) {
            try {
                reportSummary(PackedStringTable.decodeString(528));
                // The flash thread starts only when requestPermission returns true; otherwise only
                // a summary is reported.
                if (link.requestPermission(context)) {
                    reportSummary(PackedStringTable.decodeString(529));
                    // A new thread, so runFlash's blocking reads and delays do not run on the
                    // caller's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            postError();
                            runFlash();
                            postWarning();
                        }
                    }).start();
                } else {
                    reportSummary(PackedStringTable.decodeString(530));
                }
            } catch (Exception e) {
                reportStatus(e.getMessage());
            }


        } else {
            reportStatus(PackedStringTable.decodeString(531));
            postWarning();
        }

    }

    /**
     * Prepares the link and runs the stage chain, with a catch that closes the link and resets
     * progress on any exception.
     */
    private void runFlash() {
        postStatus(PackedStringTable.decodeString(532));

        if (rebootToBootloader) {
            // Opens the normal link at baudRate with 8 data bits, 1 stop bit and parity setting 0.
            link.open(baudRate, 8, 1, 0);
            postStatus(PackedStringTable.decodeString(533));
            // A failed wait is only reported; the reboot bytes below are still sent.
            if (!waitForConnection()) {
                reportStatus(PackedStringTable.decodeString(534));
            }
            // Sends the bytes of a decoded string over the normal link, waits 500 ms, then closes
            // it so it can be opened again at the bootloader rate.
            link.write(PackedStringTable.decodeString(535).getBytes());
            delay(500);
            link.close();
        }
        // Opens at bootloaderBaudRate with parity setting 2 instead of 0, then waits 500 ms before
        // the sync byte of stage 1.
        link.open(bootloaderBaudRate, 8, 1, 2);
        delay(500);
        try {
            runStep(1);
        } catch (Exception e) {
            logError(e.getMessage());
            postStatus(PackedStringTable.decodeString(536) + e.getMessage() + PackedStringTable.decodeString(537));
            link.close();
            postProgress(0);
            postWarning();
            e.printStackTrace();
        }
    }
}
