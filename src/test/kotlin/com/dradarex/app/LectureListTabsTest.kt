/*
 * Drives LectureListScreen's tabs under Robolectric against the in-process stub backend. Each test
 * first runs showLectureList, which signs up a silver-plan user, builds the view model over real
 * repositories and waits for the lecture list to load. The screen's two callbacks only record into
 * selected and loggedOut, so tests can check a tapped lecture and a logout without navigation.
 * Failures are injected with StubBackend.refuseNext before the action whose request should fail.
 */
package com.dradarex.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dradarex.app.AppHarness.app
import com.dradarex.app.AppHarness.signUp
import com.dradarex.app.AppHarness.waitFor
import com.dradarex.app.AppHarness.waitForText
import com.dradarex.app.core.storage.SecurePreferences
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.app.ui.screens.lectures.LectureListScreen
import com.dradarex.app.ui.screens.lectures.LectureListViewModel
import com.dradarex.app.ui.theme.DradarexTheme
import com.dradarex.stubs.StubBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** LectureListScreen with its real view model and repositories, as NavGraph builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LectureListTabsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var viewModel: LectureListViewModel
    /**
     * Holds the id and title the screen passes when a lecture is tapped; it stays null until then.
     */
    private var selected: Pair<String, String>? = null
    /**
     * Set only by the screen's logout callback.
     */
    private var loggedOut = false

    @Before fun showLectureList() {
        // The plan test below expects this plan's name, "Silver", and the home test expects a "Not
        // in your plan" label for this user.
        signUp(planId = "silver")
        val authRepository = AuthRepository(app)
        viewModel = LectureListViewModel(ContentRepository(app), authRepository)
        compose.setContent {
            DradarexTheme { LectureListScreen(viewModel, { id, title -> selected = id to title }, { loggedOut = true }) }
        }
        // Tests start only after the lecture list has loaded, so tab switches and filters act on
        // real data.
        compose.waitForText("Calculus Masterclass")
    }

    private fun tab(name: String) = compose.onNodeWithText(name).performScrollTo().performClick()

    @Test fun homeListsBannersAndLecturesAndReportsTheTappedOne() {
        compose.waitForText("New: Kotlin from zero")
        compose.onNodeWithText("Not in your plan").assertExists()
        compose.onNodeWithText("Kotlin Basics").performClick()
        assertEquals("lec-2" to "Kotlin Basics", selected)
        // Advancing the main looper by 30 seconds lets a delayed heartbeat be sent after the tap.
        // The backend counts heartbeats on its own threads, so the next line polls instead of
        // reading the count once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        compose.waitFor { StubBackend.heartbeats >= 1 }
    }

    @Test fun videosFilterByChannelActorAndSearch() {
        tab("Videos")
        compose.onNodeWithText("Code Lab").performClick()
        compose.onAllNodesWithText("Algebra Basics").assertCountEquals(0)
        compose.onNodeWithText("Kotlin Basics").assertExists()
        compose.onNodeWithText("Clear filters").performClick()
        compose.onNodeWithText("Dr. Rao").performClick()
        // The upper-case query, combined with the actor filter, must still leave lec-3, so search
        // here ignores case.
        compose.onNodeWithText("Search lectures").performTextInput("CALC")
        // Waits for the text input to reach the view model before its state is read directly.
        compose.waitForIdle()
        assertEquals(listOf("lec-3"), viewModel.uiState.value.filteredLectures.map { it.id })
        compose.onAllNodesWithText("Kotlin Basics").assertCountEquals(0)
        compose.onNodeWithText("Clear filters").performClick()
        compose.waitForText("Kotlin Basics")
    }

    @Test fun planShowsTheEntitlementAndRetriesAfterAFailure() {
        // The refusal applies once, so the first profile request gets a 503 and the Retry request
        // succeeds.
        StubBackend.refuseNext("api/apk/account/profile")
        tab("Plan")
        compose.waitForText("The service is temporarily unavailable.")
        compose.onNodeWithText("Retry Connection").performClick()
        compose.waitForText("Synced")
        compose.onNodeWithText("Silver").assertExists()
        compose.onNodeWithText("Status: active").assertExists()
    }

    @Test fun noticeVotesShowTheNewTallyAndTheVoteError() {
        tab("Notice")
        compose.waitForText("Which topic next?")
        // Set after the poll has loaded, so only the vote request is refused. The failed vote
        // leaves the option's label unchanged, which lets the same text be clicked again. This
        // user is the only voter, so the second vote shows 100%.
        StubBackend.refuseNext("api/apk/polls/poll-1/vote")
        compose.onNodeWithText("Data structures — 0%").performClick()
        compose.waitForText("The service is temporarily unavailable.")
        compose.onNodeWithText("Data structures — 0%").performClick()
        compose.waitForText("Data structures ✓ — 100%")
    }

    @Test fun settingsSetsThePinAndLogsOut() {
        tab("Settings")
        compose.onNodeWithText("Choose a PIN (4-6 digits)").performTextInput("2468")
        compose.onNodeWithText("Set PIN").performClick()
        assertTrue(viewModel.authRepo.verifyPin("2468") && viewModel.authRepo.isPinEnabled)
        compose.onNodeWithText("Logout").performScrollTo().performClick()
        compose.waitFor { loggedOut }
        // A fresh SecurePreferences reads the stored state, so this checks that logout cleared the
        // saved login, not just the screen.
        assertFalse(SecurePreferences(app).isLoggedIn)
    }
}
