/*
 * Disposal restores a non-null activity to portrait orientation and shows its system bars again;
 * with a null activity, disposal does nothing.
 */
package com.dradarex.app.ui.screens.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class OrientationRestoreEffect(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.apply {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Restore system bars
            WindowCompat.getInsetsController(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
