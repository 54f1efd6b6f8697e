/*
 * Checks the entered user ID and password through the repository; success removes the stored PIN,
 * closes the forgot dialog and calls onPinSuccess, while failure shows the error message or a
 * fallback.
 */
package com.dradarex.app.ui.screens.pin

import androidx.compose.runtime.MutableState
import com.dradarex.app.data.repository.AuthRepository

suspend fun resetPinLogin(
    repository: AuthRepository,
    resetUserId: MutableState<String>,
    resetPassword: MutableState<String>,
    resetLoading: MutableState<Boolean>,
    onPinSuccess: () -> Unit,
    showForgotDialog: MutableState<Boolean>,
    resetError: MutableState<String>
) {
    val loginResult = repository.login(resetUserId.value, resetPassword.value)
    
    // Loading is cleared before the branches, so it stops on success and failure alike.
    resetLoading.value = false
    
    loginResult.onSuccess {
        repository.removePin()
        showForgotDialog.value = false
        resetPassword.value = "" // Clear sensitive data
        onPinSuccess()
    }.onFailure {
        resetError.value = it.message ?: "Authentication failed. Incorrect User ID or password."
    }
}
