/*
 * Board-facing jobs are tested against a Board object plugged into the activity's USB manager.
 * Each test presses a button or drives a task directly, then checks the target text, the status
 * lines, the log, and the Board's settings, flash contents and bootloader state.
 */
package com.prireto.cleanflight_flasher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.prireto.cleanflight_flasher.bootloader.BootloaderFlasher;
import com.prireto.cleanflight_flasher.serial.UsbFlashController;
import com.prireto.cleanflight_flasher.uploader.ConfigUploader;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Board;

public class BoardJobsTest extends AppTestBase {
    /**
     * Flash base address. The test hex's :020000040800F2 record sets the same base.
     */
    private static final long FLASH = 0x08000000L;

    /**
     * The flag chooses bootloader mode, and the identity chooses which version-line form the board
     * answers with. plug(true) grants USB permission at once.
     */
    private Board plug(boolean bootloader, String identity) {
        return new Board(activity, bootloader, identity).plug(true);
    }

    private String target() {
        return ((TextView) activity.findViewById(R.id.targetView)).getText().toString();
    }

    @Test
    public void detectShowsTheTargetInBothVersionLineForms() {
        plug(false, "legacy");
        click("Detect");
        idle(0.3);
        assertEquals("MATEKF405", target());
        plug(false, "unified");
        click("Detect");
        idle(0.3);
        assertEquals("MATEKF405", target());
    }

    @Test
    public void aVersionLineOfNeitherFormShowsErrorAndReportsIt() {
        plug(false, "none");
        click("Detect");
        idle(0.3);
        assertEquals("ERROR", target());
        // The failure is checked through a log line under the Crashlytics tag whose throwable
        // carries the version text.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.throwable != null && log.throwable.getMessage().contains("BOARD DETECTION FAILED >>version")));
    }

    @Test
    public void detectionStartsWhenPermissionIsGrantedLater() {
        Board board = new Board(activity, false, "unified").plug(false);
        click("Detect");
        // Without permission detection waits, so the target stays empty until the grant broadcast
        // below.
        assertEquals("", target());
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(
                activity.getSystemService(UsbManager.class).getDeviceList().values().iterator().next(), true);
        activity.sendBroadcast(new Intent("com.example.multiwii.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(0.3);
        assertEquals("MATEKF405", target());
        board.unplug();
    }

    @Test
    public void saveDumpWritesTheBoardsDumpUpToBatchEnd() {
        plug(false, "unified");
        click("Save dump");
        String screen = waitFor("Dump saved as", 8);
        // The file name follows the 14-character prefix "Dump saved as " on the same status line.
        String name = screen.substring(screen.indexOf("Dump saved as ") + 14).split("\n")[0];
        String dump = FileUtils.readFile(activity, name);
        assertTrue(dump, dump.contains("set motor_pwm_protocol = DSHOT600\r\nset name = -\r\n\r\nbatch end"));
    }

    @Test
    public void saveDumpGivesUpAfterTenSecondsWithoutBatchEnd() {
        Board board = plug(false, "unified");
        click("Save dump");
        idle(0.5);
        // Unplugging mid-dump means batch end never arrives. The status must report failure within
        // 14 s, and no .txt file may be left.
        board.unplug();
        assertTrue(waitFor("Getting dump failed", 14).contains("Getting dump failed"));
        assertFalse(Arrays.stream(activity.fileList()).anyMatch(f -> f.endsWith(".txt")));
    }

    @Test
    public void restoreDumpPicksAFileAndTheBoardTakesItsSettings() {
        Board board = plug(false, "unified");
        FileUtils.writeFile(activity, "quad.txt", "# dump\nbatch start\nset name = QUAD\nset motor_pwm_protocol = DSHOT300\nbatch end\n");
        click("Restore dump");
        click("quad.txt");
        waitFor("Dump restored", 6);
        idle(0.3);
        assertEquals("QUAD", board.settings.get("name"));
        assertEquals("DSHOT300", board.settings.get("motor_pwm_protocol"));
    }

    @Test
    public void defaultsResetTheBoardsSettings() {
        Board board = plug(false, "unified");
        board.settings.put("name", "QUAD");
        click("Defaults");
        idle(0.3);
        assertEquals(board.defaults, board.settings);
    }

    /** Flashes the chosen release file through the serial bootloader; returns the screen. */
    private String flashSerial(Board board) {
        select("STM32F405");
        click("Flash serial");
        return waitFor("progress: 100", 15);
    }

    @Test
    public void flashSerialWritesTheHexVerifiesItAndStartsTheBoard() {
        Board board = plug(true, "unified");
        assertTrue(flashSerial(board).contains("progress: 100"));
        // 56 flash bytes written. The two reads check the start of the image and the word at
        // offset 0x2800.
        assertEquals(56, board.flash.size());
        assertArrayEquals(new byte[]{0x07, 0x14, 0x21, 0x2E}, board.read(FLASH, 4));
        assertArrayEquals(new byte[]{0x00, 0x30, 0x00, 0x08}, board.read(FLASH + 0x2800, 4));
        assertFalse(board.bootloader);
        // Waits past the board's timeouts to confirm that the status still ends at 100 rather than
        // a read timeout.
        idle(5.5);
        assertTrue("the flash ends done, not in a read timeout", screen().contains("progress: 100"));
    }

    @Test
    public void aPickedUnifiedTargetIsPatchedIntoTheFlashedHex() {
        Board board = plug(true, "unified");
        click("Unified target");
        idle(0.5);
        click("MTKS-MATEKF405.config");
        idle(0.3);
        assertTrue(flashSerial(board).contains("progress: 100"));
        // A unified-target config is patched into the image and read back from 0x08003000.
        String config = new String(board.read(0x08003000L, 60), StandardCharsets.UTF_8);
        assertTrue(config, config.startsWith("# Betaflight / STM32F405 (S405) 4.2.0\nboard_name MATEKF405"));
    }

    @Test
    public void aNackDuringWriteEndsTheFlash() {
        Board board = plug(true, "unified");
        // A read-protected board NACKs the write. The status shows ~620~ with progress 0 and
        // nothing is written.
        board.readProtected = true;
        String screen = flashSerial(board);
        assertTrue(screen, screen.contains("~620~") && screen.contains("progress: 0"));
        assertFalse("no later region is written on the closed link", screen.contains("read timeout"));
        assertTrue(board.flash.isEmpty());
    }

    @Test
    public void aMismatchInAnEarlierRegionFailsVerifyThoughALaterOneMatches() {
        Board board = plug(true, "unified");
        // A cell that keeps its old value makes verify fail, so the board stays in its bootloader.
        board.stuckCell = FLASH + 1;
        String screen = flashSerial(board);
        assertTrue(screen, screen.contains("~620~") && screen.contains("progress: 0"));
        assertTrue("the board is not started", board.bootloader);
    }

    @Test
    public void defaultsGiveUpWhenThePortNeverOpens() throws Exception {
        plug(false, "unified");
        // a device with no bulk endpoints, so the serial driver cannot open it
        activity.getSystemService(UsbManager.class).getDeviceList().values().iterator().next()
                .getInterface(0).setEndpoints(new Parcelable[0]);
        // applyDefaults blocks while waiting for the port, so it runs on a daemon thread. The test
        // fails if the thread is still alive after 8 s.
        ConfigUploader uploader = new ConfigUploader(new UsbFlashController(activity), activity, new Handler(Looper.getMainLooper()));
        Thread defaults = new Thread(uploader::applyDefaults);
        defaults.setDaemon(true);
        defaults.start();
        defaults.join(8000);
        assertFalse("still waiting for the port", defaults.isAlive());
    }

    @Test
    public void aChipNotInTheChipTableIsNotFlashed() {
        Board board = plug(true, "unified");
        board.chipId = 0x999;
        String screen = flashSerial(board);
        assertTrue(screen, screen.contains("~620~"));
        assertTrue(board.bootloader);
    }

    @Test
    public void firmwareLargerThanTheChipsFlashIsNotFlashed() {
        Board board = plug(true, "unified");
        // The hex is 0x8100 bytes of zeros in 16-byte records from 0x08000000. Each checksum is
        // minus the sum of count, address and type; for example, address 0x0010 gives 16 + 0 + 16
        // = 32, so the checksum is 0xE0.
        board.chipId = 1093;
        StringBuilder hex = new StringBuilder(":020000040800F2\n");
        for (int address = 0; address < 0x8100; address += 16) {
            int sum = 16 + (address >> 8) + (address & 0xFF);
            hex.append(String.format(":10%04X00%s%02X\n", address, "00".repeat(16), (-sum) & 0xFF));
        }
        hex.append(":00000001FF\n");
        BootloaderFlasher flasher = new BootloaderFlasher(new UsbFlashController(activity),
                activity, new Handler(Looper.getMainLooper()));
        flasher.firmware = flasher.parseFirmware(hex.toString());
        flasher.start(115200, 115200);
        idle(3);
        assertTrue(board.bootloader);
        assertTrue(board.flash.isEmpty());
        assertFalse(screen().contains("progress: 100"));
    }

    @Test
    public void aMalformedHexGivesNoFirmwareToFlash() {
        BootloaderFlasher flasher = new BootloaderFlasher(new UsbFlashController(activity), activity, new Handler(Looper.getMainLooper()));
        // The data record's checksum is valid (4 + 1 + 2 + 3 + 4 + 0xF2 = 0x100). Only the missing
        // 01 record makes parseFirmware return null.
        assertNull("a download cut before its end-of-file record", flasher.parseFirmware(":020000040800F2\n:0400000001020304F2\n"));
    }
}
