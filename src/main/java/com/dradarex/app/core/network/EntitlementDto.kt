/*
 * Holds an entitlement from JSON with nullable fields; FeaturesDeserializer turns mixed feature
 * entries into plain strings.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class EntitlementDto(
    val id: String?,
    @SerializedName("plan_id") val planId: String?,
    val status: String?,
    @JsonAdapter(FeaturesDeserializer::class) val features: List<String>? = emptyList()
)
