package com.dradarex.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dradarex.app.ui.theme.AmberWarning

/**
 * Shown when the backend ends this session (logged in elsewhere, expired or ended by an admin).
 */
@Composable
fun SessionKickDialog(reason: String, onAcknowledge: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Session ended", color = AmberWarning) },
        text = { Text(reason) },
        confirmButton = { TextButton(onClick = onAcknowledge) { Text("Log in again") } }
    )
}
