package com.dradarex.app

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.ui.components.CaptchaBridge
import com.dradarex.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app's context, an account made through the app's own repository, UI steps. */
object AppHarness {
    const val PASSWORD = "Secret#2026"

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Buys a token at the stub and runs token verification + account setup as the app does. */
    fun signUp(userId: String = "alice_01", planId: String = "gold"): AuthRepository {
        val repo = AuthRepository(app)
        runBlocking {
            repo.verifyToken(StubBackend.issueAccessToken(planId)).getOrThrow()
            repo.setupAccount(userId, PASSWORD).getOrThrow()
        }
        return repo
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** waitUntil that also runs the main looper's due tasks (coroutines resumed on Dispatchers.Main). */
    fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performScrollTo().performTextInput(text)

    fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    /** Plays the captcha widget's part: hands a token to the dialog's JavaScript interface. */
    fun ComposeTestRule.solveCaptcha() {
        waitForText("Security check")
        val roots = Class.forName("android.view.WindowManagerGlobal").let { c ->
            c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null)) as List<*>
        }
        val webView = roots.firstNotNullOf { findWebView(it as View) }
        runOnUiThread { (shadowOf(webView).getJavascriptInterface(CaptchaBridge.NAME) as CaptchaBridge).onCaptchaToken("captcha-ok") }
    }

    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }
}
