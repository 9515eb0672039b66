// Stand-in for the USB serial driver library (not served here): a serial port over a USB device
// connection. The setters are line settings; read sets the read callback.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class UsbSerialDevice implements UsbSerialInterface {

    /** The driver for a device: a CDC ACM port over the given connection, or null without one. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return connection == null ? null : new CDCSerialDevice(device, connection);
    }

    /** Opens the port; true on success. */
    public abstract boolean open();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    /** Parity: 0 none, 1 odd, 2 even. */
    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    /** Sets the read callback. */
    public abstract void read(UsbReadCallback callback);

    public abstract void write(byte[] data);

    public abstract void close();
}
