/*
 * Helpers for the app's private file storage and for checking whether a package is installed.
 * showFileChooser lists the private files that have a given extension and passes the chosen name
 * to a callback.
 */
@file:JvmName("FileUtils")

package com.prireto.cleanflight_flasher

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog

/**
 * Lets the Cancel button simply close the dialog.
 */
private object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {}
}


fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
    return try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun writeFile(context: Context, fileName: String, fileContent: String) {
    // Any existing file with the same name is deleted first, so the new content replaces it.
    if (context.fileList().contains(fileName)) context.deleteFile(fileName)
    val outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
    outputStream.write(fileContent.toByteArray())
    outputStream.close()
}

fun readFile(context: Context, fileName: String): String {
    val inputStream = context.openFileInput(fileName)
    // The whole file is decoded as UTF-8, which matches the default encoding toByteArray uses in
    // writeFile.
    val string = inputStream.readBytes().toString(Charsets.UTF_8)
    inputStream.close()
    return string
}

fun showFileChooser(context: Context, extension: String, callback: (String) -> Unit) {
    // endsWith is case-sensitive, so "A.HEX" does not match ".hex". If nothing matches, the dialog
    // shows only Cancel.
    val files = context.fileList().filter { it.endsWith(extension) }
    val builder = AlertDialog.Builder(context)
    builder.setTitle("Select a file")
    val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice, files)
    builder.setNegativeButton("Cancel", NoOpClickListener)
    builder.setAdapter(arrayAdapter) { _, which ->
        val selectedFileName = arrayAdapter.getItem(which)!!
        callback(selectedFileName)
    }
    builder.show()
}
