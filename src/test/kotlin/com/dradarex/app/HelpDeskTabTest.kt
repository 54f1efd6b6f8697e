package com.dradarex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dradarex.app.AppHarness.app
import com.dradarex.app.AppHarness.signUp
import com.dradarex.app.AppHarness.waitFor
import com.dradarex.app.AppHarness.waitForText
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.data.repository.ContentRepository
import com.dradarex.app.ui.screens.lectures.LectureListScreen
import com.dradarex.app.ui.screens.lectures.LectureListViewModel
import com.dradarex.app.ui.theme.DradarexTheme
import com.dradarex.stubs.StubBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HelpDeskTabTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Before fun openHelpDesk() {
        signUp()
        val viewModel = LectureListViewModel(ContentRepository(app), AuthRepository(app))
        compose.setContent { DradarexTheme { LectureListScreen(viewModel, { _, _ -> }, {}) } }
        compose.onNodeWithText("Help Desk").performClick()
        compose.waitForText("No tickets yet.")
    }

    private fun fillTicket() {
        compose.onNodeWithText("Contact info").performTextInput("@alice")
        compose.onNodeWithText("Subject").performTextInput("Playback")
        compose.onNodeWithText("Message").performTextInput("Video stops")
    }

    @Test fun ticketWithScreenshotIsFollowedRepliedToAndListed() {
        compose.onNodeWithText("Attach screenshot").performClick()
        val shot = File(app.cacheDir, "shot.png").apply { writeBytes(ByteArray(30) { it.toByte() }) }
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        compose.waitForText("Screenshot: shot.png")
        fillTicket()
        compose.onNodeWithText("Submit ticket").performClick()
        compose.waitForText("Ticket TCK-0001")
        assertTrue(StubBackend.ticket("TCK-0001")!!.message.endsWith("[attachment: shot.png, 30 bytes]"))
        compose.waitForText("TCK-0001 · Playback")
        assertEquals("TCK-0001", app.getSharedPreferences("dradarex_helpdesk", 0).getString("last_active_ticket_id", null))

        StubBackend.adminReply("TCK-0001", "Fixed on our side")
        compose.mainClock.advanceTimeBy(10_000)
        compose.waitForText("Support: Fixed on our side")

        compose.onNodeWithText("Follow-up message").performTextInput("Works now")
        compose.onNodeWithText("Send reply").performClick()
        compose.waitFor { StubBackend.ticket("TCK-0001")!!.message.endsWith("[Follow-up] Works now") }
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Reply sent!" }
        compose.onNodeWithText("Works now").assertDoesNotExist()
    }

    @Test fun refusedSubmitShowsTheErrorAndATextOnlyRetryKeepsTheTypedMessage() {
        fillTicket()
        StubBackend.refuseNext("api/helpdesk/tickets")
        compose.onNodeWithText("Submit ticket").performClick()
        compose.waitForText("The service is temporarily unavailable.")

        compose.onNodeWithText("Submit ticket").performClick()
        compose.waitForText("Ticket TCK-0001")
        compose.waitForText("Video stops")
        compose.onNodeWithText("[attachment", substring = true).assertDoesNotExist()
    }
}
