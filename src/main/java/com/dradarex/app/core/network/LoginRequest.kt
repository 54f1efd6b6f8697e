/*
 * Carries the login request body that Gson serializes, mapping each camelCase property to the
 * snake_case JSON key named in its annotation, while password keeps its own name.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only userId, password, deviceId and integrityToken must be supplied; the optional tokens, OTP
 * and device details default to null.
 */
data class LoginRequest(
    @SerializedName("user_id") val userId: String,
    val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_public_key") val devicePublicKey: String? = null,
    @SerializedName("integrity_token") val integrityToken: String,
    @SerializedName("captcha_token") val captchaToken: String? = null,
    @SerializedName("telegram_otp") val telegramOtp: String? = null,
    
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("device_manufacturer") val deviceManufacturer: String? = null,
    @SerializedName("os_version") val osVersion: String? = null,
    @SerializedName("app_version") val appVersion: String? = null
)
