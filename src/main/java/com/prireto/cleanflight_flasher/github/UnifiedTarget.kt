/*
 * Gson model of one listed entry: its name, path, type, size, sha and several URLs, with the
 * snake_case JSON keys mapped by SerializedName.
 */
package com.prireto.cleanflight_flasher.github

import com.google.gson.annotations.SerializedName

/**
 * Size is the only non-nullable property, and every other property accepts null when its key is
 * missing.
 */
data class UnifiedTarget(
        @SerializedName("download_url") var downloadUrl: String?,
        @SerializedName("git_url") var gitUrl: String?,
        @SerializedName("html_url") var htmlUrl: String?,
        @SerializedName("_links") var links: Links?,
        @SerializedName("name") var name: String?,
        @SerializedName("path") var path: String?,
        @SerializedName("sha") var sha: String?,
        @SerializedName("size") var size: Int,
        @SerializedName("type") var type: String?,
        @SerializedName("url") var url: String?
)
