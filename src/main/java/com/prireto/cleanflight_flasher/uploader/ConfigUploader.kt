/*
 * Uploads a configuration to a flight controller over the USB serial link as text lines, either
 * the stored configLines or a single defaults command, and ends with save. It starts when
 * applyDefaults gets permission at once or when onStatusChanged reports a connection. Both paths
 * run the upload under runBlocking, which blocks the calling thread until it ends.
 */
package com.prireto.cleanflight_flasher.uploader

import android.content.Context
import android.os.Handler
import com.prireto.cleanflight_flasher.DebugLog
import com.prireto.cleanflight_flasher.bootloader.FlashTask
import com.prireto.cleanflight_flasher.serial.UsbFlashController
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class ConfigUploader(connection: UsbFlashController, context: Context, handler: Handler) :
    FlashTask(connection, context,  handler) {

    private val configLines: ArrayList<String> = ArrayList()
    /**
     * Once applyDefaults sets this, it stays true for every later start from onStatusChanged.
     */
    private var useDefaults: Boolean = false

    private fun startProcedure(useDefaults: Boolean) {
        DebugLog.debug("ddd", "startProcedure")
        runBlocking {
            uploadConfigViaCLI(useDefaults)
        }
    }


    private suspend fun uploadConfigViaCLI(useDefaults: Boolean) {
        postReset()
        DebugLog.debug("ssss", "uploadConfigViaCLI")

        // 115200 baud, 8 data bits, 1 stop bit, no parity
        link.open(115200, 8, 1, 0)
        // Without a connection nothing is written and postComplete is not reached.
        if (!waitForConnection()) {
            reportStatus("Something went wrong")
            return
        }
        delay(1000)

        DebugLog.debug("ddd", "write: #")

        // "#" is sent first and given 500 ms before any command line follows.
        link.write("#".toByteArray())
        delay(500)
        if (!useDefaults) {
            DebugLog.debug("ddd", "write config CLI...")
            for (i in 0 until configLines.size) {
                val line = configLines[i]
                DebugLog.debug("ddd", line)
                link.write((line + "\n").toByteArray())
                // Lines are paced 100 ms apart, so n lines add at least n tenths of a second to
                // the upload.
                delay(100)
                postProgress(interpolate(i, 0, configLines.size, 0, 100))
                reportSummary(line)
            }
        } else {
            DebugLog.debug("ddd", "write defaults")

            link.write("defaults\n".toByteArray())
        }

        reportSummary("\nDONE!\n")
        delay(100)
        // save is sent only after every config line or the defaults command has been written.
        link.write("save\n".toByteArray())
        DebugLog.debug("ssss", "DONE!")

        postComplete()
    }

    override fun onStatusChanged(isConnected: Boolean) {
        if (isConnected) startProcedure(useDefaults)
    }

    fun applyDefaults () {
        useDefaults = true
        DebugLog.debug("ddd", "applayDefaults")
        // With no device attached, or when requestPermission throws, only a status is reported.
        if (link.countDevices(context) > 0) {
            try {
                if (link.requestPermission(context)) startProcedure(useDefaults)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                reportStatus("Something went wrong")
            }
        } else {
            reportStatus("Something went wrong")
        }
    }

}
