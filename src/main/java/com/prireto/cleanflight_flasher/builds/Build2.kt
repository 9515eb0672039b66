/*
 * One Gson-parsed build: artifacts, commit changes, number, result and timestamp.
 */
package com.prireto.cleanflight_flasher.builds

import com.google.gson.annotations.SerializedName

data class Build2(
    @SerializedName("_class")
    val classX: String,
    val artifacts: List<Artifact>,
    val changeSet: ChangeSet,
    val number: Int,
    val result: String,
    val timestamp: Long
) {
    /**
     * Returns Any's default text instead of the generated field listing.
     */
    override fun toString(): String {
        return super.toString()
    }
}
