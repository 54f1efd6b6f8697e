/*
 * Holds the login reply that Gson deserializes from JSON.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Because entitlements is nullable, callers must handle null as well as an empty list.
 */
data class LoginResponse(
    val success: Boolean,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("user_id") val userId: String,
    val entitlements: List<EntitlementDto>? = emptyList()
)
