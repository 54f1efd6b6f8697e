/*
 * JSON body for resetPassword, pairing the OTP with the new password.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(@SerializedName("user_id") val userId: String, val otp: String, @SerializedName("new_password") val newPassword: String)
