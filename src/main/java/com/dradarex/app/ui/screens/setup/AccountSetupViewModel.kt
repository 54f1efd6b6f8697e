/*
 * Drives the account setup form. Input handlers normalize each field into one AccountSetupUiState
 * held in a StateFlow, and each edit clears errorMessage. submitSetup validates a snapshot
 * locally, then calls AuthRepository.setupAccount in viewModelScope. A failure with the
 * requires_captcha code raises showCaptcha, so a token can be passed to a later submitSetup call;
 * dismissCaptcha lowers the flag.
 */
package com.dradarex.app.ui.screens.setup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradarex.app.core.security.SecurityUtils
import com.dradarex.app.data.repository.ApiException
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.data.repository.AuthState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountSetupViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AccountSetupUiState())
    val uiState: StateFlow<AccountSetupUiState> = _uiState.asStateFlow()

    /**
     * Reads authState once, at construction. If setup is pending, its plan is copied into the
     * form; later auth changes are not observed here.
     */
    init {
        val currentAuth = authRepository.authState.value
        if (currentAuth is AuthState.SetupPending) {
            _uiState.value = _uiState.value.copy(userId = "", plan = currentAuth.plan)
        }
    }

    fun onUserIdChanged(value: String) {
        // Trimming and lowercasing here lets the submit regex allow only lowercase letters; for
        // example " Bob_1 " is stored as "bob_1".
        _uiState.value = _uiState.value.copy(userId = value.trim().lowercase(), errorMessage = null)
    }

    fun onPasswordChanged(value: String) {
        val strength = SecurityUtils.evaluatePasswordStrength(value)
        _uiState.value = _uiState.value.copy(
            password = value,
            passwordStrength = strength,
            errorMessage = null
        )
    }

    fun onConfirmPasswordChanged(value: String) {
        _uiState.value = _uiState.value.copy(confirmPassword = value, errorMessage = null)
    }

    fun onMobileChanged(value: String) {
        _uiState.value = _uiState.value.copy(mobileNumber = value.trim(), errorMessage = null)
    }

    fun submitSetup(captchaToken: String? = null) {
        // Snapshot taken before launch, so the request sends these values even if the fields
        // change while it runs.
        val state = _uiState.value
        when {
            // Checks run in order and only the first failure is reported; for example "ab" fails
            // on length before the pattern check is reached.
            state.userId.length < 4 || state.userId.length > 20 -> 
                _uiState.value = state.copy(errorMessage = "User ID must be 4-20 alphanumeric characters or underscores.")
            !state.userId.matches(Regex("^[a-z0-9_]+$")) ->
                _uiState.value = state.copy(errorMessage = "User ID must be 4-20 alphanumeric characters or underscores.")
            state.password.length < 8 ->
                _uiState.value = state.copy(errorMessage = "Password must be at least 8 characters long.")
            state.password != state.confirmPassword ->
                _uiState.value = state.copy(errorMessage = "Passwords do not match.")
            else -> {
                viewModelScope.launch {
                    // Clears any earlier CAPTCHA prompt and error before the request starts.
                    _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, showCaptcha = false)
                    // A blank mobile number is sent as null.
                    val result = authRepository.setupAccount(
                        state.userId,
                        state.password,
                        state.mobileNumber.ifBlank { null },
                        captchaToken
                    )
                    result.onSuccess {
                        _uiState.value = _uiState.value.copy(isLoading = false, isSuccess = true)
                    }.onFailure { error ->
                        // Check if the error is specifically a CAPTCHA requirement
                        if (error is ApiException && error.errorCode == "requires_captcha") {
                            // Keeps the server's message and shows the CAPTCHA instead of the
                            // generic failure text.
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                showCaptcha = true,
                                errorMessage = error.message
                            )
                        } else {
                            // Falls back to a fixed message when the error carries none.
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                errorMessage = error.message ?: "Account setup failed."
                            )
                        }
                    }
                }
            }
        }
    }

    fun dismissCaptcha() {
        _uiState.value = _uiState.value.copy(showCaptcha = false)
    }
}
