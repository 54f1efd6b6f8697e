package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class ForgotPasswordRequest(@SerializedName("user_id") val userId: String)
