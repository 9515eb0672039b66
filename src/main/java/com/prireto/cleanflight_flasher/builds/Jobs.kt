/*
 * Gson model holding a list of jobs and the _class key.
 */
package com.prireto.cleanflight_flasher.builds

import com.google.gson.annotations.SerializedName

data class Jobs(
    @SerializedName("_class")
    val classX: String,
    val jobs: List<Job>
)
