/*
 * Refreshes activeTicket from the repository by the id in activeTicketId, with isPolling true
 * during the call.
 */
package com.dradarex.app.ui.components

import androidx.compose.runtime.MutableState

import com.dradarex.app.core.network.HelpDeskTicketDto
import com.dradarex.app.data.repository.ContentRepository

suspend fun pollActiveTicket(
    repository: ContentRepository,
    isPolling: MutableState<Boolean>,
    activeTicketId: MutableState<String?>,
    activeTicket: MutableState<HelpDeskTicketDto?>
) {
    isPolling.value = true
    // The id must be set before calling.
    val id = activeTicketId.value!!
    val result = repository.getTicketById(id)
    // On failure the previous ticket stays in place.
    result.onSuccess { activeTicket.value = it }
    isPolling.value = false
}
