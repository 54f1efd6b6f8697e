package com.dradarex.app.ui.screens.token

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dradarex.app.BuildConfig
import com.dradarex.app.R
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.app.ui.components.LoadingButton
import com.dradarex.app.ui.components.CaptchaDialog
import com.dradarex.app.ui.components.PlanSummary
import com.dradarex.app.ui.theme.RedError

/**
 * First step for a new user: the access token is verified through TokenEntryViewModel, the plan it
 * carries is shown, and success moves on to account setup. Captcha when the server demands one.
 */
@Composable
fun TokenEntryScreen(
    viewModel: TokenEntryViewModel,
    @Suppress("UNUSED_PARAMETER") contentRepository: ContentRepository,
    onVerified: () -> Unit,
    onLoginClicked: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onVerified()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.logo_trustme), contentDescription = "Dradarex logo", modifier = Modifier.size(72.dp))
        Text("Activate your access", style = MaterialTheme.typography.headlineMedium)
        Text("Paste the access token you received after purchase.", style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = state.token,
            onValueChange = viewModel::onTokenChanged,
            label = { Text("Access token") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        state.errorMessage?.let { Text(it, color = RedError) }
        LoadingButton("Verify token", state.isLoading, { viewModel.verifyToken() })
        state.verifiedPlan?.let { PlanSummary(it) }
        TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/${BuildConfig.BOT_USERNAME}")))
        }) { Text("No token? Get one from @${BuildConfig.BOT_USERNAME} on Telegram") }
        TextButton(onClick = onLoginClicked) { Text("Already have an account? Login") }
    }

    if (state.showCaptcha) {
        CaptchaDialog(onToken = { viewModel.verifyToken(it) }, onDismiss = viewModel::dismissCaptcha)
    }
}
