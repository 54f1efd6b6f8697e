package com.dradarex.app.ui.screens.forgotpassword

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.components.LoadingButton
import com.dradarex.app.ui.components.PasswordField
import com.dradarex.app.ui.components.PasswordStrengthMeter
import com.dradarex.app.ui.theme.GreenSuccess
import com.dradarex.app.ui.theme.RedError

/**
 * Two steps driven by ForgotPasswordViewModel: request an OTP for a user id, then reset with that
 * OTP and a new password. The user id is locked once the OTP is sent.
 */
@Composable
fun ForgotPasswordScreen(viewModel: ForgotPasswordViewModel, onBack: () -> Unit, onResetSuccess: () -> Unit) {
    val state by viewModel.uiState.collectAsState()

    LaunchedEffect(state.isResetSuccess) {
        if (state.isResetSuccess) onResetSuccess()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Forgot password", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = state.userId,
            onValueChange = viewModel::onUserIdChanged,
            label = { Text("User ID") },
            singleLine = true,
            enabled = !state.otpSent,
            modifier = Modifier.fillMaxWidth()
        )
        if (!state.otpSent) {
            LoadingButton("Send OTP", state.isLoading, viewModel::requestOtp)
        } else {
            OutlinedTextField(
                value = state.otp,
                onValueChange = viewModel::onOtpChanged,
                label = { Text("6-digit OTP") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            PasswordField(state.newPassword, viewModel::onNewPasswordChanged, "New password")
            PasswordStrengthMeter(state.passwordStrength)
            PasswordField(state.confirmPassword, viewModel::onConfirmPasswordChanged, "Confirm new password")
            LoadingButton("Reset password", state.isLoading, viewModel::resetPassword)
        }
        state.successMessage?.let { Text(it, color = GreenSuccess) }
        state.errorMessage?.let { Text(it, color = RedError) }
        TextButton(onClick = onBack) { Text("Back to login") }
    }
}
