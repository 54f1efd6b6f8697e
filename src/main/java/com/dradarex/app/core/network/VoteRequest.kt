package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

// -----------------------------------------------------------------------------
// --- COMMUNITY VOTING DTOs ---
// -----------------------------------------------------------------------------
data class VoteRequest(
    @SerializedName("option_id") val optionId: String
)
