/*
 * Wraps a success flag and the user's HelpDeskTicketDto list from the server.
 */
package com.dradarex.app.core.network

data class UserTicketsResponse(
    val success: Boolean,
    val tickets: List<HelpDeskTicketDto> = emptyList()
)
