/*
 * Holds one immutable snapshot of the forgot-password form, covering typed fields, computed
 * password strength, progress flags and messages; defaults describe an empty form.
 */
package com.dradarex.app.ui.screens.forgotpassword

import com.dradarex.app.core.security.PasswordStrength

data class ForgotPasswordUiState(
    val userId: String = "",
    val otp: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val passwordStrength: PasswordStrength = PasswordStrength.WEAK,
    val otpSent: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isResetSuccess: Boolean = false
)
