/*
 * Gson-mapped reply to a device reverify call; JSON session_id fills sessionId, which may be null.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class ReverifyDeviceResponse(
    val success: Boolean,
    @SerializedName("session_id") val sessionId: String?,
    val message: String?
)
