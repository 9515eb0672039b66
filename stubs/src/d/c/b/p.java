// Stand-in for the USB serial driver library (not served here): the read callback.
package d.c.b;

public interface p {
    /** Called with each chunk of bytes read from the device. */
    void a(byte[] data);
}
