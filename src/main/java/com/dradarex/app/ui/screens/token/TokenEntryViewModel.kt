/*
 * Runs token entry and checking. Edits store a trimmed token in one immutable state object,
 * exposed as a read-only flow. verifyToken sends that token, with an optional captcha answer, to
 * the repository. It then maps the result to success, a captcha prompt or an error message. Every
 * change swaps in a new state through copy.
 */
package com.dradarex.app.ui.screens.token

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradarex.app.data.repository.ApiException
import com.dradarex.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TokenEntryViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(TokenEntryUiState())
    val uiState: StateFlow<TokenEntryUiState> = _uiState.asStateFlow()

    fun onTokenChanged(newToken: String) {
        // Trimming here keeps pasted whitespace out of the request, and any earlier error clears
        // as soon as the user edits.
        _uiState.value = _uiState.value.copy(token = newToken.trim(), errorMessage = null)
    }

    fun verifyToken(captchaToken: String? = null) {
        // The token is read before launching, so the request uses the value from the moment of the
        // call even if typing continues.
        val currentToken = _uiState.value.token.trim()
        if (currentToken.isEmpty()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please enter or paste your access token.")
            return
        }

        viewModelScope.launch {
            // The captcha prompt is hidden while a request is in flight, so a retry that carries a
            // captcha answer starts from a cleared prompt.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, showCaptcha = false)
            authRepository.verifyToken(currentToken, captchaToken).fold(
                onSuccess = { response ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        verifiedPlan = response.plan,
                        isSuccess = true
                    )
                },
                onFailure = { throwable ->
                    if (throwable is ApiException && (throwable.errorCode == "requires_captcha" || throwable.errorCode == "rate_limited")) {
                        // Both codes lead to the captcha prompt, so a later verifyToken call can
                        // pass the captcha answer alongside the same token.
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            showCaptcha = true,
                            errorMessage = throwable.message
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = throwable.message ?: "Failed to verify access token."
                        )
                    }
                }
            )
        }
    }

    fun dismissCaptcha() {
        _uiState.value = _uiState.value.copy(showCaptcha = false)
    }
}
