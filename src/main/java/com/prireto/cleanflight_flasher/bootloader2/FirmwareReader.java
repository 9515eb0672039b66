/*
 * Reads back a board's flash over the bootloader and hands the bytes to a callback. start may
 * first send reboot strings over the serial link; connect then opens the USB handler and asks for
 * permission. The grant runs runStep(1) on an AsyncTask thread, and each step calls the next one
 * directly, so the whole read is a single nested call chain. Step 1 parses the layout and probes
 * the chip, 2 reads the layout's range into data, 5 leaves the bootloader and delivers the bytes,
 * and 99 reports failure and disconnects. connection, commands, imageInfo and data are shared
 * across these steps.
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
import com.prireto.cleanflight_flasher.serial.UsbFlashController;

import app.strings.PackedStringTable;

import java.util.ArrayList;
import java.util.List;

public class FirmwareReader extends FlashTask {
    private UsbDeviceHandler connection;
    private BootloaderCommands commands;
    /**
     * Layout set in step 1. Step 2 reads it for the address range and step 5 for the start
     * address.
     */
    FirmwareImage imageInfo;
    /**
     * Optional. When null, the read bytes stay only in data.
     */
    public DataCallback callback;
    /**
     * Replaced with a new list at the start of step 2, then filled one byte per element.
     */
    public List<Byte> data = new ArrayList<>();


    private UsbDeviceHandler.PermissionListener connectListener = new UsbDeviceHandler.PermissionListener() {
        @Override
        public void onPermissionGranted() {
            reportSummary(PackedStringTable.get(421));
            // Steps run off the thread that receives the grant. An exception escaping runStep,
            // such as a number parse error from FirmwareImage.parse, ends in a status report here.
            AsyncTask.execute(() -> {
                try {
                    runStep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    reportStatus(PackedStringTable.get(422));
                }
            });
        }
    };

    public FirmwareReader(UsbFlashController dfuLink, Context context, Handler handler) {
        super(dfuLink, context, handler);
        reportSummary(PackedStringTable.get(423));
    }


    private void runStep(int step) {
        DebugLog.warning(PackedStringTable.get(433), PackedStringTable.get(434) + step);
        switch (step) {
            case 1:
                postProgress(-1);
                postError();
                String description = connection.describeInterfaces(connection.getDevice());
                imageInfo = FirmwareImage.parse(description);

                DebugLog.warning(PackedStringTable.get(435), PackedStringTable.get(436) + description);

                // A layout that fails to parse is also logged to Crashlytics, with the parse
                // message, before the failure step runs.
                if (imageInfo.isError()) {
                    DebugLog.info(PackedStringTable.get(437), PackedStringTable.get(438));

                    reportStatus(PackedStringTable.get(439));

                    Crashlytics.logException(new Exception(PackedStringTable.get(440) + imageInfo.getMessage() + PackedStringTable.get(441)));

                    runStep(99);
                    return;
                }

                // The size is shown in units of 1024 bytes, rounded down by integer division, so
                // 1536 bytes shows as 1.
                reportSummary(PackedStringTable.get(442) + imageInfo.getSize() / 1024 + PackedStringTable.get(443));


                try {
                    commands.waitUntilReady();
                    byte[] chipId = commands.readChipId();
                    String message = PackedStringTable.get(444);
                    // Each of the four chip id bytes is formatted with a table format string and
                    // appended to the message.
                    for (byte b : chipId) {
                        message += PackedStringTable.get(445) + String.format(PackedStringTable.get(446), b);
                    }
                    reportSummary(PackedStringTable.get(447) + connection.getVersion());
                    reportSummary(PackedStringTable.get(448) + message);
                    runStep(2);
                } catch (Exception e) {
                    DebugLog.info(PackedStringTable.get(449), PackedStringTable.get(450));
                    reportStatus(e.getMessage());
                    e.printStackTrace();
                    runStep(99);
                }
                break;
            case 2:
                reportSummary(PackedStringTable.get(451));
                data = new ArrayList<>();
                if (!imageInfo.isError()) {
                    long currentAddress = imageInfo.getAddress();
                    // The end address is exclusive: start address plus size.
                    long endAddress = imageInfo.getSize() + imageInfo.getAddress();
                    while (currentAddress < endAddress) {
                        postProgress(interpolate((int) currentAddress, (int) imageInfo.getAddress(), (int) endAddress, 0, 100));
                        // Block size is the remaining byte count capped at 2048. For example, 5000
                        // bytes are read as 2048, 2048 and 904.
                        int blocksize = (int) (endAddress - currentAddress);
                        if (blocksize > 2048) {
                            blocksize = 2048;
                        }
                        try {
                            // Before every block, the device address is set to currentAddress,
                            // with a ready wait on each side.
                            commands.waitUntilReady();
                            commands.setAddress(currentAddress);
                            commands.waitUntilReady();
                        } catch (Exception e) {
                            DebugLog.info(PackedStringTable.get(452), PackedStringTable.get(453) + e.getMessage());
                            // A failed address setup runs the failure step, then posts done.
                            runStep(99);
                            postDone();
                            return;
                        }

                        try {
                            byte[] readBuffer = new byte[blocksize];
                            // The device fills readBuffer.
                            commands.readBlock(blocksize, readBuffer, 0);
                            DebugLog.debug(PackedStringTable.get(454), PackedStringTable.get(455) + blocksize + PackedStringTable.get(456) + HexUtils.toHex(readBuffer));
                            // Bytes are boxed into the list one at a time. Step 5 unboxes them
                            // into an array.
                            for (byte b : readBuffer) {
                                data.add(b);
                            }
                        } catch (Exception e) {
                            postDone();
                            runStep(99);
                            return;
                        }
                        currentAddress += blocksize;
                    }
                    // After the last block, step 5 runs in the same call chain.
                    runStep(5);
                } else {
                    runStep(99);
                }
                break;
            // The callback runs only after leaveBootloader and disconnect succeed. If either
            // throws, the read data is not delivered.
            case 5:
                reportSummary(PackedStringTable.get(457));
                try {
                    commands.waitUntilReady();
                    // The address is reset to the layout start before the leave request.
                    commands.setAddress(imageInfo.getAddress());
                    commands.leaveBootloader();
                    reportSummary(PackedStringTable.get(458));
                    postWarning();
                    disconnect();
                    if (callback != null) {

                        // The list is copied in order, so bytes[i] is the byte read from the
                        // layout start plus i.
                        int size = data.size();
                        byte[] bytes = new byte[size];
                        for (int i = 0; i < size; i++) {
                            bytes[i] = data.get(i);
                        }
                        callback.onData(bytes);
                    }
                } catch (Exception e) {
                    DebugLog.info(PackedStringTable.get(459), PackedStringTable.get(460) + e.getMessage());
                    reportStatus(e.getMessage());
                    runStep(99);
                    return;
                }
                break;
            case 99:
                // Failure cleanup sets progress back to 0 and closes the device. data keeps
                // whatever was read before the failure.
                reportStatus(PackedStringTable.get(461));
                postProgress(0);
                postWarning();
                disconnect();
                break;
        }

    }

    private void disconnect() {
        // The device is closed before the receiver is unregistered.
        connection.closeDevice();
        try {
            // A single unregister call removes the receiver for both filters registered in
            // connect.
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
        connection.setUsbManager((UsbManager) context.getSystemService(PackedStringTable.get(430)));
        connection.setPermissionListener(connectListener);
        // The same receiver is registered for two intent actions.
        context.registerReceiver(connection.getReceiver(), new IntentFilter(PackedStringTable.get(431)));
        context.registerReceiver(connection.getReceiver(), new IntentFilter(PackedStringTable.get(432)));
        commands = new BootloaderCommands(connection);
        connection.requestPermission(context);
    }

    /**
     * Any connection change reruns start with the stored baudRate and a bootloader baud of 0. The
     * connected flag is not read.
     */
    @Override
    public void onStatusChanged(boolean connected) {
        start(baudRate, 0);
    }


    /**
     * Same preparation as the writer. No serial device or refused permission stops here. Otherwise
     * connect runs after a 1 s delay, also when a serial error closed the link.
     */
    @Override
    public void start(int baudRate, int bootloaderBaudRate) {
        super.start(baudRate, bootloaderBaudRate);
        if (link.countDevices(context) == 0) {
            reportStatus(PackedStringTable.get(424));
            return;
        }

        postStatus(PackedStringTable.get(425));

        if (rebootToBootloader && link.countDevices(context) > 0) {
            try {
                if (!link.requestPermission(context)) {
                    reportSummary(PackedStringTable.get(429));
                    return;
                }
                link.open(baudRate, 8, 1, 0);
                postStatus(PackedStringTable.get(426));
                // Two table strings go out with 500 ms after each one, and the serial link is
                // closed before the USB side connects.
                link.write(PackedStringTable.get(427).getBytes());
                delay(500);
                link.write(PackedStringTable.get(428).getBytes());
                delay(500);
                link.close();

            } catch (Exception e) {
                reportStatus(e.getMessage());
                link.close();
            }
        }

        delay(1000);
        // connect disconnects any earlier handler first, so a repeated start does not leave the
        // old device open.
        connect();
    }


    /**
     * Receives the whole read as one array, on the thread running the steps.
     */
    public interface DataCallback {
        void onData(byte[] data);
    }
}
