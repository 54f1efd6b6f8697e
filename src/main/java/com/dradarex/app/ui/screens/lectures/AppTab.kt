/*
 * Enumerates the app's tabs, each paired with a title string.
 */
package com.dradarex.app.ui.screens.lectures

enum class AppTab(val title: String) {
    HOME("Home"),
    VIDEOS("Videos"),
    PLAN("Plan"),
    HELP_DESK("Help Desk"),
    NOTICE("Notice"),
    SETTINGS("Settings")
}
