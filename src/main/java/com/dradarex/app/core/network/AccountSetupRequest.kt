/*
 * Request body for finishing account setup, serialized by Gson. SerializedName maps each property
 * to a snake_case key, and the password is sent under its own property name.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only the session, fingerprint, user id and password are required. The device and captcha fields
 * default to null when the caller leaves them out.
 */
data class AccountSetupRequest(
    @SerializedName("setup_session_id") val setupSessionId: String,
    @SerializedName("device_fingerprint") val deviceFingerprint: String,
    @SerializedName("user_id") val userId: String,
    val password: String,
    @SerializedName("mobile_number") val mobileNumber: String? = null,
    @SerializedName("device_public_key") val devicePublicKey: String? = null,
    @SerializedName("captcha_token") val captchaToken: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("device_manufacturer") val deviceManufacturer: String? = null,
    @SerializedName("os_version") val osVersion: String? = null,
    @SerializedName("app_version") val appVersion: String? = null
)
