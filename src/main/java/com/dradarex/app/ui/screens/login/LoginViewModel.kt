/*
 * Drives the login screen by keeping one LoginUiState in a StateFlow, which every handler replaces
 * with an updated copy. The login method checks a snapshot of that state locally, then calls the
 * repository in viewModelScope. It maps each ApiException to a UI mode: captcha, OTP field,
 * reverify dialog or lockout. A lockout is stored through the repository and counted down by a
 * single cancellable job, and init restarts that job from the repository's remaining seconds, so a
 * running lockout survives the view model being recreated.
 */
package com.dradarex.app.ui.screens.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradarex.app.data.repository.ApiException
import com.dradarex.app.data.repository.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /** Job owns the active countdown so it can be cancelled when a new one starts. */
    private var lockoutCountdownJob: Job? = null

    /**
     * startLockoutCountdown also passes the remaining seconds back to setLockoutDurationSeconds,
     * so the stored duration becomes what was left rather than the original length.
     */
    init {
        // Resume a lockout that is still running.
        val remaining = authRepository.getLockoutRemainingSeconds()
        if (remaining > 0L) {
            startLockoutCountdown(remaining)
        }
    }

    fun onUserIdChanged(value: String) =
        _uiState.update {
            // The user ID is trimmed and lowercased on every edit, so "  Alice " is held and sent
            // as "alice". The password is kept exactly as typed, and any edit clears the error.
            it.copy(
                userId       = value.trim().lowercase(),
                errorMessage = null,
            )
        }

    fun onPasswordChanged(value: String) =
        _uiState.update { it.copy(password = value, errorMessage = null) }

    fun onOtpChanged(value: String) =
        _uiState.update { it.copy(telegramOtp = value.trim(), errorMessage = null) }

    fun login(captchaToken: String? = null) {
        // The coroutine below sends this snapshot, so edits made while a request is in flight are
        // not part of it.
        val state = _uiState.value

        if (state.isLockedOut) {
            // For example, 125 remaining seconds gives 2 and 5, shown as "02:05".
            val min = state.lockoutRemainingSeconds / 60
            val sec = state.lockoutRemainingSeconds % 60
            _uiState.update { it.copy(errorMessage = "Too many failed attempts (6/6). Please wait %02d:%02d before trying again.".format(min, sec)) }
            return
        }

        // Client-side blank-field guard.
        if (state.userId.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter your User ID and password.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, showCaptcha = false) }

            // The OTP is sent only after an earlier otp_required response has revealed the field.
            // Until then it is null, even if text was typed.
            val result = authRepository.login(
                userId = state.userId,
                password = state.password,
                telegramOtp = if (state.showOtpField) state.telegramOtp else null,
                captchaToken = captchaToken
            )

            result
                .onSuccess {
                    // Stop any running countdown before clearing the lockout state.
                    lockoutCountdownJob?.cancel()
                    // On success the persisted lockout is cleared and attemptsLeft goes back to 6,
                    // the same value the countdown restores when it ends.
                    authRepository.clearLockout()
                    _uiState.update {
                        it.copy(
                            isLoading    = false,
                            isSuccess    = true,
                            isLockedOut  = false,
                            lockoutRemainingSeconds = 0L,
                            attemptsLeft = 6
                        )
                    }
                }
                .onFailure { error ->
                    if (error is ApiException) {
                        val attemptsLeft = error.attemptsLeft
                        when {
                            // The first matching branch wins. Any positive retryAfterSeconds
                            // starts a lockout, even when the error code is requires_captcha or
                            // otp_required.
                            error.errorCode == "locked_out" || (error.retryAfterSeconds != null && error.retryAfterSeconds > 0) -> {
                                // With locked_out and no retryAfterSeconds, the lockout falls back
                                // to 1800 seconds. An explicit 0 gives a countdown that marks the
                                // lockout and then clears it at once.
                                val finalSeconds = error.retryAfterSeconds ?: 1800L
                                startLockoutCountdown(finalSeconds)
                            }
                            error.errorCode == "requires_captcha" -> {
                                _uiState.update {
                                    it.copy(isLoading = false, showCaptcha = true, errorMessage = error.message, attemptsLeft = attemptsLeft)
                                }
                            }
                            error.requiresOtp || error.errorCode == "otp_required" -> {
                                _uiState.update {
                                    it.copy(isLoading = false, showOtpField = true, errorMessage = "Security verification: Enter the OTP sent to your Telegram.", attemptsLeft = attemptsLeft)
                                }
                            }
                            error.requiresReverification || error.errorCode == "device_mismatch" -> {
                                _uiState.update {
                                    it.copy(isLoading = false, showReverifyDialog = true, errorMessage = error.message, attemptsLeft = attemptsLeft)
                                }
                            }
                            else -> {
                                _uiState.update {
                                    it.copy(isLoading = false, errorMessage = error.message, attemptsLeft = attemptsLeft)
                                }
                            }
                        }
                    } else {
                        // Errors that are not ApiException leave attemptsLeft and the OTP, captcha
                        // and dialog flags as they were.
                        _uiState.update {
                            it.copy(isLoading = false, errorMessage = error.message ?: "Login failed.")
                        }
                    }
                }
        }
    }

    /**
     * Must run on the main thread path that owns lockoutCountdownJob. Cancelling first ensures
     * that only one job ever ticks the state.
     */
    private fun startLockoutCountdown(totalSeconds: Long) {
        // Persist the lockout duration in the repository.
        authRepository.setLockoutDurationSeconds(totalSeconds)

        // Cancel the previous countdown job before starting a new one.
        lockoutCountdownJob?.cancel()

        _uiState.update {
            it.copy(
                isLoading    = false,
                errorMessage = "Too many failed attempts (6/6). Login temporarily blocked for 30 minutes.",
                isLockedOut  = true,
                lockoutRemainingSeconds = totalSeconds,
                attemptsLeft = 0
            )
        }

        lockoutCountdownJob = viewModelScope.launch {
            var current = totalSeconds
            // For totalSeconds 3, the state shows 2, then 1, then 0 with isLockedOut false, each
            // one second apart. If the job is cancelled during a delay, the finishing steps below
            // never run.
            while (current > 0) {
                delay(1000L)
                current--
                _uiState.update { it.copy(lockoutRemainingSeconds = current, isLockedOut = current > 0) }
            }
            // Reached only after a full countdown. It clears the stored lockout and the error, so
            // a new attempt starts with 6 attempts.
            authRepository.clearLockout()
            _uiState.update { it.copy(errorMessage = null, isLockedOut = false, lockoutRemainingSeconds = 0, attemptsLeft = 6) }
        }
    }

    fun requestReverificationOtp() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, reverifyError = null) }
            // Uses the user ID in the state at the time of the call, which is already trimmed and
            // lowercased.
            authRepository.requestReverificationOtp(_uiState.value.userId)
                .onSuccess { _uiState.update { it.copy(isLoading = false, reverifyOtpSent = true) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, reverifyError = e.message ?: "Failed to request OTP") } }
        }
    }

    fun verifyReverificationOtp(otp: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, reverifyError = null) }
            // A verified OTP closes the dialog and sets isSuccess, the same signal a normal login
            // success gives.
            authRepository.verifyReverificationOtp(otp, _uiState.value.userId)
                .onSuccess { _uiState.update { it.copy(isLoading = false, showReverifyDialog = false, isSuccess = true) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, reverifyError = e.message ?: "Failed to verify OTP") } }
        }
    }

    fun dismissCaptcha() = _uiState.update { it.copy(showCaptcha = false) }
    /**
     * Closing the dialog also drops its error, so a reopened dialog starts clean. reverifyOtpSent
     * stays as it was.
     */
    fun dismissReverifyDialog() = _uiState.update { it.copy(showReverifyDialog = false, reverifyError = null) }
}
