/*
 * Carries a channel's id, name and nullable image URL from JSON.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class ChannelDto(
    val id: String,
    val name: String,
    @SerializedName("image_url") val imageUrl: String? = null
)
