package com.dradarex.app.ui.screens.setup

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.components.LoadingButton
import com.dradarex.app.ui.components.CaptchaDialog
import com.dradarex.app.ui.components.PasswordField
import com.dradarex.app.ui.components.PasswordStrengthMeter
import com.dradarex.app.ui.components.PlanSummary
import com.dradarex.app.ui.theme.RedError

/**
 * Account form after a verified token: user id, password with its strength, confirmation and
 * mobile number, checked and sent by AccountSetupViewModel; success opens the lecture list.
 */
@Composable
fun AccountSetupScreen(viewModel: AccountSetupViewModel, onAccountCreated: () -> Unit) {
    val state by viewModel.uiState.collectAsState()

    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onAccountCreated()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Create your account", style = MaterialTheme.typography.headlineMedium)
        state.plan?.let { PlanSummary(it) }
        OutlinedTextField(
            value = state.userId,
            onValueChange = viewModel::onUserIdChanged,
            label = { Text("User ID") },
            supportingText = { Text("4-20 letters, digits or underscores") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        PasswordField(state.password, viewModel::onPasswordChanged, "Password")
        PasswordStrengthMeter(state.passwordStrength)
        PasswordField(state.confirmPassword, viewModel::onConfirmPasswordChanged, "Confirm password")
        OutlinedTextField(
            value = state.mobileNumber,
            onValueChange = viewModel::onMobileChanged,
            label = { Text("Mobile number (optional)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth()
        )
        state.errorMessage?.let { Text(it, color = RedError) }
        LoadingButton("Create account", state.isLoading, { viewModel.submitSetup() })
    }

    if (state.showCaptcha) {
        CaptchaDialog(onToken = { viewModel.submitSetup(it) }, onDismiss = viewModel::dismissCaptcha)
    }
}
