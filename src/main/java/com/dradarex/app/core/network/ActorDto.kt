/*
 * Gson model of an actor. The image URL comes from "image_url" and may be missing.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class ActorDto(
    val id: String,
    val name: String,
    @SerializedName("image_url") val imageUrl: String? = null
)
