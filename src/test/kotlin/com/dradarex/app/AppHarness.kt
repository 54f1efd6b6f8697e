package com.dradarex.app

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.stubs.StubBackend
import kotlinx.coroutines.runBlocking

/** Test helpers: the app's context, an account made through the app's own repository, waits. */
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

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}
