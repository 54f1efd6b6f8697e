/*
 * Gson-mapped reply to a ticket submission, with nullable ticket_id and message fields.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class SubmitTicketResponse(
    val success: Boolean,
    @SerializedName("ticket_id")
    val ticketId: String?,
    val message: String?
)
