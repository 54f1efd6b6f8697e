/*
 * Models a priced plan decoded by Gson, with every field nullable.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * The features field is read through FeaturesDeserializer rather than Gson's default list
 * handling.
 */
data class PlanDto(
    val id: String?,
    val name: String?,
    val price: Int?,
    val currency: String?,
    @SerializedName("validity_days") val validityDays: Int?,

    @JsonAdapter(FeaturesDeserializer::class)
    val features: List<String>? = emptyList()
)
