/*
 * Carries one banner read from JSON; SerializedName maps three snake_case keys to camelCase
 * properties.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class BannerDto(
    val id: String,
    val title: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("link_url") val linkUrl: String? = null,
    @SerializedName("display_order") val displayOrder: Int = 0
)
