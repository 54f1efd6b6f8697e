/*
 * Server reply with a manifest URL and how many seconds it stays valid.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class VideoManifestResponse(
    val success: Boolean,
    @SerializedName("manifest_url") val manifestUrl: String,
    @SerializedName("expires_in_seconds") val expiresInSeconds: Int = 3600 // Default 1 hour
)
