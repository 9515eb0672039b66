/*
 * Locates a supported USB device, gets permission for it, opens it, claims its first interface and
 * then carries control transfers over that connection. setUsbManager must run before
 * requestPermission, because device lookup and opening both use the stored manager. When
 * permission is already held, requestPermission opens the device at once. Otherwise the system's
 * answer arrives as a broadcast to the receiver from getReceiver, which the caller registers, and
 * a grant opens the device and calls the listener. openDevice also reads the device release number
 * from the raw descriptor, which describeDevice logs and getVersion formats.
 */
package com.prireto.cleanflight_flasher.bootloader2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.prireto.cleanflight_flasher.DebugLog;

import app.strings.PackedStringTable;

import java.util.HashMap;
import java.util.Iterator;

class UsbDeviceHandler {

    /**
     * Null until setUsbManager is called, and findSupportedDevice, openDevice and
     * requestPermission all dereference it.
     */
    private UsbManager usbManager;
    /**
     * Non-null only from a successful claim in openDevice until closeDevice runs.
     */
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private PermissionListener permissionListener;
    /**
     * Interface 0 of the last device passed to openDevice; closeDevice releases it on the current
     * connection.
     */
    private UsbInterface usbInterface;
    /**
     * Holds the bcdDevice field of the last successfully opened device; a failed open keeps the
     * previous value.
     */
    private int deviceVersion;

    // decoded at class load, results are not used
    static {
        PackedStringTable.get(507);
        PackedStringTable.get(508);
    }

    /**
     * The context is ignored, so the UsbManager has to be supplied later through setUsbManager.
     */
    UsbDeviceHandler(Context context) {
    }

    /**
     * The caller registers this through getReceiver. Its synchronized block locks the receiver
     * object, not the handler, so it does not exclude the controlTransfer methods.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PackedStringTable.get(462).equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(PackedStringTable.get(463));

                    // A missing grant extra reads as false and is treated as a denial, which is
                    // only logged.
                    if (intent.getBooleanExtra(PackedStringTable.get(464), false)) {
                        if (device != null) {
                            // The listener is called after openDevice whether or not the interface
                            // could be claimed.
                            openDevice(device);
                            if (permissionListener != null) {
                                permissionListener.onPermissionGranted();
                            }
                        }
                    } else {
                        DebugLog.debug(PackedStringTable.get(465), PackedStringTable.get(466) + device);
                    }
                }
            } else if (PackedStringTable.get(467).equals(action)) {
                // no handling for this action
            }
        }
    };


    /**
     * Returns the first attached device that passes the vendor/product ID filters, or null.
     */
    private UsbDevice findSupportedDevice() {
        // The map's value order is unspecified, so when several devices qualify, which one is
        // returned is not fixed.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice deviceTmp = deviceIterator.next();
            int vendor = deviceTmp.getVendorId();
            int product = deviceTmp.getProductId();

            // Devices are rejected in three steps: vendor 7531, then product IDs 1 to 3, and only
            // then the DeviceMatcher lookup. For example, a device with product 2 is skipped
            // without DeviceMatcher being asked, whatever its vendor.
            if (vendor == 7531)
                continue;
            if (product == 1 || product == 2 || product == 3)
                continue;
            if (!DeviceMatcher.isKnownDevice(vendor, product))
                continue;
            return deviceTmp;
        }
        return null;
    }

    public void openDevice(UsbDevice device) {
        // Releasing the earlier connection first keeps a claimed interface from being lost when
        // the fields are overwritten below.
        closeDevice();
        this.device = device;
        usbInterface = device.getInterface(0);
        if (device != null) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            // With force set to true, Android may detach a kernel driver that holds the interface
            // so the claim can succeed.
            if (connection != null && connection.claimInterface(usbInterface, true)) {
                DebugLog.warning(PackedStringTable.get(469), PackedStringTable.get(470));
                this.connection = connection;

                byte[] rawDescriptors = connection.getRawDescriptors();

                // Bytes 12 and 13 of the device descriptor form bcdDevice, little-endian. For
                // example, byte 12 = 0x00 and byte 13 = 0x02 give 0x0200.
                deviceVersion = (rawDescriptors[13] & 0xFF) << 8;
                deviceVersion = deviceVersion | (rawDescriptors[12] & 0xFF);
                DebugLog.warning(PackedStringTable.get(471), describeDevice(device));
            } else {
                DebugLog.info(PackedStringTable.get(472), PackedStringTable.get(473));
                // A failed open or claim closes what was opened and leaves connection null, and the
                // controlTransfer methods dereference it.
                if (connection != null) connection.close();
                this.connection = null;
            }
        }
    }

    BroadcastReceiver getReceiver() {
        return usbReceiver;
    }

    /**
     * Returns what releaseInterface reported, or false when nothing is open. The device field and
     * deviceVersion are left as they are.
     */
    boolean closeDevice() {
        boolean isReleased = false;
        if (connection != null) {
            isReleased = connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        return isReleased;
    }

    /**
     * Builds a multi-line log text about the device. The version shown is deviceVersion from the
     * last successful open, not one read from the device passed in.
     */
    private String describeDevice(UsbDevice device) {
        if (device == null) return PackedStringTable.get(474);

        StringBuilder sb = new StringBuilder();

        sb.append(PackedStringTable.get(475)).append(device.getDeviceName()).append(PackedStringTable.get(476));

        sb.append(PackedStringTable.get(477)).append(device.getDeviceId()).append(PackedStringTable.get(478));
        sb.append(Integer.toHexString(device.getDeviceId())).append(PackedStringTable.get(479));
        sb.append(PackedStringTable.get(480));

        sb.append(PackedStringTable.get(481)).append(device.getDeviceClass()).append(PackedStringTable.get(482));
        sb.append(PackedStringTable.get(483)).append(device.getDeviceSubclass()).append(PackedStringTable.get(484));
        sb.append(PackedStringTable.get(485)).append(device.getDeviceProtocol()).append(PackedStringTable.get(486));
        sb.append(PackedStringTable.get(487)).append(device.getVendorId()).append(PackedStringTable.get(488));
        sb.append(Integer.toHexString(device.getVendorId())).append(PackedStringTable.get(489));
        sb.append(PackedStringTable.get(490));

        sb.append(PackedStringTable.get(491)).append(device.getProductId()).append(PackedStringTable.get(492));
        sb.append(Integer.toHexString(device.getProductId())).append(PackedStringTable.get(493));
        sb.append(PackedStringTable.get(494));

        sb.append(PackedStringTable.get(495)).append(Integer.toHexString(deviceVersion)).append(PackedStringTable.get(496));

        sb.append(PackedStringTable.get(497)).append(device.getInterfaceCount()).append(PackedStringTable.get(498));

        // Lists every interface, and inside it every endpoint, through their toString output.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface ui = device.getInterface(i);
            sb.append(PackedStringTable.get(499));
            sb.append(ui.toString()).append(PackedStringTable.get(500));

            sb.append(PackedStringTable.get(501)).append(ui.getEndpointCount()).append(PackedStringTable.get(502));

            for (int j = 0; j < ui.getEndpointCount(); j++) {
                UsbEndpoint endpoint = ui.getEndpoint(j);
                sb.append(PackedStringTable.get(503));
                sb.append(endpoint.toString()).append(PackedStringTable.get(504));
            }
        }
        return sb.toString();
    }

    void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    UsbDevice getDevice() {
        return device;
    }

    void setUsbManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    interface PermissionListener {
        void onPermissionGranted();
    }

    /**
     * If no supported device is attached, nothing happens and the listener is never called. As on
     * the broadcast path, the device is opened before the listener runs when permission is held.
     */
    void requestPermission(Context context) {
        // Request code 0 and flags 0. The granted result is delivered as a broadcast carrying this
        // intent's action.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(PackedStringTable.get(468)), 0);

        UsbDevice device = findSupportedDevice();

        if (device != null) { // device found

            if (usbManager.hasPermission(device)) { // permission granted already
                openDevice(device);
                if (permissionListener != null)
                    permissionListener.onPermissionGranted();
            } else {
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }

    /**
     * Appends each interface name followed by a separator; a null name is appended as the text
     * "null" by StringBuilder.
     */
    String describeInterfaces(UsbDevice device) {
        if (device == null) return PackedStringTable.get(505);

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface inf = device.getInterface(i);
            sb.append(inf.getName()).append(PackedStringTable.get(506));
        }
        return sb.toString();
    }

    String getVersion() {
        // Reads the BCD value as decimal digits through its hex form: 0x0200 becomes "200", then
        // 200 / 1000 = 0.2. Any nibble above 9 makes parseInt throw.
        int int_version = Integer.parseInt(Integer.toHexString(deviceVersion));
        float realVersion = (float) (((float) int_version) / 1000.0);

        return String.valueOf(realVersion);
    }

    /**
     * Returns the number of bytes moved, or a negative value on failure. Bit 7 of requestType sets
     * the direction, and locking on the handler keeps transfers from different threads from
     * interleaving.
     */
    int controlTransfer(int requestType, int request, int value, int index, byte[] destination, int length, int delay) {
        synchronized (this) {
            return connection.controlTransfer(requestType, request, value, index, destination, length, delay);
        }
    }

    /**
     * wIndex is always 0 and the timeout is fixed at 500 ms.
     */
    int controlTransfer(int requestType, int request, int value, int length, byte[] dataInAsBytes) {
        synchronized (this) {
            return connection.controlTransfer(requestType, request, value, 0, dataInAsBytes, length, 500);
        }
    }

    /**
     * delay is sent as the timeout. wIndex is always 0.
     */
    int controlTransfer(int requestType, int request, int value, int length, byte[] source, int delay) {
        synchronized (this) {
            return connection.controlTransfer(requestType, request, value, 0, source, length, delay);
        }
    }

}
