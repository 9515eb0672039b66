/*
 * Serves as an abstract base for a flashing job over a USB serial link, turning its progress into
 * Android Handler messages for the UI. The constructor wires the link's state callback to
 * onStatusChanged and posts the device listing. parseFirmware loads an Intel HEX image, and start
 * records the two baud rates. Each post method sends its own message code from 1 to 9 and does
 * nothing without a handler, except postProgress, which logs instead.
 */
package com.prireto.cleanflight_flasher.bootloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.prireto.cleanflight_flasher.HexFiles.intelhex.IntelHexException;
import com.prireto.cleanflight_flasher.firmware.HexParser;
import com.prireto.cleanflight_flasher.DebugLog;
import com.prireto.cleanflight_flasher.serial.UsbFlashController;

import app.strings.PackedStringTable;

import java.io.IOException;

public abstract class FlashTask {

    public UsbFlashController link;
    protected Context context;
    private Handler handler;
    public HexParser firmware;

    public boolean rebootToBootloader = true;
    public boolean eraseEnabled = true;

    static {
        PackedStringTable.decodeString(525);
    }

    int bootloaderBaudRate = 0;
    protected int baudRate = 0;


    public abstract void onStatusChanged(boolean connected);

    public FlashTask(UsbFlashController portIn, Context ctx, Handler handler) {
        link = portIn;
        context = ctx;
        this.handler = handler;

        // If the link reports a change while listDevices runs, the subclass's onStatusChanged runs
        // before the subclass constructor has finished.
        link.setStateListener(this::onStatusChanged);

        String lastStatus = link.listDevices(ctx);
        postStatus(lastStatus);

    }

    protected void reportStatus(String message) {
        postStatus(PackedStringTable.decodeString(521) + message + PackedStringTable.decodeString(522));
    }

    protected void postStatus(String message) {
        // Post the UI updating code to our Handler
        if (handler != null) {

            // The status text travels in the message's Bundle rather than in obj, so the receiver
            // must read it under the same key used here.
            Message msg = handler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putString(PackedStringTable.decodeString(519), message);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    protected synchronized void postDone() {
        if (handler != null)
            handler.obtainMessage(5, 0, -1).sendToTarget();

    }

    protected synchronized void postError() {
        if (handler != null)
            handler.obtainMessage(3, 0, -1).sendToTarget();
    }

    protected synchronized void postWarning() {
        if (handler != null)
            handler.obtainMessage(4, 0, -1).sendToTarget();
    }


    /**
     * Returns null when the file is malformed or cannot be read, so no partial image is flashed.
     */
    public HexParser parseFirmware(String file) {
        postStatus(PackedStringTable.decodeString(509));
        HexParser firmwareP = new HexParser();
        try {
            firmwareP.parseFirmware(file);
        } catch (IntelHexException | IOException e) {
            e.printStackTrace();

            postStatus(PackedStringTable.decodeString(510));
            return null;
        }

        // Size is shown in whole kilobytes by integer division, e.g. 40000 bytes gives 39.
        reportSummary(PackedStringTable.decodeString(511) + firmwareP.size / 1024 + PackedStringTable.decodeString(512));

        return firmwareP;
    }


    protected void postReset() {
        if (handler != null)
            handler.obtainMessage(8, 0, -1).sendToTarget();


    }

    protected void delay(int interval) {
        try {
            // An interruption ends the sleep early and is only printed, so the caller carries on
            // as if the full interval had passed.
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 100 ms, for 5 s at most, until the link reports a connection; false if it never
     * does.
     */
    protected boolean waitForConnection() {
        // The connected flag is checked before the counter, so a connection seen right after the
        // fiftieth sleep still returns true.
        for (int cnt = 0; !link.connected; cnt++) {
            if (cnt >= 50) return false;
            delay(100);
        }
        return true;
    }

    protected void reportSummary(String message) {
        postStatus(PackedStringTable.decodeString(523) + message + PackedStringTable.decodeString(524));
    }

    protected void postDetail(String message) {
        // Post the UI updating code to our Handler
        if (handler != null) {

            // Code 6 carries its text in the Bundle the same way code 1 does, but under its own
            // key.
            Message msg = handler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString(PackedStringTable.decodeString(520), message);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

    }


    protected void postComplete() {
        if (handler != null)
            handler.obtainMessage(9, 0, -1).sendToTarget();
    }

    public void start(int baudRate, int bootloaderBaudRate) {
        // Only stores and logs the rates; no I/O on the link happens here.
        this.baudRate = baudRate;
        this.bootloaderBaudRate = bootloaderBaudRate;
        DebugLog.debug(PackedStringTable.decodeString(513), PackedStringTable.decodeString(514) + baudRate);

        DebugLog.debug(PackedStringTable.decodeString(515), PackedStringTable.decodeString(516) + this.bootloaderBaudRate);
    }

    protected synchronized void postProgress(int progress) {

        // Progress rides in arg1 of message code 2 and is passed through unchanged, without
        // clamping.
        if (handler != null)
            handler.obtainMessage(2, progress, -1).sendToTarget();
        else DebugLog.debug(PackedStringTable.decodeString(517), PackedStringTable.decodeString(518) + progress);

    }

    protected synchronized void postStart() {
        if (handler != null)
            handler.obtainMessage(7, 0, -1).sendToTarget();
    }

    protected int interpolate(
            int x,
            int in_min,
            int in_max,
            int out_min,
            int out_max) {
        // Linear integer mapping that multiplies before dividing to keep precision, with the
        // quotient truncated toward zero. For example, x=50 mapped from 0..100 to 0..200 gives
        // 50*200/100 + 0 = 100. Equal in_min and in_max cause a division by zero.
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

}
