/*
 * Drives MainActivity end to end under Robolectric through Compose test actions, with the app
 * talking to the stub backend. Each test first prepares state outside the UI, through the
 * harness's signUp(), SecurePreferences or StubBackend. It then launches the activity inside use,
 * so the activity is closed when the block ends, and waits for on-screen text before each next
 * action. Several tests change the backend while the app runs, then switch tabs so that the next
 * request surfaces the server's refusal as a dialog.
 */
package com.dradarex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.IdlingPolicies
import com.dradarex.app.AppHarness.PASSWORD
import com.dradarex.app.AppHarness.app
import com.dradarex.app.AppHarness.click
import com.dradarex.app.AppHarness.launch
import com.dradarex.app.AppHarness.signUp
import com.dradarex.app.AppHarness.type
import com.dradarex.app.AppHarness.waitForText
import com.dradarex.app.core.storage.SecurePreferences
import com.dradarex.stubs.StubBackend
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Whole jobs through MainActivity, as a user starts the app, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MainActivityJobsTest {
    /**
     * An empty rule starts no activity itself, so each test's launch() decides when MainActivity
     * comes up, after that test's setup is done.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Scrolls to the node before clicking it, so a tab outside the visible area can still be
     * reached.
     */
    private fun tab(name: String) = compose.onNodeWithText(name).performScrollTo().performClick()

    @Test fun loginThenLectureThenPlayerThenBack() {
        // The account is made and then logged out, so the app opens on the login screen while
        // alice_01 with PASSWORD still exists on the backend.
        signUp().also { runBlocking { it.logout() } }
        launch().use {
            compose.waitForText("Sign in to continue")
            compose.type("User ID", "alice_01")
            compose.type("Password", PASSWORD)
            compose.click("Login")
            compose.waitForText("Kotlin Basics")
            compose.onNodeWithText("Kotlin Basics").performClick()
            compose.waitForText("Code Lab · 18:05")
            compose.onNodeWithText("Back").performClick()
            compose.waitForText("Calculus Masterclass")
        }
    }

    @Test fun pinLockRefusesAWrongPinAndUnlocksWithTheRightOne() {
        signUp()
        // The PIN is written straight to storage before launch, so the app starts on its lock
        // screen.
        SecurePreferences(app).setPin("1357")
        launch().use {
            compose.waitForText("App locked")
            compose.onNodeWithText("PIN").performTextInput("1111")
            compose.onNodeWithText("Unlock").performClick()
            compose.waitForText("Incorrect PIN. Try again.")
            // performTextInput adds to whatever the field already holds, so this step passes only
            // if the lock screen empties the field after the wrong PIN.
            compose.onNodeWithText("PIN").performTextInput("1357")
            compose.onNodeWithText("Unlock").performClick()
            compose.waitForText("Algebra Basics")
        }
    }

    @Test fun forgotPinSignsInWithThePasswordAndRemovesThePin() {
        signUp()
        SecurePreferences(app).setPin("1357")
        launch().use {
            compose.onNodeWithText("Forgot PIN?").performClick()
            compose.onNodeWithText("Account password").performTextInput(PASSWORD)
            compose.onNodeWithText("Sign in").performClick()
            compose.waitForText("Algebra Basics")
            // Signing in with the password must also clear the stored PIN, not only let the user
            // past the lock.
            assertFalse(SecurePreferences(app).hasPin())
        }
    }

    @Test fun logoutFromTheLockScreenShowsLogin() {
        signUp()
        SecurePreferences(app).setPin("1357")
        launch().use {
            compose.onNodeWithText("Logout").performClick()
            compose.waitForText("Logout?")
            // The lock screen's button and the confirmation dialog's button both read Logout, and
            // the last match is taken as the dialog's.
            compose.onAllNodesWithText("Logout").onLast().performClick()
            compose.waitForText("Sign in to continue")
        }
    }

    @Test fun endedSessionShowsTheSessionDialogThenLogin() {
        signUp()
        launch().use {
            compose.waitForText("Algebra Basics")
            StubBackend.endSessions("alice_01")
            // The tab switch makes the app ask the server again, and that refusal is what brings
            // up the dialog.
            tab("Plan")
            compose.waitForText("Session ended")
            compose.onNodeWithText("Log in again").performClick()
            compose.waitForText("Sign in to continue")
        }
    }

    @Test fun blockedAccountShowsTheBlockedDialogThenLogin() {
        signUp()
        launch().use {
            compose.waitForText("Algebra Basics")
            StubBackend.blockUser("alice_01")
            tab("Plan")
            compose.waitForText("Account blocked")
            // Local login state is already gone while the dialog is still up, before the user
            // confirms it.
            assertFalse(SecurePreferences(app).isLoggedIn)
            compose.onNodeWithText("OK").performClick()
            compose.waitForText("Sign in to continue")
        }
    }

    @Test fun newDeviceIsReverifiedAndTheAppGoesOn() {
        // Under Robolectric, MainActivity's own dialog over the lecture list reaches idle only when
        // the next heartbeat resumes the main looper (often past Espresso's 60 s default).
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.MINUTES)
        signUp()
        launch().use {
            compose.waitForText("Algebra Basics")
            StubBackend.bindToOtherDevice("alice_01")
            tab("Plan")
            compose.waitForText("Verify this device")
            compose.onNodeWithText("Send OTP").performClick()
            compose.waitForText("Enter the OTP sent to your Telegram.")
            // Set without focus: a focused field in the activity's own dialog slows its idling down
            compose.onNodeWithText("OTP").performTextReplacement(StubBackend.lastOtp("alice_01")!!)
            compose.onNodeWithText("Verify").performClick()
            // A second visit to Plan shows the app carrying on with the device verified.
            tab("Plan")
            compose.waitForText("Synced")
        }
    }
}
