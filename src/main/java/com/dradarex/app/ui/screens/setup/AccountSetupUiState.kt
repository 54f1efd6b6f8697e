/*
 * Holds one immutable snapshot of the account setup form: the entered fields, the computed
 * password strength, the optional plan, and flags for loading, error, CAPTCHA and success.
 */
package com.dradarex.app.ui.screens.setup

import com.dradarex.app.core.network.PlanDto
import com.dradarex.app.core.security.PasswordStrength

data class AccountSetupUiState(
    val userId: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val mobileNumber: String = "",
    val passwordStrength: PasswordStrength = PasswordStrength.WEAK,
    val plan: PlanDto? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val showCaptcha: Boolean = false,
    val isSuccess: Boolean = false
)
