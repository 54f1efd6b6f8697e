/*
 * Immutable snapshot of the login screen: typed credentials and OTP, which extra fields or dialogs
 * show, loading, errors and lockout countdown.
 */
package com.dradarex.app.ui.screens.login

/**
 * Defaults give an empty form with no lockout; attemptsLeft and both error texts stay null until
 * assigned.
 */
data class LoginUiState(
    val userId: String = "",
    val password: String = "",
    val telegramOtp: String = "",
    val showOtpField: Boolean = false,
    val showCaptcha: Boolean = false,
    val showReverifyDialog: Boolean = false,
    val reverifyOtpSent: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val reverifyError: String? = null,
    val isSuccess: Boolean = false,
    val isLockedOut: Boolean = false,
    /** Seconds remaining in the lockout window. */
    val lockoutRemainingSeconds: Long = 0,
    val attemptsLeft: Int? = null,
)
