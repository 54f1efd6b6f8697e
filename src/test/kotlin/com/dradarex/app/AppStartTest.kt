package com.dradarex.app

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.dradarex.app.AppHarness.waitFor
import com.dradarex.app.AppHarness.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun firstStartShowsLoginSecureWindowAndLogsHealthCheck() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Sign in to continue")
            scenario.onActivity { activity ->
                assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            }
            compose.waitFor { ShadowLog.getLogsForTag("ApiClient").any { "health check succeeded" in it.msg } }
        }
    }
}
