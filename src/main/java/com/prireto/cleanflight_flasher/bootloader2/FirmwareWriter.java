/*
 * Writes a firmware image into a board's flash through the bootloader, then checks it by reading
 * it back. After start and connect, the permission grant runs runStep(1) on an AsyncTask thread.
 * Every step calls the next one directly, so the whole flash is one nested call chain, and
 * failures inside the steps go to step 99. Steps 3 and 4 walk the same regions of firmware in the
 * same 2048-byte chunks, so each verify read covers exactly the bytes one write sent. Each connect
 * replaces connection and commands together.
 */
package com.prireto.cleanflight_flasher.bootloader2;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.prireto.cleanflight_flasher.DebugLog;
import com.prireto.cleanflight_flasher.HexUtils;
import com.prireto.cleanflight_flasher.bootloader.FlashTask;
import com.prireto.cleanflight_flasher.firmware.MemoryRegion;
import com.prireto.cleanflight_flasher.serial.UsbFlashController;

import app.strings.PackedStringTable;

import java.util.Arrays;

/**
 * Flashes firmware over the bootloader. start prepares the board and connects. Granted
 * permission starts the steps: 1 probe, 2 erase, 3 write, 4 verify, 5 leave bootloader, 99
 * failure.
 */
public class FirmwareWriter extends FlashTask {


    /**
     * Set in connect and closed by disconnect.
     */
    private UsbDeviceHandler connection;
    /**
     * Rebuilt together with connection, so commands targets the current handler.
     */
    private BootloaderCommands commands;


    private UsbDeviceHandler.PermissionListener connectListener = new UsbDeviceHandler.PermissionListener() {
        @Override
        public void onPermissionGranted() {
            reportSummary(PackedStringTable.get(337));
            // Runs the step chain on a background executor. Anything runStep throws ends in a
            // status report.
            AsyncTask.execute(() -> {
                try {
                    runStep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    reportStatus(PackedStringTable.get(338));
                }
            });
        }
    };

    public FirmwareWriter(UsbFlashController dfuLink, Context context, Handler handler) {
        super(dfuLink, context, handler);
        reportSummary(PackedStringTable.get(339));
    }


    private void runStep(int step) {
        DebugLog.warning(PackedStringTable.get(349), PackedStringTable.get(350) + step);
        switch (step) {
            case 1:
                postProgress(-1);
                postError();
                String description = connection.describeInterfaces(connection.getDevice());
                // An unusable layout returns an error image, but number-format errors throw from
                // parse and reach the listener's catch.
                FirmwareImage image = FirmwareImage.parse(description);

                DebugLog.warning(PackedStringTable.get(351), PackedStringTable.get(352) + description);

                if (image.isError()) {
                    DebugLog.info(PackedStringTable.get(353), PackedStringTable.get(354));

                    reportStatus(PackedStringTable.get(355));

                    Crashlytics.logException(new Exception(PackedStringTable.get(356) + image.getMessage() + PackedStringTable.get(357)));

                    runStep(99);
                    return;
                }

                // Both sizes are shown in units of 1024 bytes, rounded down.
                reportSummary(PackedStringTable.get(358) + image.getSize() / 1024 + PackedStringTable.get(359));
                reportSummary(PackedStringTable.get(360) + (firmware.size / 1024) + PackedStringTable.get(361));

                // Firmware larger than the device layout stops here, before anything is erased.
                // Equal sizes are allowed.
                if (firmware.size > image.getSize()) {
                    reportStatus(PackedStringTable.get(362));
                    runStep(99);
                    return;
                }

                try {

                    // fillSize comes from the space left over, image size minus firmware size.
                    // interpolate scales it against the ranges 0..image size and 0..100.
                    int fillSize = interpolate((int) (image.getSize() - firmware.size), 0, (int) image.getSize(), 0, 100);

                    reportSummary(PackedStringTable.get(363) + fillSize + PackedStringTable.get(364));
                    // The device must reach state 2 before the chip id is read.
                    commands.waitUntilReady();

                    byte[] chipId = commands.readChipId();
                    String message = PackedStringTable.get(365);
                    for (byte b : chipId) {
                        message += PackedStringTable.get(366) + String.format(PackedStringTable.get(367), b);
                    }
                    reportSummary(PackedStringTable.get(368) + connection.getVersion());
                    reportSummary(PackedStringTable.get(369) + message);
                    runStep(2);
                } catch (Exception e) {
                    DebugLog.info(PackedStringTable.get(370), PackedStringTable.get(371));
                    reportStatus(e.getMessage());
                    e.printStackTrace();
                    runStep(99);
                }
                break;
            case 2:
                long t = System.currentTimeMillis();
                reportSummary(PackedStringTable.get(372));
                // Erase is never skipped. With eraseEnabled false, a status is reported, the flag
                // is set to true, and step 2 runs again and erases.
                if (!eraseEnabled) {
                    reportStatus(PackedStringTable.get(377));
                    eraseEnabled = true;
                    runStep(2);
                    return;
                } else {
                    reportSummary(PackedStringTable.get(373));
                    try {
                        commands.eraseFlash();
                        // Elapsed time is reported in seconds: 2500 ms reports as 2.5.
                        reportSummary(PackedStringTable.get(374) + ((System.currentTimeMillis() - t) / 1000.0));
                        runStep(3);
                    } catch (Exception e) {
                        DebugLog.info(PackedStringTable.get(375), PackedStringTable.get(376) + e.getMessage());
                        reportStatus(e.getMessage());
                        e.printStackTrace();
                        runStep(99);
                    }
                }
                break;
            case 3:
                reportSummary(PackedStringTable.get(378));
                // Regions are written in the order getRegions returns them, each starting at its
                // own start address.
                for (MemoryRegion r : firmware.getRegions()) {
                    byte[] buffer = r.getData().toByteArray();
                    int writed = 0;
                    long startAddr = r.getStart();
                    while (writed < buffer.length) {
                        // Progress restarts at 0 for each region.
                        postProgress(interpolate(writed, 0, buffer.length, 0, 100));
                        long currentAddress = startAddr + writed;
                        byte[] sendBuf;
                        int bytesToWrite = buffer.length - writed;
                        // Each chunk holds at most 2048 bytes. A 5000-byte region at 0x08000000
                        // goes out as 2048 bytes at 0x08000000, 2048 at 0x08000800 and 904 at
                        // 0x08001000.
                        if (bytesToWrite > 2048) {
                            DebugLog.warning(PackedStringTable.get(379), PackedStringTable.get(380));
                            sendBuf = new byte[2048];
                            System.arraycopy(buffer, writed, sendBuf, 0, 2048);
                            DebugLog.debug(PackedStringTable.get(381), PackedStringTable.get(382) + Integer.toHexString((int) (writed + startAddr)) + PackedStringTable.get(383) + 2048 + PackedStringTable.get(384) + HexUtils.toHex(sendBuf));
                            writed += 2048;
                        } else {
                            DebugLog.debug(PackedStringTable.get(385), PackedStringTable.get(386));
                            sendBuf = new byte[bytesToWrite];
                            System.arraycopy(buffer, writed, sendBuf, 0, bytesToWrite);
                            DebugLog.debug(PackedStringTable.get(387), PackedStringTable.get(388) + Integer.toHexString((int) (writed + startAddr)) + PackedStringTable.get(389) + bytesToWrite + PackedStringTable.get(390) + HexUtils.toHex(sendBuf));
                            writed += bytesToWrite;
                        }

                        try {
                            // Each chunk sets its own address after a ready wait. The write then
                            // uses offset 0, which sends wValue 2.
                            commands.waitUntilReady();
                            commands.setAddress(currentAddress);
                            commands.writeBuffer(sendBuf, 0);
                        } catch (Exception e) {
                            DebugLog.info(PackedStringTable.get(391), PackedStringTable.get(392) + e.getMessage());
                            // A failed chunk stops the whole write, so later chunks and regions
                            // are not sent.
                            runStep(99);
                            return;
                        }
                    }
                }
                reportSummary(PackedStringTable.get(393));
                // Verification runs only after every region has been written.
                runStep(4);
                break;
            case 4:
                reportSummary(PackedStringTable.get(394));
                for (MemoryRegion r : firmware.getRegions()) {
                    byte[] buffer = r.getData().toByteArray();
                    int received = 0;
                    long startAddr = r.getStart();
                    // Chunk boundaries match step 3, so readBuffer and sendBuf always have the
                    // same length.
                    while (received < buffer.length) {
                        postProgress(interpolate(received, 0, buffer.length, 0, 100));
                        long currentAddress = startAddr + received;
                        byte[] sendBuf;
                        int bytesToWrite = buffer.length - received;
                        if (bytesToWrite > 2048) {
                            DebugLog.warning(PackedStringTable.get(395), PackedStringTable.get(396));
                            sendBuf = new byte[2048];
                            System.arraycopy(buffer, received, sendBuf, 0, 2048);
                            DebugLog.debug(PackedStringTable.get(397), PackedStringTable.get(398) + Integer.toHexString((int) (received + startAddr)) + PackedStringTable.get(399) + 2048 + PackedStringTable.get(400) + HexUtils.toHex(sendBuf));
                            received += 2048;
                        } else {
                            DebugLog.debug(PackedStringTable.get(401), PackedStringTable.get(402));
                            sendBuf = new byte[bytesToWrite];
                            System.arraycopy(buffer, received, sendBuf, 0, bytesToWrite);
                            DebugLog.debug(PackedStringTable.get(403), PackedStringTable.get(404) + Integer.toHexString((int) (received + startAddr)) + PackedStringTable.get(405) + bytesToWrite + PackedStringTable.get(406) + HexUtils.toHex(sendBuf));
                            received += bytesToWrite;
                        }

                        try {
                            // Before each read: a ready wait, the address, then another ready
                            // wait, the same sequence as the reader uses per block.
                            commands.waitUntilReady();
                            commands.setAddress(currentAddress);
                            commands.waitUntilReady();
                        } catch (Exception e) {
                            DebugLog.info(PackedStringTable.get(407), PackedStringTable.get(408) + e.getMessage());
                            runStep(99);
                            postDone();
                            return;
                        }

                        byte[] readBuffer;
                        try {
                            // readBuffer is sized to the chunk just copied from the image.
                            readBuffer = new byte[sendBuf.length];

                            // The device fills readBuffer.
                            commands.readBlock(sendBuf.length, readBuffer, 0);
                        } catch (Exception e) {
                            postDone();
                            runStep(99);
                            return;
                        }

                        // Any single differing byte fails the verify. Both buffers are logged in
                        // hex before the failure step runs.
                        if (!Arrays.equals(readBuffer, sendBuf)) {
                            DebugLog.debug(PackedStringTable.get(409), PackedStringTable.get(410) + HexUtils.toHex(readBuffer));
                            DebugLog.debug(PackedStringTable.get(411), PackedStringTable.get(412) + HexUtils.toHex(sendBuf));
                            DebugLog.info(PackedStringTable.get(413), PackedStringTable.get(414));
                            reportStatus(PackedStringTable.get(415));
                            postDone();
                            runStep(99);
                            return;
                        }
                    }
                }
                // Every chunk of every region matched, so the board is told to leave the
                // bootloader.
                runStep(5);
                break;
            // Points the device at the firmware start and sends the leave request, which must
            // answer state 7. The device is closed after that succeeds, or by the failure step.
            case 5:
                reportSummary(PackedStringTable.get(416));
                try {
                    commands.waitUntilReady();
                    // The address sent before leaving is the firmware's own address, where the
                    // reader uses the layout start.
                    commands.setAddress(firmware.getAddress());
                    commands.leaveBootloader();
                    reportSummary(PackedStringTable.get(417));
                    postWarning();
                    disconnect();
                    // postStart is posted only after the device has left the bootloader and been
                    // closed.
                    postStart();
                } catch (Exception e) {
                    DebugLog.info(PackedStringTable.get(418), PackedStringTable.get(419) + e.getMessage());
                    reportStatus(e.getMessage());
                    runStep(99);
                    return;
                }
                break;
            case 99:
                // The shared failure exit: progress reset to 0, a warning posted, the device
                // closed and the receiver unregistered.
                reportStatus(PackedStringTable.get(420));
                postProgress(0);
                postWarning();
                disconnect();
                break;
        }

    }

    private void disconnect() {
        connection.closeDevice();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is ignored here.
            context.unregisterReceiver(connection.getReceiver());
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }


    /**
     * A new handler is made on every call, and the previous one is disconnected. runStep uses
     * commands, so it is assigned before the permission request, which may start the steps at once.
     */
    private void connect() {
        if (connection != null) disconnect();

        connection = new UsbDeviceHandler(context);
        connection.setUsbManager((UsbManager) context.getSystemService(PackedStringTable.get(346)));
        connection.setPermissionListener(connectListener);
        context.registerReceiver(connection.getReceiver(), new IntentFilter(PackedStringTable.get(347)));
        // The receiver is registered for two actions, and disconnect's single unregister covers
        // both.
        context.registerReceiver(connection.getReceiver(), new IntentFilter(PackedStringTable.get(348)));
        commands = new BootloaderCommands(connection);
        connection.requestPermission(context);
    }

    /**
     * Any connection change reruns start at baudRate.
     */
    @Override
    public void onStatusChanged(boolean connected) {
        start(baudRate, 0);
    }


    /**
     * Stops when no serial device is present, or when permission is refused. With rebootToBootloader,
     * two table strings are written 500 ms apart on the serial link and the link is closed. Serial
     * errors report status and close the link, and connect still runs after the 1 s delay.
     */
    @Override
    public void start(int baudRate, int bootloaderBaudRate) {
        super.start(baudRate, bootloaderBaudRate);
        if (link.countDevices(context) == 0) {
            reportStatus(PackedStringTable.get(340));
            return;
        }

        postStatus(PackedStringTable.get(341));

        // countDevices is checked again here. Without rebootToBootloader, no serial traffic is
        // sent and only the delay and connect follow.
        if (rebootToBootloader && link.countDevices(context) > 0) {
            try {
                // Refused serial permission returns here, so connect never runs.
                if (!link.requestPermission(context)) {
                    reportSummary(PackedStringTable.get(345));
                    return;
                }
                link.open(baudRate, 8, 1, 0);
                postStatus(PackedStringTable.get(342));
                link.write(PackedStringTable.get(343).getBytes());
                // Each write is followed by a 500 ms delay, so the sequence takes at least 1 s
                // before the link closes.
                delay(500);
                link.write(PackedStringTable.get(344).getBytes());
                delay(500);
                link.close();

            } catch (Exception e) {
                reportStatus(e.getMessage());
                link.close();
            }
        }

        // Reached on every path that did not return above; connect then starts the USB side.
        delay(1000);
        connect();
    }


}
