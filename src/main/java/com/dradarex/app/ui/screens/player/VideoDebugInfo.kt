/*
 * Immutable snapshot of video playback diagnostics whose defaults describe an idle player with no
 * video size, no dropped frames, no valid surface and no error.
 */
package com.dradarex.app.ui.screens.player

data class VideoDebugInfo(
    val playerState: String = "IDLE",
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val pixelRatio: Float = 1.0f,
    val mimeType: String = "N/A",
    val codecs: String = "N/A",
    val decoderName: String = "N/A",
    val droppedFrames: Long = 0L,
    val isSurfaceValid: Boolean = false,
    val surfaceType: String = "TextureView",
    val lastError: String = "None"
)
