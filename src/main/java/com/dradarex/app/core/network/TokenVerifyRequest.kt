/*
 * Gson-serialized body for token verification: the token with device_id and integrity_token, plus
 * a captcha_token that defaults to null.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class TokenVerifyRequest(
    val token: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("integrity_token")
    val integrityToken: String,
    @SerializedName("captcha_token")
    val captchaToken: String? = null,
)
