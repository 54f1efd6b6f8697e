package com.dradarex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradarex.app.core.security.PasswordStrength
import com.dradarex.app.ui.theme.AmberWarning
import com.dradarex.app.ui.theme.BorderSubtle
import com.dradarex.app.ui.theme.GreenSuccess
import com.dradarex.app.ui.theme.RedError

/**
 * A bar and label for a password's strength, as SecurityUtils.evaluatePasswordStrength rates it.
 */
@Composable
fun PasswordStrengthMeter(strength: PasswordStrength) {
    val color = when (strength) {
        PasswordStrength.WEAK -> RedError
        PasswordStrength.MEDIUM -> AmberWarning
        PasswordStrength.STRONG -> GreenSuccess
    }
    Column(Modifier.fillMaxWidth()) {
        LinearProgressIndicator(
            progress = { (strength.ordinal + 1) / PasswordStrength.entries.size.toFloat() },
            modifier = Modifier.fillMaxWidth(),
            color = color,
            trackColor = BorderSubtle
        )
        Text("Password strength: ${strength.name.lowercase().replaceFirstChar { it.uppercase() }}", color = color)
    }
}
