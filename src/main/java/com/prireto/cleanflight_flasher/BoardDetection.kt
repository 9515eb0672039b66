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

    private var detectionOutput = ""

    override fun onStatusChanged(status: Boolean) {
        if (status) {
            startDetection()
        }
    }

    private fun startDetection() {
        runBlocking {
            // runBlocking holds the calling thread for the whole exchange, at least 2.8 s of fixed
            // delays plus the wait for connection.
            this@BoardDetection.boardDetection()
        }
    }

    private suspend fun boardDetection() {
        connection.open(115200, 8, 1, 0)


        // Nothing may be written until the port reports connected.
        while (!connection.isConnected) {
            delay(1)
        }
        delay(1000)

        debug("ddd", "write: #")
        connection.write("#".toByteArray())
        delay(100)

        debug("ddd", "Clear read buffer")
        // Drops whatever the "#" produced, so readAll returns only the reply to "version".
        connection.clearBuffer()
        delay(100)

        debug("ddd", "write: version")
        connection.write("version\n".toByteArray())
        delay(500)

        debug("ddd", "readAll")
        val output = String(connection.readAll())

        debug("ddd", output)

        delay(1000)

        debug("ddd", "write: exit")
        connection.write("exit\n".toByteArray())

        delay(100)
        connection.close()

        error("ddd", "DETECTION START")
        // Kept so reportDetectionFailure can attach the raw reply.
        detectionOutput = output
        //check firmware type
        if(output.contains("board_name:")){
            //Unified Target firmware
            try {

                warning("ddd", "Unified Target firmware")

                // Both markers are required, and a missing one throws and posts "ERROR". Example:
                // "board_name: ABC manufacturer_id: XYZ" gives target "ABC" and id "XYZ".
                val target = (output.split("board_name:")[1]).trim().split(" ")[0]

                debug("ddd", "target=$target")
                val mid = (output.split("manufacturer_id:")[1]).trim().split(" ")[0]

                debug("ddd", "manufacturerId=$mid")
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

                warning("ddd", "Legacy or old firmware")

                // Example: "x/ABC (XYZ) y" gives target "ABC". The second word with its
                // parentheses removed gives "XYZ". With no "/", indexing throws and "ERROR" is
                // posted.
                val target = (output.split("/")[1]).trim().split(" ")[0]

                debug("ddd", "target=$target")
                val mid = (output.split("/")[1]).trim().split(" ")[1].replace("[()]".toRegex(), "")

                debug("ddd", "manufacturerId=$mid")
                postDetail(target)
            } catch (e: Exception) {
                postDetail("ERROR")
                return
            }
        }

    }

    fun startDetectionIfReady() {
        // Detection starts here only when requestPermission returns true. An exception is printed
        // and nothing is posted.
        if(connection.countDevices(context) > 0){

            try {
                if (connection.requestPermission(context)) {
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
        Crashlytics.logException(Exception("BOARD DETECTION FAILED >>$detectionOutput<<"))
    }

}
