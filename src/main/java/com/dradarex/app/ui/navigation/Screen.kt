package com.dradarex.app.ui.navigation

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Navigation route definitions for the navigation graph.
 *
 * All screen routes are defined here to ensure type-safe navigation.
 * VideoPlayer has dynamic parameters for lectureId and lectureTitle.
 */
sealed class Screen(val route: String) {

    /** Account setup screen. */
    object AccountSetup : Screen("account_setup")

    /** Login screen. */
    object Login : Screen("login")

    /** Forgot password screen for resetting credentials with OTP codes. */
    object ForgotPassword : Screen("forgot_password")

    /** Token entry screen. */
    object TokenEntry : Screen("token_entry")

    /** Lecture list screen. */
    object LectureList : Screen("lecture_list")

    /** Video player screen with lecture-specific routing. */
    object VideoPlayer : Screen("video_player/{lectureId}/{lectureTitle}") {
        /**
         * Creates the navigation route with actual lecture data.
         * Title is URL-encoded to handle special characters.
         *
         * @param lectureId ID of the lecture
         * @param lectureTitle Human-readable lecture title
         * @return Fully formed navigation route string
         */
        fun createRoute(lectureId: String, lectureTitle: String): String {
            // Form encoding turns "/" into "%2F" so the title stays one path segment, and spaces
            // become "+" rather than "%20". For example, "Intro / Part 1" becomes
            // "Intro+%2F+Part+1". lectureId is inserted as given, so it must contain no "/".
            val encodedTitle = URLEncoder.encode(lectureTitle, StandardCharsets.UTF_8.toString())
            return "video_player/$lectureId/$encodedTitle"
        }
    }
}
