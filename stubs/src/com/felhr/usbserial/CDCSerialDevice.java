// Stand-in for the USB serial driver library (not served here): a CDC ACM port. It claims the
// interface, writes with bulkTransfer on the bulk OUT endpoint, reads with a queued UsbRequest on
// the bulk IN endpoint and sends the line settings as the CDC SET_LINE_CODING request.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class CDCSerialDevice extends UsbSerialDevice {
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile UsbReadCallback callback;
    private volatile boolean open;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    @Override
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount() && outEndpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                usbInterface = candidate;
                inEndpoint = in;
                outEndpoint = out;
            }
        }
        if (outEndpoint == null || !connection.claimInterface(usbInterface, true)) return false;
        open = true;
        setLineCoding();
        Thread reader = new Thread(this::readLoop, "serial-read");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void readLoop() {
        UsbRequest request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
        while (open) {
            buffer.clear();
            if (!request.queue(buffer)) break;
            if (connection.requestWait() == null || !open) break;
            byte[] chunk = new byte[buffer.position()];
            buffer.flip();
            buffer.get(chunk);
            UsbReadCallback listener = callback;
            if (listener != null && chunk.length > 0) listener.onReceivedData(chunk);
        }
        request.close();
    }

    private void setLineCoding() {
        if (!open) return;
        // Every stop-bit value but 2 is sent as bCharFormat 0 (one stop bit), so the CDC code 1
        // for 1.5 stop bits is never sent.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, SET_LINE_CODING, 0,
                usbInterface.getId(), coding, coding.length, 500);
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    @Override
    public void setFlowControl(int flowControl) {
        // CDC ACM has no flow-control setting of its own.
    }

    @Override
    public void read(UsbReadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void write(byte[] data) {
        // The write blocks the caller for up to 1000 ms and its outcome is dropped, unlike the
        // library's default asynchronous mode, which queues writes for its own write thread.
        connection.bulkTransfer(outEndpoint, data, data.length, 1000);
    }

    @Override
    public void close() {
        open = false;
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
