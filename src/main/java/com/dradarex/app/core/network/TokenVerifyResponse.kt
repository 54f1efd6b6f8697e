/*
 * Gson-mapped reply to token verification, giving a setup session id, a reference id and an
 * optional plan.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class TokenVerifyResponse(
    val success: Boolean,
    @SerializedName("setup_session_id")
    val setupSessionId: String,
    @SerializedName("reference_id")
    val referenceId: String,
    val plan: PlanDto?
)
