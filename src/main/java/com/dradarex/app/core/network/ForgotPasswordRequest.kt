package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Body of the forgot-password call; the backend sends a reset OTP for this user id.
 */
data class ForgotPasswordRequest(@SerializedName("user_id") val userId: String)
