/*
 * One commit in a change set: its id and message.
 */
package com.prireto.cleanflight_flasher.builds

import com.google.gson.annotations.SerializedName

data class Item(
    @SerializedName("_class")
    val classX: String,
    val commitId: String,
    val msg: String
)
