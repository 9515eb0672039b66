/*
 * Holds one build artifact's relative path, read from JSON through Gson.
 */
package com.prireto.cleanflight_flasher.builds

data class Artifact(
    val relativePath: String
)
