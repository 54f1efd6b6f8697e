/*
 * Wraps content in a Material 3 theme built from a single dark colour scheme and the shared
 * typography. Outside editor previews, it also paints the system bars in the background colour
 * with light icons.
 */
package com.dradarex.app.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme = darkColorScheme(
    primary = CyanPrimary,
    onPrimary = BackgroundDark,
    secondary = CyanSecondary,
    onSecondary = BackgroundDark,
    tertiary = GoldAccent,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    error = RedError,
    onError = TextPrimary
)

@Composable
fun DradarexTheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current

    // In edit mode the view's context may not be an Activity, so the window setup below, including
    // the cast, is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so these window settings are applied
        // again on every recomposition.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = BackgroundDark.toArgb()
            window.navigationBarColor = BackgroundDark.toArgb()
            // Setting light appearance to false asks for light bar icons, which stay readable on
            // the dark bar colour set above.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = false
        }
    }

    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
