// Stand-in for the USB serial driver library (not served here): holds the read callback.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    interface UsbReadCallback {
        /** Called with each chunk of bytes read from the device. */
        void onReceivedData(byte[] data);
    }
}
