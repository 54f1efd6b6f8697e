package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Server error response structure.
 */
data class ApiErrorResponse(
    val error: String?,
    val message: String?,
    @SerializedName("requires_otp") val requiresOtp: Boolean? = false,
    @SerializedName("requires_reverification") val requiresReverification: Boolean? = false,
    val reason: String? = null,
    @SerializedName("retry_after_seconds") val retryAfterSeconds: Long? = null,
    @SerializedName("attempts_left") val attemptsLeft: Int? = null
)
