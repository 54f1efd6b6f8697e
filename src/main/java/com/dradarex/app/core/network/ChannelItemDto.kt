/*
 * Holds one channel list entry; the image URL and description may be null.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class ChannelItemDto(
    val id: String,
    val name: String,
    @SerializedName("image_url") val imageUrl: String? = null,
    val description: String? = null
)
