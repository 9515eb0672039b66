/*
 * The reader parses a line-based hex image: parse() pulls lines through readLine, decode validates
 * each record's framing and checksum, and a switch on the record type acts on it. A data record
 * goes to the sink with the current base added. An address record changes that base or
 * startAddress, and the end record finishes. The base is local to parse, so each parse starts at
 * address 0, while startAddress is a field that keeps its last value across parses. The listener
 * must be set before parse, because data records that arrive while it is null are skipped. Input
 * that ends with no 01 record throws after every line has been read.
 */
package com.prireto.cleanflight_flasher.HexFiles.intelhex;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads Intel HEX records from a reader and hands each data record to the data sink at its
 * absolute address. Extended segment (02) and extended linear (04) address records set the base
 * of the data records that follow; start segment (03) and start linear (05) records set the start
 * address. The end-of-file record (01) calls finish(). The reader is never closed, so a caller may
 * reset it and parse again.
 */
public class IntelHexReader {
    private final Reader reader;
    private DataSink dataListener;
    private long startAddress = 0;

    public IntelHexReader(Reader reader) {
        this.reader = reader;
    }

    public void setDataListener(DataSink dataListener) {
        this.dataListener = dataListener;
    }

    public long getStartAddress() {
        return startAddress;
    }

    public void parse() throws IntelHexException, IOException {
        long base = 0;
        String line;
        while ((line = readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            byte[] record = decode(line);
            // Record layout is byte 0 for the length, bytes 1-2 for the big-endian offset and byte
            // 3 for the type. decode already forced the length byte to equal bytes.length - 5, so
            // the copy below stays inside the array and stops before the checksum byte.
            int length = record[0] & 0xFF;
            int offset = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
            int type = record[3] & 0xFF;
            byte[] data = new byte[length];
            System.arraycopy(record, 4, data, 0, length);
            switch (type) {
                case 0x00:
                    // Absolute address. For example, after :020000040800F2 the base is 0x0800 <<
                    // 16 = 0x08000000, so a record at offset 0x2800 is written at 0x08002800.
                    if (dataListener != null) dataListener.write(base + offset, data);
                    break;
                case 0x01:
                    if (dataListener != null) dataListener.finish();
                    return;
                case 0x02:
                    // Segment base: 0x1000 << 4 gives 0x10000. This replaces any earlier linear
                    // base.
                    base = readWord(data, line) << 4;
                    break;
                case 0x03:
                    expectLength(data, 4, line);
                    // The value is CS * 16 + IP. For example, CS 0x1000 and IP 0x0100 give
                    // 0x10100. expectLength runs first because readWord only checks for two bytes.
                    startAddress = (readWord(data, line) << 4) + ((data[2] & 0xFF) << 8 | (data[3] & 0xFF));
                    break;
                case 0x04:
                    base = readWord(data, line) << 16;
                    break;
                case 0x05:
                    expectLength(data, 4, line);
                    // The top byte is widened to long before the shift, so a value such as 0x80 in
                    // the top byte gives 0x80000000 rather than a negative int.
                    startAddress = ((long) (data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                            | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                    break;
                default:
                    throw new IntelHexException("Unknown record type " + type + ": " + line);
            }
        }
        // This is reached only when the input runs out before any 01 record.
        throw new IntelHexException("No end-of-file record");
    }

    /**
     * The method splits only on '\n'. A '\r' stays on the line and parse's trim removes it. It
     * returns null only at end of stream with nothing pending: a final line without a newline is
     * still returned, and a blank line in the middle returns "".
     */
    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') return sb.toString();
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Decodes one ":" record into its bytes (length, address, type, data), checksum checked. */
    private static byte[] decode(String line) throws IntelHexException {
        // The shortest record is ":" plus length, offset, type and checksum, which is 11
        // characters. A valid line always has odd length because ':' is followed by whole byte
        // pairs.
        if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
            throw new IntelHexException("Malformed record: " + line);
        }
        byte[] bytes = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(line.charAt(1 + 2 * i), 16);
            int low = Character.digit(line.charAt(2 + 2 * i), 16);
            if (high < 0 || low < 0) throw new IntelHexException("Malformed record: " + line);
            bytes[i] = (byte) (high << 4 | low);
            // The checksum byte is added too, so a valid record sums to 0 mod 256. For example,
            // :00000001FF gives 0x01 + 0xFF = 0x100.
            sum += high << 4 | low;
        }
        // Total bytes minus 4 header bytes and 1 checksum byte must equal the declared data count.
        if ((bytes[0] & 0xFF) != bytes.length - 5) {
            throw new IntelHexException("Record length mismatch: " + line);
        }
        if ((sum & 0xFF) != 0) {
            throw new IntelHexException("Bad checksum: " + line);
        }
        return bytes;
    }

    /**
     * Reads a big-endian 16-bit word from the first two data bytes, and throws if there are fewer
     * than two.
     */
    private static long readWord(byte[] data, String line) throws IntelHexException {
        if (data.length < 2) throw new IntelHexException("Malformed record: " + line);
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    private static void expectLength(byte[] data, int length, String line) throws IntelHexException {
        if (data.length != length) throw new IntelHexException("Malformed record: " + line);
    }
}
