/*
 * Gson model of the account-setup reply. The plan is nullable, so a reply may lack it.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class AccountSetupResponse(
    val success: Boolean,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("user_id") val userId: String,
    val plan: PlanDto?
)
