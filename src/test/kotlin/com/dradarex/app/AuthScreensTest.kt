package com.dradarex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dradarex.app.AppHarness.PASSWORD
import com.dradarex.app.AppHarness.app
import com.dradarex.app.AppHarness.click
import com.dradarex.app.AppHarness.launch
import com.dradarex.app.AppHarness.signUp
import com.dradarex.app.AppHarness.solveCaptcha
import com.dradarex.app.AppHarness.type
import com.dradarex.app.AppHarness.waitForText
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Token entry, account setup, login and forgot password, driven from the app's start. */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun loggedOutUser() = signUp().also { runBlocking { it.logout() } }

    private fun login(password: String = PASSWORD) {
        compose.waitForText("Sign in to continue")
        compose.type("User ID", "alice_01")
        compose.type("Password", password)
        compose.click("Login")
    }

    @Test fun tokenVerificationThenSetupOpensTheLectures() {
        launch().use {
            compose.click("New user? Enter your access token")
            compose.click("Verify token")
            compose.waitForText("Please enter or paste your access token.")
            compose.type("Access token", StubBackend.issueAccessToken("gold"))
            compose.click("Verify token")
            compose.waitForText("Create your account")
            compose.waitForText("Plan: Gold")
            compose.click("Create account")
            compose.waitForText("User ID must be 4-20 alphanumeric characters or underscores.")
            compose.type("User ID", "New_User")
            compose.type("Password", "Abcdefg1#")
            compose.waitForText("Password strength: Strong")
            compose.type("Confirm password", "Abcdefg1#")
            compose.type("Mobile number (optional)", "9876543210")
            compose.click("Create account")
            compose.waitForText("Algebra Basics")
            assertEquals("9876543210", runBlocking { ContentRepository(app).getProfile().getOrThrow().mobileNumber })
        }
    }

    @Test fun loginNeedsBothFieldsThenSucceeds() {
        loggedOutUser()
        launch().use {
            compose.waitForText("Sign in to continue")
            compose.click("Login")
            compose.waitForText("Please enter your User ID and password.")
            login()
            compose.waitForText("Algebra Basics")
        }
    }

    @Test fun telegramOtpFieldAppearsWhenTheServerAsks() {
        loggedOutUser()
        StubBackend.requireLoginOtp("alice_01")
        launch().use {
            login()
            compose.waitForText("Telegram OTP")
            compose.type("Telegram OTP", StubBackend.lastOtp("alice_01")!!)
            compose.click("Login")
            compose.waitForText("Algebra Basics")
        }
    }

    @Test fun captchaTokenIsHandedBackAndLoginPasses() {
        val repo = loggedOutUser()
        runBlocking { repeat(StubBackend.CAPTCHA_AFTER_FAILURES) { repo.login("alice_01", "wrong-$it") } }
        launch().use {
            login()
            compose.solveCaptcha()
            compose.waitForText("Algebra Basics")
        }
    }

    @Test fun lockoutShowsCountdownThatSurvivesARestart() {
        val repo = loggedOutUser()
        runBlocking { repeat(StubBackend.MAX_ATTEMPTS) { repo.login("alice_01", "wrong-$it", null, "captcha-ok") } }
        launch().use {
            login()
            compose.waitForText("Login locked. Try again in", substring = true)
        }
        launch().use { compose.waitForText("Login locked. Try again in", substring = true) }
    }

    @Test fun deviceMismatchIsReverifiedWithTelegramOtp() {
        loggedOutUser()
        StubBackend.bindToOtherDevice("alice_01")
        launch().use {
            login()
            compose.waitForText("Verify this device")
            compose.onNodeWithText("Send OTP").performClick()
            compose.waitForText("OTP")
            compose.onNodeWithText("OTP").performTextInput(StubBackend.lastOtp("alice_01")!!)
            compose.onNodeWithText("Verify").performClick()
            compose.waitForText("Algebra Basics")
        }
    }

    @Test fun forgotPasswordResetsWithTheTelegramOtp() {
        loggedOutUser()
        launch().use {
            compose.waitForText("Sign in to continue")
            compose.click("Forgot password?")
            compose.click("Send OTP")
            compose.waitForText("Please enter your User ID.")
            compose.type("User ID", "alice_01")
            compose.click("Send OTP")
            compose.waitForText("6-digit OTP")
            compose.type("6-digit OTP", StubBackend.lastOtp("alice_01")!!)
            compose.type("New password", "Fresh#Pass1")
            compose.type("Confirm new password", "Fresh#Pass1")
            compose.click("Reset password")
            login("Fresh#Pass1")
            compose.waitForText("Algebra Basics")
        }
    }
}
