/*
 * Models a help-desk ticket parsed by Gson, mapping snake_case JSON keys onto camelCase
 * properties.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only userId and adminReply are declared nullable.
 */
data class HelpDeskTicketDto(
    val id: String,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("contact_info") val contactInfo: String,
    val subject: String,
    val message: String,
    @SerializedName("admin_reply") val adminReply: String? = null,
    val status: String,
    @SerializedName("created_at") val createdAt: String
)
