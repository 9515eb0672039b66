/*
 * Detects which flight-controller target is attached over USB serial and reports its name, or
 * "ERROR", through postDetail. Detection starts when onStatusChanged receives true, or when
 * startDetectionIfReady finds a device and permission is granted. It opens the port, waits for the
 * connection, sends "#", clears the buffer, sends "version", reads the reply, sends "exit" and
 * closes the port. The reply is parsed as unified-target output if it contains "board_name:",
 * otherwise as legacy output. The raw reply is kept so that reportDetectionFailure can log it.
 */
package com.prireto.cleanflight_flasher

import android.content.Context
import android.os.Handler
import com.crashlytics.android.Crashlytics
import com.prireto.cleanflight_flasher.bootloader.FlashTask
import com.prireto.cleanflight_flasher.serial.UsbFlashController
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Create new board detection class using connection
 *
 */
class BoardDetection(connection: UsbFlashController, context: Context, handler: Handler) : FlashTask(connection, context, handler) {

    /**
     * Raw reply from the last detection that reached parsing; it stays empty until then and is
     * read only by reportDetectionFailure.
     */
    private var detectionOutput = ""

    override fun onStatusChanged(status: Boolean) {
        if (status) {
            startDetection()
        }
    }

    private fun startDetection() {
        // Blocks the calling thread for the whole exchange: the fixed delays alone add up to 2.8
        // s, on top of the connection wait.
        runBlocking {
            boardDetection()
        }
    }

    private suspend fun boardDetection() {
        link.open(115200, 8, 1, 0)


        // Nothing may be written until the port reports connected, which it must within 5 s.
        if (!waitForConnection()) {
            postDetail("ERROR")
            return
        }
        delay(1000)

        DebugLog.debug("ddd", "write: #")
        link.write("#".toByteArray())
        delay(100)

        DebugLog.debug("ddd", "Clear read buffer")
        // Clearing after "#" drops whatever the board sent back to it, so the read below holds
        // mainly the version reply.
        link.clearBuffer()
        delay(100)

        DebugLog.debug("ddd", "write: version")
        link.write("version\n".toByteArray())
        delay(500)

        DebugLog.debug("ddd", "readAll")
        // Takes only what arrived within the 500 ms after "version"; anything sent later is not
        // parsed.
        val output = String(link.readBuffer())

        DebugLog.debug("ddd", output)

        delay(1000)

        DebugLog.debug("ddd", "write: exit")
        link.write("exit\n".toByteArray())

        delay(100)
        link.close()

        DebugLog.error("ddd", "DETECTION START")
        detectionOutput = output
        //check firmware type
        if(output.contains("board_name:")){
            //Unified Target firmware
            try {

                DebugLog.warning("ddd", "Unified Target firmware")

                // For "board_name: OMNIBUSF4 manufacturer_id: AIRB" the target is "OMNIBUSF4" and
                // mid is "AIRB". A reply without "manufacturer_id:" throws an index error and
                // posts ERROR, even though a target was found.
                val target = (output.split("board_name:")[1]).trim().split(" ")[0]

                DebugLog.debug("ddd", "target=$target")
                val mid = (output.split("manufacturer_id:")[1]).trim().split(" ")[0]

                DebugLog.debug("ddd", "manufacturerId=$mid")
                postDetail(target)
            } catch (e: Exception) {
                postDetail("ERROR")
                return
            }
        }
        else
        {
            //Legacy or old firmware
            try {

                DebugLog.warning("ddd", "Legacy or old firmware")

                // For "# Cleanflight/REVO (REVO) 2.0" the text after the first "/" gives target
                // "REVO". The second token "(REVO)" loses its parentheses and becomes mid "REVO",
                // which is only logged.
                val target = (output.split("/")[1]).trim().split(" ")[0]

                DebugLog.debug("ddd", "target=$target")
                val mid = (output.split("/")[1]).trim().split(" ")[1].replace("[()]".toRegex(), "")

                DebugLog.debug("ddd", "manufacturerId=$mid")
                postDetail(target)
            } catch (e: Exception) {
                postDetail("ERROR")
                return
            }
        }

    }

    /**
     * Runs detection only if at least one device is counted and requestPermission returns true. An
     * exception is printed to the stack trace and no ERROR is posted.
     */
    fun startDetectionIfReady() {
        if(link.countDevices(context) > 0){

            try {
                if (link.requestPermission(context)) {
                    startDetection()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        else
        {
            postDetail("ERROR")
        }
    }

    fun reportDetectionFailure() {
        // The >> << markers make an empty or whitespace-only reply visible in the log.
        Crashlytics.logException(Exception("BOARD DETECTION FAILED >>$detectionOutput<<"))
    }

}
