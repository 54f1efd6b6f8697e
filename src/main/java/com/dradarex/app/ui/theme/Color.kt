/*
 * Defines the app's fixed colour palette as constants. Some names are aliases of others, such as
 * GoldPrimary for GoldAccent, so both names always give the same colour.
 */
package com.dradarex.app.ui.theme

import androidx.compose.ui.graphics.Color

val CyanPrimary = Color(0xFF00E5FF)
val CyanSecondary = Color(0xFF00B0FF)
val CyanDark = Color(0xFF0091EA)

val GoldAccent = Color(0xFFFFD700)
val GoldPrimary = GoldAccent
val DarkGold = Color(0xFFC7A600)

val GreenSuccess = Color(0xFF00E676)
val RedError = Color(0xFFFF5252)
val AmberWarning = Color(0xFFFFAB00)

val BackgroundDark = Color(0xFF0A0E17)
val DarkBackground = BackgroundDark
val SurfaceDark = Color(0xFF141C2B)
val DarkSurface = SurfaceDark
val SurfaceElevated = Color(0xFF1D283E)
val BorderSubtle = Color(0xFF2A3752)

val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFF90A4AE)
val TextTertiary = Color(0xFF607D8B)
