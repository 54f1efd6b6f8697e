/*
 * Submits a new ticket with the trimmed contact and subject plus the caller's message and
 * screenshot. Success records the ticket id in state and SharedPreferences and closes the form,
 * while failure sets errorMessage.
 */
package com.dradarex.app.ui.components

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.dradarex.app.data.repository.ContentRepository

suspend fun submitTicket(
    repository: ContentRepository,
    fullMessage: String,
    contactInfo: MutableState<String>,
    subject: MutableState<String>,
    screenshotBase64: MutableState<String>,
    screenshotName: MutableState<String>,
    sharedPrefs: SharedPreferences,
    isSubmitting: MutableState<Boolean>,
    activeTicketId: MutableState<String?>,
    showNewTicketForm: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val result = repository.submitTicket(
        contactInfo.value.trim(),
        subject.value.trim(),
        fullMessage,
        screenshotBase64.value,
        screenshotName.value
    )
    result.onSuccess { response ->
        isSubmitting.value = false
        // A null ticket id falls back to "SUBMITTED", so activeTicketId is non-null after every
        // success and that same value is persisted.
        val tid = response.ticketId ?: "SUBMITTED"
        activeTicketId.value = tid
        // apply() writes the preferences asynchronously, storing the id and the trimmed contact
        // under fixed keys.
        sharedPrefs.edit()
            .putString("last_active_ticket_id", tid)
            .putString("last_contact_info", contactInfo.value.trim())
            .apply()
        showNewTicketForm.value = false
    }.onFailure { err ->
        isSubmitting.value = false
        errorMessage.value = err.message ?: "Failed to submit ticket. Please check your connection."
    }
}
