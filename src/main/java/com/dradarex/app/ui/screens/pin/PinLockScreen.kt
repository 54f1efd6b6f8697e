/*
 * Locks the app behind the stored PIN, with two ways out. One is a correct PIN, checked
 * synchronously by authRepository.verifyPin. The other is an account sign-in run in a coroutine
 * through resetPinLogin. The screen switches between these modes with showForgotDialog rather than
 * a real dialog, and in both modes offers a logout that needs confirmation. The reset fields are
 * MutableState holders passed by reference, so resetPinLogin can write loading, error and mode;
 * the PIN fields use delegated properties because only this function writes them.
 */
package com.dradarex.app.ui.screens.pin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.ui.components.LoadingButton
import com.dradarex.app.ui.components.PasswordField
import com.dradarex.app.ui.theme.RedError
import kotlinx.coroutines.launch

/**
 * Gate shown by MainActivity while the app PIN is enabled: the right PIN unlocks; "Forgot PIN?"
 * signs in with the account password instead (resetPinLogin), which removes the PIN.
 */
@Composable
fun PinLockScreen(
    authRepository: AuthRepository,
    onPinVerified: () -> Unit,
    onLogoutConfirmed: () -> Unit
) {
    // The scope is tied to this composable, so a sign-in still running is cancelled if the lock
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf<String?>(null) }
    var showLogoutConfirm by remember { mutableStateOf(false) }
    val showForgotDialog = remember { mutableStateOf(false) }
    // The user id field starts from the current user, or empty when none is stored.
    val resetUserId = remember { mutableStateOf(authRepository.currentUserId.orEmpty()) }
    val resetPassword = remember { mutableStateOf("") }
    val resetLoading = remember { mutableStateOf(false) }
    val resetError = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("App locked", style = MaterialTheme.typography.headlineMedium)
        if (!showForgotDialog.value) {
            Text("Enter your PIN to continue", style = MaterialTheme.typography.bodyMedium)
            PasswordField(
                pin,
                {
                    // Only digits are kept, at most six, matching the PIN input on the settings
                    // screen.
                    pin = it.filter(Char::isDigit).take(6)
                    pinError = null
                },
                "PIN",
                KeyboardType.NumberPassword
            )
            pinError?.let { Text(it, color = RedError) }
            // A wrong PIN clears the field and shows an error; the error disappears on the next
            // keystroke.
            Button(
                onClick = {
                    if (authRepository.verifyPin(pin)) onPinVerified()
                    else {
                        pinError = "Incorrect PIN. Try again."
                        pin = ""
                    }
                },
                enabled = pin.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Unlock") }
            // Entering reset mode clears any earlier reset error, so a stale message is not shown.
            TextButton(
                onClick = {
                    resetError.value = ""
                    showForgotDialog.value = true
                }
            ) { Text("Forgot PIN?") }
        } else {
            // Forgot PIN: signing in with the account password removes the PIN and unlocks.
            Text("Sign in with your account to reset the PIN", style = MaterialTheme.typography.bodyMedium)
            // Input is trimmed and lowercased on every change, so "User1 " is stored as "user1".
            OutlinedTextField(
                value = resetUserId.value,
                onValueChange = { resetUserId.value = it.trim().lowercase() },
                label = { Text("User ID") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            PasswordField(resetPassword.value, { resetPassword.value = it }, "Account password")
            if (resetError.value.isNotEmpty()) Text(resetError.value, color = RedError)
            // The button is disabled while loading or while either field is blank, which blocks a
            // second sign-in from starting during the first.
            LoadingButton(
                "Sign in",
                resetLoading.value,
                {
                    // Loading is raised and the error cleared before the call. resetPinLogin
                    // receives these same holders along with onPinVerified.
                    scope.launch {
                        resetLoading.value = true
                        resetError.value = ""
                        resetPinLogin(authRepository, resetUserId, resetPassword, resetLoading, onPinVerified, showForgotDialog, resetError)
                    }
                },
                enabled = !resetLoading.value && resetUserId.value.isNotBlank() && resetPassword.value.isNotBlank()
            )
            // Going back keeps the typed user id and password in their holders for the next visit
            // to reset mode.
            TextButton(onClick = { showForgotDialog.value = false }) { Text("Back to PIN") }
        }
        TextButton(onClick = { showLogoutConfirm = true }) { Text("Logout") }
    }

    // Logout runs only from the confirm button; dismissing the dialog or pressing Cancel just
    // hides it.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            title = { Text("Logout?") },
            text = { Text("You will need your User ID and password to sign in again.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutConfirm = false
                        onLogoutConfirmed()
                    }
                ) { Text("Logout") }
            },
            dismissButton = { TextButton(onClick = { showLogoutConfirm = false }) { Text("Cancel") } }
        )
    }
}
