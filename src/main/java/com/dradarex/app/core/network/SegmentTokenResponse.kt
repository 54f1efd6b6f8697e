/*
 * Gson-mapped reply carrying a segment token, read from JSON segment_token, and its lifetime in
 * seconds.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class SegmentTokenResponse(
    val success: Boolean,
    @SerializedName("segment_token")
    val segmentToken: String,
    @SerializedName("expires_in_seconds")
    val expiresInSeconds: Int = 180
)
