/*
 * Drives a two-step password reset. requestOtp sends the user ID to the repository and sets
 * otpSent on success. resetPassword then checks the OTP, new password and confirmation before the
 * repository call. Each input handler swaps in a copied state and clears any error. Both calls run
 * in viewModelScope, set isLoading while waiting, and turn the Result into a message or an error,
 * with fixed text when the exception has none.
 */
package com.dradarex.app.ui.screens.forgotpassword

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradarex.app.core.security.SecurityUtils
import com.dradarex.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    fun onUserIdChanged(value: String) {
        // The user ID is stored trimmed and lowercased, so " Alice " becomes "alice", and both
        // repository calls receive it in that form.
        _uiState.value = _uiState.value.copy(userId = value.trim().lowercase(), errorMessage = null)
    }

    fun onOtpChanged(value: String) {
        _uiState.value = _uiState.value.copy(otp = value.trim(), errorMessage = null)
    }

    fun onNewPasswordChanged(value: String) {
        // Strength is recomputed on every edit, so the state never shows a rating for an earlier
        // password.
        val strength = SecurityUtils.evaluatePasswordStrength(value)
        _uiState.value = _uiState.value.copy(newPassword = value, passwordStrength = strength, errorMessage = null)
    }

    fun onConfirmPasswordChanged(value: String) {
        _uiState.value = _uiState.value.copy(confirmPassword = value, errorMessage = null)
    }

    fun requestOtp() {
        val currentState = _uiState.value
        val userId = currentState.userId
        // The ID is already trimmed, so a whitespace-only entry is empty here and gives an error
        // without a network call.
        if (userId.isBlank()) {
            _uiState.value = currentState.copy(errorMessage = "Please enter your User ID.")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            authRepository.forgotPassword(userId).fold(
                onSuccess = { message ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        otpSent = true,
                        successMessage = message
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Failed to request password reset OTP."
                    )
                }
            )
        }
    }

    fun resetPassword() {
        val currentState = _uiState.value
        val userId = currentState.userId
        val otp = currentState.otp
        val newPassword = currentState.newPassword
        val confirmPassword = currentState.confirmPassword

        // Checks run in this order and stop at the first failure, so a 5-character OTP shows only
        // the OTP error even if the passwords also differ; only the OTP's length is checked.
        if (otp.length != 6) {
            _uiState.value = currentState.copy(errorMessage = "Please enter the 6-digit OTP code.")
            return
        }
        if (newPassword.length < 8) {
            _uiState.value = currentState.copy(errorMessage = "Password must be at least 8 characters long.")
            return
        }
        if (newPassword != confirmPassword) {
            _uiState.value = currentState.copy(errorMessage = "Passwords do not match.")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            // The success value is ignored and isResetSuccess becomes true, while a failure leaves
            // every entered field in place for another attempt.
            authRepository.resetPassword(userId, otp, newPassword).fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = null,
                        isResetSuccess = true
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Password reset failed."
                    )
                }
            )
        }
    }
}
