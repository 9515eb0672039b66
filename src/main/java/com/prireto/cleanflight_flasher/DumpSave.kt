/*
 * Captures a device's dump output over the USB serial link and stores it under a given file name.
 * save() checks for a device and permission, startSave() runs dumpSave() in a GlobalScope
 * coroutine, and onStatusChanged(true) starts the same path. dumpSave() writes the same command
 * prelude as a restore, then polls the read buffer and accumulates text until the batch end marker
 * appears or the time limit runs out.
 */
package com.prireto.cleanflight_flasher

import android.content.Context
import android.os.Handler
import com.prireto.cleanflight_flasher.bootloader.FlashTask
import com.prireto.cleanflight_flasher.serial.UsbFlashController
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DumpSave(
    private val fileName: String,
    connection: UsbFlashController,
    context: Context,
    handler: Handler
) : FlashTask(connection, context, handler) {

    override fun onStatusChanged(ready: Boolean) {
        if (ready) startSave()
    }

    public fun save() {
        if (link.countDevices(context) > 0) {
            try {
                if (link.requestPermission(context))
                    startSave()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else
            postDetail("ERROR")
    }

    private fun startSave() {
        GlobalScope.launch {
            postStatus("Please Wait...")
            // Progress is set to -1 while waiting, then to 100 on success or to 1 on failure.
            postProgress(-1)
            val success = dumpSave(fileName)
            if (success) {
                postStatus("Dump saved as $fileName")
                postProgress(100)

            } else {
                postStatus("Getting dump failed")
                postProgress(1)

            }
        }
    }

    private suspend fun dumpSave(file: String): Boolean {

        link.open(115200, 8, 1, 0)
        // wait until the port is open, 5 s at most
        if (!waitForConnection()) return false
        delay(1000)

        DebugLog.debug("ddd", "write: #")
        link.write("#".toByteArray())
        delay(100)

        DebugLog.debug("ddd", "Clear read buffer")
        link.clearBuffer()
        delay(100)

        link.clearBuffer()

        DebugLog.debug("ddd", "write: dump")
        link.write("dump\n".toByteArray())
        delay(1000)

        // The 10 second limit is measured from here, after the one second wait that follows dump,
        // so the whole capture can take over 11 s after the port opens.
        val t = System.currentTimeMillis()
        var buf = ""

        // collect the output until "batch end" arrives or 10 seconds pass
        while (true) {
            // The marker is checked before each read, so the read that delivered it is followed at
            // once by exit and close, and the whole buffer, echoed commands and marker included,
            // goes to writeFile.
            if (buf.contains("batch end")) {
                DebugLog.debug("ddd", buf)
                DebugLog.debug("ddd", "write: exit")
                link.write("exit\n".toByteArray())
                delay(100)
                link.close()
                writeFile(context, file, buf)
                return true
            }

            val read = link.readBuffer()
            val new = read.toString(charset = Charsets.UTF_8)
            DebugLog.debug("ddd", "read=$new")
            buf += new
            postStatus(new)
            delay(1)
            // On timeout the link is closed without the 100 ms wait used on success, and no file
            // is written.
            if ((t + 10000) < System.currentTimeMillis()) {
                DebugLog.debug("aaa", "TIMEOUT !!!")
                DebugLog.debug("ddd", buf)
                link.write("exit\n".toByteArray())
                link.close()
                return false
            }
        }

    }
}
