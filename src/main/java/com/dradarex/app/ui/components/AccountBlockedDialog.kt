package com.dradarex.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dradarex.app.ui.theme.RedError

/**
 * Shown once the backend reports the account as blocked; the local data is already cleared, so
 * the only way on is back to login.
 */
@Composable
fun AccountBlockedDialog(reason: String, onAcknowledge: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Account blocked", color = RedError) },
        text = { Text(reason) },
        confirmButton = { TextButton(onClick = onAcknowledge) { Text("OK") } }
    )
}
