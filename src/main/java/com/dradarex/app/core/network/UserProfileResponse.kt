/*
 * Gson model of the user profile reply, carrying the user's identifiers, account status and a list
 * of UserEntitlementDto entries.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class UserProfileResponse(
    val success: Boolean,
    @SerializedName("user_id") val userId: String,
    @SerializedName("mobile_number") val mobileNumber: String?,
    @SerializedName("telegram_id") val telegramId: String?,
    val status: String?,
    val entitlements: List<UserEntitlementDto> = emptyList()
)
