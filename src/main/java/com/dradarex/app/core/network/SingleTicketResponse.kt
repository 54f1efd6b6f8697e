/*
 * Wraps a single help desk ticket DTO together with the server's success flag.
 */
package com.dradarex.app.core.network

data class SingleTicketResponse(
    val success: Boolean,
    val ticket: HelpDeskTicketDto
)
