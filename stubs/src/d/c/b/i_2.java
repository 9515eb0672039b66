// Stand-in for the USB serial driver library (not served here): a serial port over a USB device
// connection. The setters are line settings; a(p) sets the read callback.
package d.c.b;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class i_2 {

    /** The driver for a device: a CDC ACM port over the given connection, or null without one. */
    public static i_2 a(UsbDevice device, UsbDeviceConnection connection) {
        return connection == null ? null : new b_2(device, connection);
    }

    /** Opens the port; true on success. */
    public abstract boolean d();

    /** Baud rate. */
    public abstract void a(int baudRate);

    /** Data bits. */
    public abstract void b(int dataBits);

    /** Stop bits. */
    public abstract void e(int stopBits);

    /** Parity: 0 none, 1 odd, 2 even. */
    public abstract void d(int parity);

    /** Flow control. */
    public abstract void c(int flowControl);

    /** Read callback. */
    public abstract void a(p callback);

    /** Writes bytes. */
    public abstract void a(byte[] data);

    /** Closes the port. */
    public abstract void a();
}
