/*
 * Renders the sign-in screen entirely from LoginViewModel.uiState. Each field writes back through
 * a view model handler, and state flags decide whether the OTP field, the lockout text, the
 * captcha and the re-verify dialog are visible. Login starts from the button, or again from the
 * captcha dialog with its token. The view model then sets isSuccess, which this screen turns into
 * a call of onLoginSuccess. Moving to the setup and forgot-password screens is left to the
 * callbacks.
 */
package com.dradarex.app.ui.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.app.ui.components.LoadingButton
import com.dradarex.app.ui.components.CaptchaDialog
import com.dradarex.app.ui.components.PasswordField
import com.dradarex.app.ui.components.ReverifyDialog
import com.dradarex.app.ui.theme.AmberWarning
import com.dradarex.app.ui.theme.RedError
import com.dradarex.app.ui.theme.TextSecondary

/**
 * Sign-in form driven by LoginViewModel: user id, password and, when the server asks, the Telegram
 * OTP; shows attempts left, the lockout countdown, the captcha and the device re-verify dialog,
 * with links to Forgot password and token entry.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    @Suppress("UNUSED_PARAMETER") contentRepository: ContentRepository,
    onLoginSuccess: () -> Unit,
    onNeedsSetup: () -> Unit,
    onForgotPassword: () -> Unit
) {
    // collectAsState recomposes the screen on every new state emission.
    val state by viewModel.uiState.collectAsState()

    // Keyed on isSuccess, the effect restarts only when that flag changes. So onLoginSuccess runs
    // once per switch to true, including when the screen first composes with the flag already
    // true.
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onLoginSuccess()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Dradarex", style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.primary)
        Text("Sign in to continue", style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = state.userId,
            onValueChange = viewModel::onUserIdChanged,
            label = { Text("User ID") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        PasswordField(state.password, viewModel::onPasswordChanged, "Password")
        if (state.showOtpField) {
            OutlinedTextField(
                value = state.telegramOtp,
                onValueChange = viewModel::onOtpChanged,
                label = { Text("Telegram OTP") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
        }
        if (state.isLockedOut) {
            // The remaining seconds are split into minutes and remainder, so 125 gives 02:05.
            Text(
                "Login locked. Try again in %02d:%02d".format(state.lockoutRemainingSeconds / 60, state.lockoutRemainingSeconds % 60),
                color = AmberWarning
            )
        } else {
            // The attempts-left line is hidden during a lockout and when the count is null.
            state.attemptsLeft?.let { Text("Attempts left: $it", color = TextSecondary) }
        }
        state.errorMessage?.let { Text(it, color = RedError) }
        LoadingButton("Login", state.isLoading, { viewModel.login() })
        TextButton(onClick = onForgotPassword) { Text("Forgot password?") }
        TextButton(onClick = onNeedsSetup) { Text("New user? Enter your access token") }
    }

    // Both dialogs are drawn after the Column, outside the scroll, and stay up as long as their
    // state flags are set. Dismissing goes through the view model, which owns those flags.
    if (state.showCaptcha) {
        // The captcha token is passed to login(it), starting another attempt with the token; the
        // Login button above calls login() without one.
        CaptchaDialog(onToken = { viewModel.login(it) }, onDismiss = viewModel::dismissCaptcha)
    }
    if (state.showReverifyDialog) {
        ReverifyDialog(
            isLoading = state.isLoading,
            error = state.reverifyError,
            otpSent = state.reverifyOtpSent,
            onSendOtp = viewModel::requestReverificationOtp,
            onVerifyOtp = viewModel::verifyReverificationOtp,
            onDismiss = viewModel::dismissReverifyDialog
        )
    }
}
