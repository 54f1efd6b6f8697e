/*
 * Holds one immutable snapshot of a lecture video player screen: lecture details, loading and
 * error status, stream source, like status, playback position and settings, and UI toggles.
 */
package com.dradarex.app.ui.screens.player

/**
 * The defaults describe a screen that has not finished loading: isLoading is true, position and
 * duration are zero, speed and volume are 1.0, and the controls are shown. The error, manifest URL
 * and token stay null until set. As a data class, copy() returns a new instance with only the
 * named fields changed.
 */
data class VideoPlayerUiState(
    val lectureId: String = "",
    val lectureTitle: String = "",
    val channelName: String = "Elite Masterclasses",
    val description: String = "",
    val durationText: String = "",
    val watermarkText: String = "",
    val isLoading: Boolean = true,
    val isBuffering: Boolean = false,
    val errorMessage: String? = null,
    val manifestUrl: String? = null,
    val segmentToken: String? = null,
    val isLiked: Boolean = false,
    val likePercentage: Int = 0,
    val isLiking: Boolean = false,
    val isPlaying: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedPositionMs: Long = 0L,
    val playbackSpeed: Float = 1.0f,
    val isMuted: Boolean = false,
    val volume: Float = 1.0f,
    val playerOrientation: String = "landscape",
    val isFullscreen: Boolean = false,
    val showControls: Boolean = true,
    val showSpeedSelector: Boolean = false,
    val showDebugOverlay: Boolean = false,
    val debugInfo: VideoDebugInfo = VideoDebugInfo()
)
