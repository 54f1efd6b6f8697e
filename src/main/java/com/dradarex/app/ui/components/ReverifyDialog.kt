package com.dradarex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.theme.RedError

/**
 * Device re-verification: first sends a Telegram OTP, then takes it back to bind this device.
 */
@Composable
fun ReverifyDialog(
    isLoading: Boolean,
    error: String?,
    otpSent: Boolean,
    onSendOtp: () -> Unit,
    onVerifyOtp: (String) -> Unit,
    onDismiss: () -> Unit
) {
    var otp by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Verify this device") },
        text = {
            Column {
                Text(
                    if (otpSent) "Enter the OTP sent to your Telegram."
                    else "Your account is linked to another device. Verify with a Telegram OTP to continue here."
                )
                if (otpSent) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = otp,
                        onValueChange = { otp = it.filter(Char::isDigit).take(6) },
                        label = { Text("OTP") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                }
                if (isLoading) CircularProgressIndicator(Modifier.height(24.dp))
                error?.let { Text(it, color = RedError) }
            }
        },
        confirmButton = {
            if (otpSent) TextButton(onClick = { onVerifyOtp(otp) }, enabled = !isLoading && otp.isNotBlank()) { Text("Verify") }
            else TextButton(onClick = onSendOtp, enabled = !isLoading) { Text("Send OTP") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
