/*
 * Sends a stored configuration text to a USB serial device and reports progress and status through
 * the FlashTask post methods. restore() checks for a device and permission, then startRestore()
 * runs dumpRestore() in a coroutine, and onStatusChanged(true) enters the same path. dumpRestore()
 * opens the link, writes a fixed command prelude, streams the text line by line, then writes save
 * and exit and closes the link.
 */
package com.prireto.cleanflight_flasher

import android.content.Context
import android.os.Handler
import com.prireto.cleanflight_flasher.bootloader.FlashTask
import com.prireto.cleanflight_flasher.serial.UsbFlashController
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DumpRestore(
    private val config: String,
    connection: UsbFlashController,
    context: Context,
    handler: Handler
) : FlashTask(connection, context, handler) {

    override fun onStatusChanged(ready: Boolean) {
        if (ready) startRestore()
    }

    /**
     * When no device is counted, only ERROR is posted; an exception from the permission request is
     * printed and no status follows.
     */
    public fun restore() {
        if (link.countDevices(context) > 0) {
            try {
                if (link.requestPermission(context))
                    startRestore()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else
            postDetail("ERROR")
    }

    private fun startRestore() {
        GlobalScope.launch {
            postStatus("Please Wait...")
            val success = dumpRestore(config)
            if (success)
                postStatus("Dump restored")
            else
                postStatus("Restoring failed")
        }
    }

    private suspend fun dumpRestore(text: String): Boolean {

        link.open(115200, 8, 1, 0)
        // wait until the port is open, 5 s at most
        if (!waitForConnection()) return false
        delay(1000)

        DebugLog.debug("ddd", "write: #")
        // Whatever the device sends back after # is discarded by the two clearBuffer calls before
        // dump is written.
        link.write("#".toByteArray())
        delay(100)

        DebugLog.debug("ddd", "Clear read buffer")
        link.clearBuffer()
        delay(100)

        link.clearBuffer()

        DebugLog.debug("ddd", "write: dump")
        link.write("dump\n".toByteArray())
        delay(1000)

        // send the stored configuration line by line
        var progress = 0
        val arr = text.split("\n")
        arr.forEach { s ->
            progress++
            postProgress(interpolate(progress, 0, arr.size, 0, 100))
            // Trimming and then appending a newline normalises line endings: a line such as set x
            // = 1 ending in a carriage return is sent as set x = 1 followed by a bare newline.
            link.write((s.trim() + "\n").toByteArray())
            delay(15)
            postStatus(s)

        }

        DebugLog.debug("ddd", "write: save")
        link.write("save\n".toByteArray())
        DebugLog.debug("ddd", "write: exit")
        link.write("exit\n".toByteArray())
        delay(100)
        link.close()
        return true

    }
}
