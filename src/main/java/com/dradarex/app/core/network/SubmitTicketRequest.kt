/*
 * Gson-serialized body for submitting a support ticket; userId may be null, while contactInfo,
 * subject and message are required.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class SubmitTicketRequest(
    @SerializedName("user_id")
    val userId: String?,
    @SerializedName("contact_info")
    val contactInfo: String,
    val subject: String,
    val message: String,
    @SerializedName("screenshot_base64")
    val screenshotBase64: String? = null,
    val filename: String? = null
)
