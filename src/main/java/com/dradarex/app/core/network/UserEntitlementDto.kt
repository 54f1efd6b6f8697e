/*
 * Gson model of one user entitlement; snake_case JSON keys map to camelCase fields, and the
 * timestamps stay unparsed strings.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Features are read through FeaturesDeserializer instead of Gson's default list handling.
 */
data class UserEntitlementDto(
    val id: String,
    @SerializedName("plan_id")
    val planId: String,
    @SerializedName("starts_at")
    val startsAt: String,
    @SerializedName("expires_at")
    val expiresAt: String,
    val status: String,
    @JsonAdapter(FeaturesDeserializer::class)
    val features: List<String> = emptyList(),
    val plan: PlanDto? = null
)
