/*
 * Reply with a manifest URL and a separate segment token, each with its own lifetime in seconds;
 * the constructor defaults are 3600 and 180.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class VideoTokenResponse(
    val success: Boolean,
    @SerializedName("manifest_url") val manifestUrl: String,
    @SerializedName("manifest_expires_in") val manifestExpiresIn: Int = 3600,
    @SerializedName("segment_token") val segmentToken: String,
    @SerializedName("segment_expires_in") val segmentExpiresIn: Int = 180
)
