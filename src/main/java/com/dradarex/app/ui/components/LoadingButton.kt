package com.dradarex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A full-width button that shows a spinner instead of its label while its request runs. */
@Composable
fun LoadingButton(text: String, isLoading: Boolean, onClick: () -> Unit, enabled: Boolean = !isLoading) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        if (isLoading) CircularProgressIndicator(strokeWidth = 2.dp) else Text(text)
    }
}
