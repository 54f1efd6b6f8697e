package com.dradarex.app.ui.components

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dradarex.app.BuildConfig

/** Receives the widget's token from JavaScript (on the WebView's own thread) and hands it on. */
class CaptchaBridge(private val onToken: (String) -> Unit) {
    @JavascriptInterface
    fun onCaptchaToken(token: String) {
        Handler(Looper.getMainLooper()).post { onToken(token) }
    }

    companion object {
        const val NAME = "DradarexCaptcha"
    }
}

/**
 * The captcha widget for BuildConfig.TURNSTILE_SITE_KEY in a WebView, on the site's base URL so
 * the key's domain check passes. A solved challenge calls onToken once with the widget's token.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CaptchaDialog(onToken: (String) -> Unit, onDismiss: () -> Unit) {
    val html = """
        <html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <script src="https://challenges.cloudflare.com/turnstile/v0/api.js" async defer></script></head>
        <body style="background:#0A0E17;margin:0;display:flex;justify-content:center">
        <div class="cf-turnstile" data-sitekey="${BuildConfig.TURNSTILE_SITE_KEY}" data-theme="dark"
             data-callback="onCaptchaSolved"></div>
        <script>function onCaptchaSolved(t) { ${CaptchaBridge.NAME}.onCaptchaToken(t); }</script>
        </body></html>
    """.trimIndent()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Security check") },
        text = {
            AndroidView(
                modifier = Modifier.fillMaxWidth().height(160.dp),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        addJavascriptInterface(CaptchaBridge(onToken), CaptchaBridge.NAME)
                        loadDataWithBaseURL(BuildConfig.BASE_URL, html, "text/html", "utf-8", null)
                    }
                }
            )
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
