/*
 * A build's commit list, which can be printed as bullet-point text.
 */
package com.prireto.cleanflight_flasher.builds

import com.google.gson.annotations.SerializedName

data class ChangeSet(
    @SerializedName("_class")
    val classX: String,
    val items: List<Item>) {

    // One bullet line per commit message
    override fun toString(): String {
        // Empty items give an empty string, and messages a and b give "* a\n* b\n".
        var result = ""
        for (i in items) {
            result += "* ${i.msg}\n"
        }
        return result
    }
}
