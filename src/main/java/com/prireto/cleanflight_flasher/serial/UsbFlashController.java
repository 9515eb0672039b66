/*
 * Runs a serial link to a USB device through the usbserial library. The constructor registers a
 * receiver for permission, attach and detach broadcasts and fetches the UsbManager.
 * requestPermission then picks a device, open stores the line settings and connects, and the
 * driver's read callback pushes every received byte into a ByteQueue that read and readBuffer
 * consume. state moves to 2 while connecting, to 3 once the driver is open and configured, and to
 * 0 on failure, close or detach. connected mirrors state 3 and gates write and close. The receiver
 * stays registered until unregisterReceiver is called.
 */
package com.prireto.cleanflight_flasher.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.prireto.cleanflight_flasher.App;
import com.prireto.cleanflight_flasher.DebugLog;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbFlashController {

    /**
     * Tag used only by the state-transition log in setState.
     */
    String logTag = "aaa";

    private UsbManager usbManager;
    private UsbSerialDevice driver;

    private UsbDeviceConnection connection;
    private UsbDevice device;
    public boolean connected;
    /**
     * No method assigns this, so connect always applies 115200.
     */
    private int baudRate = 115200;
    /**
     * Zero until open stores a value; passed unchanged to the driver setters, so it must be one of
     * the library's constants.
     */
    private int dataBits;
    private int stopBits;
    private int parity;
    /**
     * Set by a permission grant and cleared on detach; an attach broadcast rescans only while it
     * is false.
     */
    private boolean permissionGranted;

    private int readCount;
    private int state;

    /**
     * Holds each received byte as a signed Integer from -128 to 127, which readers mask back with
     * 0xFF.
     */
    private ByteQueue<Integer> buffer = new ByteQueue<>();


    /**
     * Describe USB device state
     */
    public interface StateListener {
        /**
         * Receives the permission result from the broadcast, not the connection state.
         */
        void onStateChanged(boolean permissionGranted);
    }

    private StateListener stateListener;


    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            switch (action) {

                case "com.example.multiwii.USB_PERMISSION":
                    // Assumes the permission broadcast carries an extras bundle.
                    if (intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                        permissionGranted = true;
                        notifyState(true);
                    } else {
                        notifyState(false);
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    DebugLog.debug(App.TAG, "------------------------>USB_ATTACHED");
                    // Only selects a device; it neither asks for permission nor connects.
                    if (!permissionGranted) {
                        scanDevices();
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    DebugLog.debug(App.TAG, "------------------------>USB_DETACHED");
                    // Detach resets permission, closes an open driver and forces state 0 even when
                    // nothing was connected.
                    permissionGranted = false;
                    close();
                    setState(0);
                    break;
            }
        }
    };

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.multiwii.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Android allows only one registration at a time, so a second unregister call throws
        // IllegalArgumentException.
        context.registerReceiver(usbReceiver, filter);
    }

    /** Unregisters the USB receiver when the controller is discarded. */
    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(usbReceiver);
    }

    private UsbSerialInterface.UsbReadCallback dataListener = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            // Widening keeps the sign, so byte 0xFF is queued as -1.
            for (byte b : data)
                buffer.offer((int) b);
        }
    };

    /**
     * Picks the first attached device that passes the vendor/product ID filters and stores it in device.
     */
    private void scanDevices() {
        // Unlike the bootloader handler, no DeviceMatcher check is made here.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            boolean noneFound = true;
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice deviceTmp = deviceIterator.next();
                // The field is set on every iteration and nulled on rejection. After the loop it
                // holds the first accepted device or null; for example, products 2 then 42 leave
                // the device with product 42. Map order is unspecified.
                device = deviceTmp;
                int vendor = device.getVendorId();
                int product = device.getProductId();

                if (vendor == 7531
                        || product == 1 || product == 2 || product == 3
                ) {
                    noneFound = true;
                    connection = null;
                    device = null;
                } else {
                    noneFound = false;
                }
                if (!noneFound) {
                    break;
                }
            }
            if (noneFound) {
                DebugLog.debug(App.TAG, "------------------------->There is no USB devices connected (but usb host were listed)");
                connected = false;
                setState(0);
            }
        } else {
            DebugLog.debug(App.TAG, "-------------------------> There is no USB devices connected");
            connected = false;
            setState(0);
        }
    }

    public UsbFlashController(Context context) {
        registerReceiver(context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns true without connecting when permission is already held. It returns false after
     * sending the request, and the answer later reaches the receiver, which calls notifyState. It
     * throws when scanDevices kept no device.
     */
    public boolean requestPermission(Context context) throws Exception {
        scanDevices();
        if (device != null) { // device found
            if (usbManager.hasPermission(device)) { // permission granted already
                return true;
            } else {
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.example.multiwii.USB_PERMISSION"), 0);
                usbManager.requestPermission(device, permissionIntent);
                return false;
            }
        } else {
            throw new Exception("No device");
        }
    }

    /**
     * Device names are appended without separators, and an empty list adds an HTML-coloured
     * notice. The context argument is unused.
     */
    public String listDevices(Context context) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        StringBuilder info = new StringBuilder("USB Devices: " + deviceList.size() + "\n");

        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();
            info.append(device.getDeviceName());
        }

        if (deviceList.size() == 0) {
            info.append("<font color = \"#FF0000\">No USB devices found</font>");
        }
        return info.toString();
    }

    private void notifyState(boolean isPresent) {
        if (stateListener != null)
            stateListener.onStateChanged(isPresent);
    }

    private void connect() {
        // The local connected shadows the field. The field changes only through setState.
        setState(2);
        boolean connected;

        try {
            // openDevice returns null without permission. A null connection or any exception from
            // the library ends in state 0.
            connection = usbManager.openDevice(device);
            driver = UsbSerialDevice.createUsbSerialDevice(device, connection);
        } catch (Exception e) {
            if (connection != null) connection.close();
            setState(0);
            e.printStackTrace();
            return;
        }

        // A null driver means the library could not create a serial device for this device.
        if (driver != null) {


            try {
                // An exception from open counts as a failed open.
                connected = driver.open();
            } catch (Exception e) {
                connected = false;
            }
            if (connected) {
                // Settings are applied only after driver.open() returned true, and the data listener
                // is attached last.
                driver.setBaudRate(baudRate);
                driver.setDataBits(dataBits);
                driver.setStopBits(stopBits);
                driver.setParity(parity);
                driver.setFlowControl(0);
                driver.read(dataListener);
                setState(3);

            } else {
                // Both branches end in state 0.
                if (connection != null) connection.close();
                if (driver instanceof CDCSerialDevice) {
                    setState(0);
                } else {
                    setState(0);
                }
            }
        } else {
            if (connection != null) connection.close();
            setState(0);
        }
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Counts every attached device, including those scanDevices would reject.
     */
    public int countDevices(Context context) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        return deviceList.size();
    }

    /**
     * The baud rate is not a parameter here. Only the data bits, stop bits and parity are stored
     * before connecting.
     */
    public void open(int baudRate, int dataBits, int stopBits, int parity) {
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        connect();
    }


    /**
     * Takes everything queued at this moment, without blocking; an empty queue yields a
     * zero-length array.
     */
    public byte[] readBuffer() {
        Object[] b = buffer.drain();
        byte[] bytes = new byte[b.length];

        for (int i = 0; i < b.length; i++) {
            int a = (Integer) b[i] & 0xFF;
            bytes[i] = (byte) a;
        }

        return bytes;
    }

    /**
     * connected is recomputed on every transition, so it is true only while state is 3.
     */
    private synchronized void setState(int newState) {
        connected = (newState == 3);
        DebugLog.debug(logTag, "setState() " + state + " -> " + newState);
        state = newState;
    }

    public void close() {
        // Does nothing unless connected. It closes the driver but leaves the queued bytes in the
        // buffer.
        if (connected) {
            driver.close();
            connected = false;
            setState(0);
        }
    }

    public void clearBuffer() {
        buffer.clear();
    }

    public void write(byte[] buffer) {
        // Data is dropped silently while not connected.
        if (connected)
            driver.write(buffer);
    }

    /**
     * Blocks until at least bytesToRead bytes are queued and then returns exactly that many,
     * leaving any extra for later. For example, asking for 4 with 6 queued returns the first 4 and
     * 2 remain. A request for 0 returns an empty array at once.
     */
    public byte[] read(int bytesToRead) throws Exception {
        readCount++;
        long timeout = 5000;
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime + timeout;

        // Polls every 1 ms for up to 5000 ms; on timeout it throws and leaves the partial bytes
        // queued.
        while (buffer.size() < bytesToRead) {
            long exceedTime = System.currentTimeMillis();

            if (exceedTime > endTime)
                throw new Exception("read timeout");

            try {
                // An interrupt is printed and swallowed, and waiting goes on.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (buffer.size() >= bytesToRead) {
            byte[] bytes = new byte[bytesToRead];
            for (int i = 0; i < bytes.length; i++) {
                // Masking restores the unsigned value before the cast back to byte.
                int a = buffer.poll() & 0xFF;
                bytes[i] = (byte) a;
            }
            return bytes;
        }
        return null;
    }

}
