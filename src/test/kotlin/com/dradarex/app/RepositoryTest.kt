/*
 * Checks AuthRepository, ContentRepository and SecurePreferences directly against the stub
 * backend's rules, with no UI. Each test starts from the harness's signUp() or from a setup token.
 * It then drives the repositories with blocking calls and reads the outcome from the returned
 * Result, the ApiException fields, the stored preferences or the SecurityEventBus. Backend
 * behaviour such as OTP demands, device binding, blocking and ended sessions is switched on
 * through StubBackend between calls, and OTPs are read back from it with lastOtp.
 */
package com.dradarex.app

import com.dradarex.app.AppHarness.PASSWORD
import com.dradarex.app.AppHarness.app
import com.dradarex.app.AppHarness.signUp
import com.dradarex.app.core.security.SecurityEvent
import com.dradarex.app.core.security.SecurityEventBus
import com.dradarex.app.core.storage.SecurePreferences
import com.dradarex.app.data.repository.ApiException
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.data.repository.AuthState
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories as MainActivity builds them, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * Runs one login for alice_01 and returns its ApiException, passing otp before captcha as
     * login expects. A successful login gives a null exception and the cast then throws, so this
     * is used only where failure is expected.
     */
    private fun loginError(repo: AuthRepository, password: String, captcha: String? = null, otp: String? = null) =
        runBlocking { repo.login("alice_01", password, otp, captcha).exceptionOrNull() as ApiException }

    @Test fun tokenSetupLoginLogout() = runBlocking {
        val repo = AuthRepository(app)
        assertEquals(AuthState.LoggedOut, repo.authState.value)
        val token = StubBackend.issueAccessToken("silver")
        assertEquals("Silver", repo.verifyToken(token).getOrThrow().plan?.name)
        assertTrue(repo.authState.value is AuthState.SetupPending)
        // The setup token works once only: presenting it again is refused with invalid_token.
        assertEquals("invalid_token", (repo.verifyToken(token).exceptionOrNull() as ApiException).errorCode)
        repo.setupAccount("Alice_01", PASSWORD).getOrThrow()
        // The id was given as Alice_01 but is held in lower case.
        assertEquals("alice_01", (repo.authState.value as AuthState.LoggedIn).userId)
        repo.logout()
        assertEquals(AuthState.LoggedOut, repo.authState.value)
        assertFalse(SecurePreferences(app).isLoggedIn)
        val login = repo.login("alice_01", PASSWORD).getOrThrow()
        assertEquals(listOf("silver"), login.entitlements?.map { it.planId })
        assertEquals(login.sessionId, SecurePreferences(app).sessionId)
    }

    @Test fun pinIsSaltedHashedAndVerified() {
        val prefs = SecurePreferences(app)
        assertFalse(prefs.verifyPin("1234"))
        prefs.setPin("1234")
        assertTrue(prefs.verifyPin("1234") && prefs.isPinEnabled && prefs.hasPin())
        assertFalse(prefs.verifyPin("4321"))
        prefs.removePin()
        assertFalse(prefs.hasPin() || prefs.isPinEnabled || prefs.verifyPin("1234"))
    }

    @Test fun wrongPasswordsCountDownThenCaptchaThenLockout() {
        val repo = signUp()
        // Worked count: wrong-1 leaves 5 attempts, and wrong-2, wrong-3 and wrong-4 then bring it
        // to 2. That is three failures for three steps, so the captcha-less login with the right
        // password took no attempt.
        assertEquals(5, loginError(repo, "wrong-1").attemptsLeft)
        loginError(repo, "wrong-2"); loginError(repo, "wrong-3")
        // After three failures even the right password is refused until a captcha answer comes
        // with it.
        val captcha = loginError(repo, PASSWORD)
        assertEquals("requires_captcha", captcha.errorCode)
        assertEquals(2, loginError(repo, "wrong-4", captcha = "solved").attemptsLeft)
        loginError(repo, "wrong-5", captcha = "solved")
        val locked = loginError(repo, "wrong-6", captcha = "solved")
        assertEquals("locked_out", locked.errorCode)
        // wrong-6 spends the last attempt and locks the account for 1800 s, and from then on the
        // right password with a captcha is refused too.
        assertEquals(1800L, locked.retryAfterSeconds)
        assertEquals("locked_out", loginError(repo, PASSWORD, captcha = "solved").errorCode)
    }

    @Test fun telegramOtpAndDeviceReverification() = runBlocking {
        val repo = signUp()
        StubBackend.requireLoginOtp("alice_01")
        val otpError = loginError(repo, PASSWORD)
        assertTrue(otpError.requiresOtp)
        // An OTP that does not match the one the backend sent gives invalid_otp.
        assertEquals("invalid_otp", loginError(repo, PASSWORD, otp = "000000x").errorCode)
        repo.login("alice_01", PASSWORD, StubBackend.lastOtp("alice_01")).getOrThrow()

        StubBackend.bindToOtherDevice("alice_01")
        // Once the account is bound to another device, even a login with an OTP is refused, and
        // the error asks for reverification.
        val mismatch = loginError(repo, PASSWORD, otp = "123456")
        assertEquals("device_mismatch", mismatch.errorCode)
        assertTrue(mismatch.requiresReverification)
        repo.requestReverificationOtp("alice_01").getOrThrow()
        assertTrue(repo.verifyReverificationOtp("999999x", "alice_01").isFailure)
        repo.verifyReverificationOtp(StubBackend.lastOtp("alice_01")!!, "alice_01").getOrThrow()
        // A newly built ContentRepository can fetch the profile, so the session from the
        // reverification is usable.
        assertTrue(ContentRepository(app).getProfile().isSuccess)
    }

    @Test fun forgotAndResetPassword() = runBlocking {
        val repo = signUp()
        assertTrue(repo.forgotPassword("nobody").isFailure)
        // The id is matched regardless of case: Alice_01 finds alice_01.
        repo.forgotPassword("Alice_01").getOrThrow()
        assertTrue(repo.resetPassword("alice_01", "000000", "NewSecret#1").isFailure)
        repo.resetPassword("alice_01", StubBackend.lastOtp("alice_01")!!, "NewSecret#1").getOrThrow()
        // The reset takes effect: the old password now fails and the new one works.
        assertTrue(repo.login("alice_01", PASSWORD).isFailure)
        assertTrue(repo.login("alice_01", "NewSecret#1").isSuccess)
    }

    @Test fun contentFollowsTheUsersPlan() = runBlocking {
        signUp(planId = "silver")
        val content = ContentRepository(app)
        assertEquals(listOf("bn-1", "bn-2"), content.getBanners().getOrThrow().map { it.id })
        val unlocked = content.getLectures().getOrThrow().associate { it.id to it.isUnlocked }
        // The silver plan unlocks lec-1 and lec-2 but not lec-3, whose video token is refused
        // further down.
        assertEquals(mapOf("lec-1" to true, "lec-2" to true, "lec-3" to false), unlocked)
        assertEquals(2, content.getChannels().getOrThrow().size)
        assertEquals(2, content.getActors().getOrThrow().size)
        val profile = content.getProfile().getOrThrow()
        assertEquals("Silver", profile.entitlements.single().plan?.name)
        assertEquals("active", profile.entitlements.single().status)
        assertTrue(content.sendHeartbeat().getOrThrow())

        val like = content.toggleLikeVideo("lec-1").getOrThrow()
        // Each call flips the like; with this one user liking, the count is 1 and the share 100%.
        assertTrue(like.isLiked && like.likesCount == 1 && like.likePercentage == 100)
        assertFalse(content.toggleLikeVideo("lec-1").getOrThrow().isLiked)

        val video = content.getVideoToken("lec-2").getOrThrow()
        assertTrue(video.manifestUrl.startsWith(StubBackend.baseUrl))
        // Asking for a segment token again yields a new one, not the one handed out with the video
        // token.
        assertNotEquals(video.segmentToken, content.getSegmentToken("lec-2").getOrThrow().segmentToken)
        assertEquals(video.manifestUrl, content.getVideoManifest("lec-2").getOrThrow().manifestUrl)
        assertEquals("plan_required", (content.getVideoToken("lec-3").exceptionOrNull() as ApiException).errorCode)
    }

    @Test fun pollVotesAreTalliedOncePerUser() = runBlocking {
        signUp()
        val content = ContentRepository(app)
        val notices = content.getNotices().getOrThrow()
        assertEquals(2, notices.notices.size)
        content.votePoll("poll-1", "opt-b").getOrThrow()
        // A second vote is refused whichever option it names, so each user is counted once.
        assertEquals("already_voted", (content.votePoll("poll-1", "opt-a").exceptionOrNull() as ApiException).errorCode)
        val poll = content.getPolls().getOrThrow().single()
        assertTrue(poll.hasVoted)
        // The only vote is for opt-b, so a tally of 0 then 100 means the second entry is opt-b.
        assertEquals(listOf(0, 100), poll.tally!!.map { it.percentage })
    }

    @Test fun helpDeskTicketsRoundTrip() = runBlocking {
        signUp()
        val content = ContentRepository(app)
        val id = content.submitTicket("@alice", "Playback", "Video stops", "aGVsbG8=", "shot.png").getOrThrow().ticketId!!
        assertEquals(listOf(id), content.getUserTickets().getOrThrow().map { it.id })
        StubBackend.adminReply(id, "Try again now")
        assertEquals("Try again now", content.getTicketById(id).getOrThrow().adminReply)
        assertTrue(content.replyToTicket(id, "Works, thanks").getOrThrow().message.endsWith("Works, thanks"))
        assertTrue(content.getTicketById("TCK-9999").isFailure)
    }

    @Test fun interceptorTurnsRefusalsIntoSecurityEvents() = runBlocking {
        signUp()
        val content = ContentRepository(app)
        val events = mutableListOf<SecurityEvent>()
        // Unconfined runs the collector at once on this thread until it suspends in collect, so it
        // is listening before the first refused request. Each collector is cancelled before the
        // list is read.
        val job = launch(Dispatchers.Unconfined) { SecurityEventBus.events.collect { events += it } }
        yield()
        StubBackend.bindToOtherDevice("alice_01")
        assertTrue(content.getLectures().isFailure)
        StubBackend.blockUser("alice_01")
        assertTrue(content.getLectures().isFailure)
        job.cancel()
        assertTrue(events[0] is SecurityEvent.DeviceMismatch)
        assertTrue(events[1] is SecurityEvent.AccountBlocked)

        // The same ContentRepository is reused for bob_0001. Had it sent alice_01's session, the
        // blocked account would give AccountBlocked rather than SessionKicked.
        signUp("bob_0001")
        events.clear()
        val job2 = launch(Dispatchers.Unconfined) { SecurityEventBus.events.collect { events += it } }
        yield()
        StubBackend.endSessions("bob_0001")
        assertTrue(content.getBanners().isFailure)
        job2.cancel()
        assertTrue(events.single() is SecurityEvent.SessionKicked)
    }
}
