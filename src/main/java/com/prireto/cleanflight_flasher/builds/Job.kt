package com.prireto.cleanflight_flasher.builds

import com.google.gson.annotations.SerializedName

data class Job(
    @SerializedName("_class")
    val classX: String,
    val name: String
)
{
    // Drops the product prefix; a job named only after the product is shown as the development build
    override fun toString(): String {
        // Order matters: reversed, "Betaflight 4.0" would become "Development 4.0" instead of
        // "4.0".
        return name.replace("Betaflight ","").replace("Betaflight","Development")
    }
}
