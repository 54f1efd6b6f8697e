/*
 * Builds the Typography that MaterialTheme receives in Theme.kt, overriding six styles and leaving
 * the rest at Material defaults.
 */
package com.dradarex.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Headlines, titleLarge and bodyLarge use the primary text colour, while bodyMedium and labelSmall
 * step down to the secondary and tertiary text colours, so smaller text ranks visually below
 * larger text.
 */
val Typography = Typography(
    headlineLarge = TextStyle(
        color = TextPrimary,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        lineHeight = 36.sp
    ),
    headlineMedium = TextStyle(
        color = TextPrimary,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default,
        lineHeight = 28.sp
    ),
    titleLarge = TextStyle(
        color = TextPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default,
        lineHeight = 24.sp
    ),
    bodyLarge = TextStyle(
        color = TextPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 24.sp
    ),
    bodyMedium = TextStyle(
        color = TextSecondary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 20.sp
    ),
    labelSmall = TextStyle(
        color = TextTertiary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default,
        lineHeight = 16.sp
    )
)
