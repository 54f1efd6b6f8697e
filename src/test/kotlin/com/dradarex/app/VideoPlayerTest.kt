/*
 * Runs VideoPlayerScreen and VideoPlayerViewModel inside a plain ComponentActivity, with ExoPlayer
 * fetching the stub backend's stream. advanceUntil moves the main looper's clock by hand while the
 * player's own threads run in real time. The tests then check the view model's uiState, the
 * segment requests the stub recorded, or the text on screen. Setting shown to false removes the
 * screen from composition, which is how the player's release is tested.
 */
package com.dradarex.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dradarex.app.AppHarness.app
import com.dradarex.app.AppHarness.signUp
import com.dradarex.app.AppHarness.waitForText
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.app.ui.screens.player.VideoPlayerScreen
import com.dradarex.app.ui.screens.player.VideoPlayerViewModel
import com.dradarex.app.ui.theme.DradarexTheme
import com.dradarex.stubs.StubBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** VideoPlayerScreen with its real view model, as NavGraph builds it, against the stub's stream. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val contentRepository by lazy { ContentRepository(app) }
    /**
     * Both are lazy, so they are built on first use, after each test's signUp().
     */
    private val viewModel by lazy { VideoPlayerViewModel(contentRepository) }
    private var shown by mutableStateOf(true)

    private fun open(lectureId: String, title: String) {
        compose.setContent {
            DradarexTheme { if (shown) VideoPlayerScreen(viewModel, contentRepository, lectureId, title) {} }
        }
    }

    /** Lets the player's threads work while the device clock moves on. */
    private fun advanceUntil(condition: () -> Boolean) {
        // Up to 600 rounds of 50 ms give the condition 30 s of device time, and the short real
        // sleep lets background threads catch up between steps.
        repeat(600) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        throw AssertionError("condition not met; player state ${viewModel.uiState.value}")
    }

    @Test fun unlockedLecturePlaysWithTheSegmentTokenAndIsReleasedOnLeaving() {
        signUp()
        open("lec-2", "Kotlin Basics")
        advanceUntil { viewModel.uiState.value.debugInfo.playerState == "READY" }
        advanceUntil { viewModel.uiState.value.currentPositionMs > 300 }
        val segments = StubBackend.streamRequests.filter { it.first.endsWith(".ts") }
        // Every segment request must carry the token the view model currently holds.
        assertTrue(segments.isNotEmpty() && segments.all { it.second == viewModel.uiState.value.segmentToken })
        assertEquals(null, viewModel.uiState.value.errorMessage)
        // Removing the screen from composition must release the player, leaving both getPlayer()
        // and playerFlow empty.
        shown = false
        compose.waitForIdle()
        assertNull(viewModel.getPlayer())
        assertNull(viewModel.playerFlow.value)
    }

    @Test fun retryWhileTheTokenIsPendingLeavesOnePlayer() {
        signUp()
        viewModel.initializePlayer(app, "lec-2", "Kotlin Basics")
        // Retry comes before the first token arrives. A second player would fetch its own,
        // different segment token, so a single token across all requests shows that only one
        // player ran.
        viewModel.retry(app)
        advanceUntil { viewModel.uiState.value.currentPositionMs > 300 }
        val tokens = StubBackend.streamRequests.filter { it.first.endsWith(".ts") }.map { it.second }.toSet()
        assertEquals(setOf(viewModel.uiState.value.segmentToken), tokens)
    }

    @Test fun aRefusedSegmentTokenRefreshIsTriedAgainBeforeTheTokenRunsOut() {
        signUp()
        open("lec-2", "Kotlin Basics")
        advanceUntil { viewModel.uiState.value.segmentToken != null }
        val first = viewModel.uiState.value.segmentToken
        StubBackend.refuseNext("api/apk/content/segment-token")
        // The refresh is due 30 s before the stub's 180 s token runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150))
        // With the refresh at 150 s refused, a retry has at most the remaining 30 s before expiry
        // to bring a new token.
        advanceUntil { viewModel.uiState.value.segmentToken != first }
    }

    @Test fun likeShowsTheServersValue() {
        signUp()
        open("lec-1", "Algebra Basics")
        compose.waitForText("♡ Like · 0%")
        compose.onNodeWithText("♡ Like · 0%").performClick()
        compose.waitForText("♥ Liked · 100%")
    }

    @Test fun lockedLectureShowsTheErrorAndRetryAsksAgain() {
        signUp(planId = "silver")
        open("lec-3", "Calculus Masterclass")
        compose.waitForText("This lecture is not included in your plan.")
        // The next video-token request is refused, so the changed message shows that Retry really
        // asked again.
        StubBackend.refuseNext("api/apk/content/video-token")
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("The service is temporarily unavailable.")
    }
}
