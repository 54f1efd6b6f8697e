/*
 * Holds one actor parsed by Gson; the JSON key image_url fills imageUrl, and missing optional
 * fields stay null.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class ActorItemDto(
    val id: String,
    val name: String,
    @SerializedName("image_url") val imageUrl: String? = null,
    val bio: String? = null
)
