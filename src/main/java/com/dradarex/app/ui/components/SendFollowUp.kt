/*
 * Posts the trimmed follow-up text as a reply on the ticket in activeTicketId and shows the result
 * in a short Toast.
 */
package com.dradarex.app.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dradarex.app.core.network.HelpDeskTicketDto
import com.dradarex.app.data.repository.ContentRepository

suspend fun sendFollowUp(
    repository: ContentRepository,
    context: Context,
    activeTicketId: MutableState<String?>,
    followUpText: MutableState<String>,
    activeTicket: MutableState<HelpDeskTicketDto?>,
    isSendingFollowUp: MutableState<Boolean>
) {
    val ticketId = activeTicketId.value!!
    val result = repository.replyToTicket(ticketId, followUpText.value.trim())
    result.onSuccess {
        activeTicket.value = it
        // Clearing the input only on success keeps the text for a retry after a failure.
        followUpText.value = ""
        Toast.makeText(context, "Reply sent!", Toast.LENGTH_SHORT).show()
    }.onFailure { err ->
        Toast.makeText(context, "Failed to send: ${err.message}", Toast.LENGTH_SHORT).show()
    }
    // This function never sets the flag to true; it clears it after either outcome.
    isSendingFollowUp.value = false
}
