// Host side: a stand-in for a flight controller board on USB (a device, so not rebuilt). It is
// plugged in through Robolectric's USB shadows and answers what the app writes: in CLI mode as the
// board's command line, in bootloader mode as the chip's UART bootloader (ST AN3155).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class Board {
    static final int ACK = 0x79;
    static final int NACK = 0x1F;
    static final long FLASH_START = 0x08000000L;
    static final int FLASH_SIZE = 1024 * 1024;

    /** The board plugged in now, or null. */
    static volatile Board plugged;

    /** The version line's form: "unified" (board_name:), "legacy" (/ TARGET (ID)) or "none". */
    public final String identity;
    public volatile boolean bootloader;
    public int chipId = 0x413;
    /** With read protection on, the bootloader refuses Write Memory, Read Memory and Go. */
    public volatile boolean readProtected;
    /** A flash cell that keeps what it holds whatever is written to it; -1 for none. */
    public volatile long stuckCell = -1;
    public final Map<String, String> defaults = new LinkedHashMap<>();
    public final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> saved = new LinkedHashMap<>();
    public final TreeMap<Long, Byte> flash = new TreeMap<>();
    final UsbDevice device;
    private final Context context;
    private Session session;

    public Board(Context context, boolean bootloader, String identity) {
        this.context = context;
        this.bootloader = bootloader;
        this.identity = identity;
        defaults.put("gyro_lpf1_static_hz", "250");
        defaults.put("motor_pwm_protocol", "DSHOT600");
        defaults.put("name", "-");
        settings.putAll(defaults);
        saved.putAll(defaults);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "board", 0, 100);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "STMicroelectronics",
                "Flight controller", "2.00", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs the board in; with permission the app may open it at once. */
    public Board plug(boolean permission) {
        plugged = this;
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return this;
    }

    public void unplug() {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        plugged = null;
        if (session != null) session.finish();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    synchronized void attach(UsbDeviceConnection connection) {
        if (session != null) session.finish();
        session = new Session(connection);
        session.start();
    }

    public String state() {
        CRC32 crc = new CRC32();
        for (byte b : flash.values()) crc.update(b);
        return "board: mode=" + (bootloader ? "bootloader" : "cli") + " settings=" + settings
                + " flash=" + flash.size() + " bytes crc32=" + Long.toHexString(crc.getValue());
    }

    /** The bytes held at address, 0xFF where nothing is written. */
    public byte[] read(long address, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = flash.getOrDefault(address + i, (byte) 0xFF);
        return data;
    }

    /** One opened connection: reads what the app sends and answers on it. */
    private class Session extends Thread {
        private final UsbDeviceConnection connection;
        private InputStream fromApp;
        private volatile boolean running = true;
        private boolean cli;
        private boolean synced;
        private final StringBuilder line = new StringBuilder();

        Session(UsbDeviceConnection connection) {
            this.connection = connection;
            setDaemon(true);
        }

        void finish() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    if (bootloader) bootloaderStep(); else cliByte(next());
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }

        /** The next byte from the app; waits through the pipe's "write end dead" spells. */
        private int next() throws IOException, InterruptedException {
            while (running) {
                try {
                    if (fromApp == null) fromApp = shadowOf(connection).getOutgoingDataStream();
                    // polled, as the shadow's pipe wakes a blocked reader only within a second
                    if (fromApp.available() > 0) return fromApp.read();
                } catch (NullPointerException interfaceNotClaimedYet) {
                    fromApp = null;
                } catch (IOException writerGone) {
                    // the thread that last wrote has ended; a new writer may come
                }
                Thread.sleep(1);
            }
            throw new IOException("session stopped");
        }

        private void send(byte... data) throws InterruptedException {
            for (int tries = 0; ; tries++) {
                try {
                    shadowOf(connection).writeIncomingData(data);
                    break;
                } catch (IllegalStateException noReadQueuedYet) {
                    if (tries > 200) return;
                    Thread.sleep(10);
                }
            }
            // the shadow's pipe wakes its reader only on flush (else within a second)
            Object listener = ReflectionHelpers.getField(shadowOf(connection), "dataListener");
            UsbRequest request = ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest");
            try {
                ((PipedOutputStream) ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream")).flush();
            } catch (IOException closed) {
                // the app closed the port
            }
        }

        private void send(String text) throws InterruptedException {
            send(text.getBytes(StandardCharsets.UTF_8));
        }

        private void cliByte(int b) throws InterruptedException {
            if (!cli) {
                if (b == '#') {
                    cli = true;
                    line.setLength(0);
                    send("\r\nEntering CLI Mode, type 'exit' to return, or 'help'\r\n\r\n# ");
                }
                return;
            }
            if (b != '\n') {
                line.append((char) b);
                return;
            }
            String command = line.toString().trim();
            line.setLength(0);
            send(command + "\r\n" + answer(command));
        }

        private String answer(String command) {
            if (command.equals("version")) {
                switch (identity) {
                    case "unified":
                        return "# Betaflight / STM32F405 (S405) 4.2.0 Jun 14 2020 / 03:04:43 (8f2d21460) MSP API: 1.43\r\n"
                                + "# board_name: MATEKF405 manufacturer_id: MTKS\r\n\r\n# ";
                    case "legacy":
                        return "# Betaflight / MATEKF405 (MKF4) 4.0.0 Apr 11 2019 / 12:00:00 (a1b2c3d4e) MSP API: 1.41\r\n\r\n# ";
                    default:
                        return "# Custom firmware build\r\n\r\n# ";
                }
            }
            if (command.equals("dump")) {
                StringBuilder dump = new StringBuilder("\r\n# version\r\n# board\r\n\r\nbatch start\r\n\r\n");
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    dump.append("set ").append(e.getKey()).append(" = ").append(e.getValue()).append("\r\n");
                }
                return dump.append("\r\nbatch end\r\n\r\n# ").toString();
            }
            if (command.startsWith("set ") && command.contains("=")) {
                String name = command.substring(4, command.indexOf('=')).trim();
                String value = command.substring(command.indexOf('=') + 1).trim();
                if (!settings.containsKey(name)) return "###ERROR: set: Invalid name###\r\n\r\n# ";
                settings.put(name, value);
                return name + " set to " + value + "\r\n\r\n# ";
            }
            if (command.equals("defaults")) {
                settings.clear();
                settings.putAll(defaults);
                saved.clear();
                saved.putAll(defaults);
                cli = false;
                return "Resetting to defaults\r\nRebooting\r\n";
            }
            if (command.equals("save")) {
                saved.clear();
                saved.putAll(settings);
                cli = false;
                return "# Saving\r\nRebooting\r\n";
            }
            if (command.equals("exit")) {
                settings.clear();
                settings.putAll(saved);
                cli = false;
                return "\r\nLeaving CLI mode, unsaved changes lost.\r\nRebooting\r\n";
            }
            if (command.isEmpty() || command.startsWith("#") || command.startsWith("batch")) return "# ";
            return "Unknown command, try 'help'\r\n# ";
        }

        /** Reads one bootloader command (after the 0x7F sync) and carries it out. */
        private void bootloaderStep() throws IOException, InterruptedException {
            if (!synced) {
                if (next() == 0x7F) {
                    synced = true;
                    send((byte) ACK);
                }
                return;
            }
            int command = next();
            if ((command ^ next()) != 0xFF) {
                send((byte) NACK);
                return;
            }
            if (readProtected && (command == 0x31 || command == 0x11 || command == 0x21)) {
                send((byte) NACK);
                return;
            }
            switch (command) {
                case 0x00:
                    // Get lists 11 commands, but 0x01, 0x63, 0x73, 0x82 and 0x92 fall to the NACK
                    // below in this board, while the ST bootloader carries out each command it
                    // lists.
                    send((byte) ACK, (byte) 11, (byte) 0x31, (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x11,
                            (byte) 0x21, (byte) 0x31, (byte) 0x44, (byte) 0x63, (byte) 0x73, (byte) 0x82, (byte) 0x92, (byte) ACK);
                    break;
                case 0x02:
                    send((byte) ACK, (byte) 1, (byte) (chipId >> 8), (byte) chipId, (byte) ACK);
                    break;
                case 0x43:
                    send((byte) ACK);
                    int pages = next();
                    // Only the global erase (0xFF then 0x00) is taken; a page list gets a NACK,
                    // whereas the ST bootloader erases the pages listed.
                    if (pages == 0xFF && next() == 0x00) massErase();
                    else send((byte) NACK);
                    break;
                case 0x44:
                    send((byte) ACK);
                    int high = next();
                    int low = next();
                    // Only the 0xFFFF mass erase is taken; page lists and the bank erase codes
                    // 0xFFFE and 0xFFFD, which the ST extended erase also accepts, get a NACK
                    // here.
                    if (high == 0xFF && low == 0xFF && next() == 0x00) massErase();
                    else send((byte) NACK);
                    break;
                case 0x31:
                    writeMemory();
                    break;
                case 0x11:
                    readMemory();
                    break;
                case 0x21:
                    send((byte) ACK);
                    if (address() < 0) break;
                    send((byte) ACK);
                    // The address is read only for its check; this board then switches to its CLI,
                    // while the chip jumps to the address given.
                    bootloader = false;
                    synced = false;
                    break;
                default:
                    send((byte) NACK);
            }
        }

        private void massErase() throws InterruptedException {
            flash.clear();
            send((byte) ACK);
        }

        /** Reads an address and its XOR checksum; NACKs and gives -1 when it is wrong. */
        private long address() throws IOException, InterruptedException {
            long address = 0;
            int xor = 0;
            for (int i = 0; i < 4; i++) {
                int b = next();
                xor ^= b;
                address = address << 8 | b;
            }
            // Only addresses within the 1 MiB from 0x08000000 pass here; the ST bootloader also
            // accepts RAM and system memory addresses for read, write and go.
            if (next() != xor || address < FLASH_START || address >= FLASH_START + FLASH_SIZE) {
                send((byte) NACK);
                return -1;
            }
            return address;
        }

        private void writeMemory() throws IOException, InterruptedException {
            send((byte) ACK);
            long address = address();
            if (address < 0) return;
            send((byte) ACK);
            // Any count from 1 to 256 is taken here; the ST bootloader expects the count written
            // to flash to be a multiple of 4.
            int count = next() + 1;
            int xor = count - 1;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++) {
                int b = next();
                xor ^= b;
                data.write(b);
            }
            if (next() != xor) {
                send((byte) NACK);
                return;
            }
            byte[] bytes = data.toByteArray();
            for (int i = 0; i < bytes.length; i++) if (address + i != stuckCell) flash.put(address + i, bytes[i]);
            send((byte) ACK);
        }

        private void readMemory() throws IOException, InterruptedException {
            send((byte) ACK);
            long address = address();
            if (address < 0) return;
            send((byte) ACK);
            int count = next();
            if ((count ^ next()) != 0xFF) {
                send((byte) NACK);
                return;
            }
            byte[] answer = new byte[count + 2];
            answer[0] = (byte) ACK;
            System.arraycopy(read(address, count + 1), 0, answer, 1, count + 1);
            send(answer);
        }
    }
}
