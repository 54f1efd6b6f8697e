/*
 * Shows account details, manages the app PIN and offers logout, calling the repository exposed as
 * viewModel.authRepo directly. hasPin and pinEnabled are local Compose state, seeded once from
 * that repository and refreshed after each PIN action, so the screen mirrors stored values only as
 * far as these handlers re-read them. message holds the last confirmation and is cleared on the
 * next keystroke. Logout is delegated to viewModel.logout.
 */
package com.dradarex.app.ui.screens.lectures.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.components.PasswordField
import com.dradarex.app.ui.screens.lectures.LectureListViewModel
import com.dradarex.app.ui.theme.GreenSuccess
import com.dradarex.app.ui.theme.RedError
import com.dradarex.app.ui.theme.TextSecondary

/**
 * Account details, the app PIN (set, change, remove, lock on or off) and logout. PIN changes go
 * straight to AuthRepository rather than through the view model's state.
 */
@Composable
fun SettingsTab(viewModel: LectureListViewModel) {
    val auth = viewModel.authRepo
    // The PIN lives in SecurePreferences, not in the UI state: re-read after each change.
    var hasPin by remember { mutableStateOf(auth.hasPin()) }
    // remember keeps these values across recomposition; they are seeded again only when the
    // composable leaves and re-enters composition.
    var pinEnabled by remember { mutableStateOf(auth.isPinEnabled) }
    var newPin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Account", style = MaterialTheme.typography.titleLarge)
        Text("User ID: ${auth.currentUserId ?: "-"}")
        Text("Device: ${auth.deviceFingerprint.take(16)}…", color = TextSecondary)

        Text("App PIN", style = MaterialTheme.typography.titleLarge)
        PasswordField(
            newPin,
            {
                // Non-digits are dropped and the result is capped at six, so typing "12a3456789"
                // leaves "123456". Together with the length check on the save button, this limits
                // a PIN to 4 to 6 digits.
                newPin = it.filter(Char::isDigit).take(6)
                message = null
            },
            if (hasPin) "New PIN" else "Choose a PIN (4-6 digits)",
            KeyboardType.NumberPassword
        )
        // After saving, pinEnabled is read back from the repository rather than assumed, so the
        // switch shows whatever the repository reports after setPin.
        Button(
            onClick = {
                auth.setPin(newPin)
                hasPin = true
                pinEnabled = auth.isPinEnabled
                newPin = ""
                message = "PIN saved."
            },
            enabled = newPin.length >= 4
        ) { Text(if (hasPin) "Change PIN" else "Set PIN") }
        // The lock switch and the remove button exist only once a PIN is set. Removing the PIN
        // hides them and re-reads pinEnabled.
        if (hasPin) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Lock app with PIN", modifier = Modifier.weight(1f))
                // The switch value is re-read after setPinEnabled, so it shows the stored value
                // rather than the requested one.
                Switch(
                    checked = pinEnabled,
                    onCheckedChange = {
                        auth.setPinEnabled(it)
                        pinEnabled = auth.isPinEnabled
                    }
                )
            }
            OutlinedButton(onClick = {
                auth.removePin()
                hasPin = false
                pinEnabled = auth.isPinEnabled
                message = "PIN removed."
            }) { Text("Remove PIN") }
        }
        message?.let { Text(it, color = GreenSuccess) }

        Button(
            onClick = viewModel::logout,
            colors = ButtonDefaults.buttonColors(containerColor = RedError),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Logout") }
    }
}
