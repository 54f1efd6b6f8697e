/*
 * JSON body for reverifyDevice. Only action is required; every other field is nullable and
 * defaults to null.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Under Gson's default settings, null fields are left out of the serialized JSON.
 */
data class ReverifyDeviceRequest(val action: String, @SerializedName("user_id") val userId: String? = null, @SerializedName("session_id") val sessionId: String? = null, val otp: String? = null, @SerializedName("new_device_id") val newDeviceId: String? = null, @SerializedName("device_public_key") val devicePublicKey: String? = null, @SerializedName("integrity_token") val integrityToken: String? = null)
