/*
 * Gson model wrapping a mutable list of builds and the _class key.
 */
package com.prireto.cleanflight_flasher.builds

import com.google.gson.annotations.SerializedName

data class Builds(
    @SerializedName("_class")
    val classX: String,
    val builds: MutableList<Build2>
)
