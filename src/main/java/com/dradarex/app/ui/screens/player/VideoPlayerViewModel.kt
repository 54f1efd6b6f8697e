/*
 * Plays one protected lecture video with a Media3 ExoPlayer and publishes everything the screen
 * needs through one UI state flow. initializePlayer replaces the state and then starts two
 * requests that run side by side: lecture details fill in the descriptive fields, and a video
 * token supplies the manifest URL and segment token that setupExoPlayer uses to build the player
 * with custom request headers. Once the player exists, a 250 ms polling loop copies position and
 * buffering into the state. Two refresh loops renew the segment token header and the manifest URL
 * before they expire. Player callbacks and the public control methods all write to the same state,
 * and releasePlayer cancels every job before it releases the player; it runs at the start of each
 * initialization and when the ViewModel is cleared.
 */
package com.dradarex.app.ui.screens.player

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.dradarex.app.BuildConfig
import com.dradarex.app.core.network.VideoTokenResponse
import com.dradarex.app.core.security.KeystoreManager
import com.dradarex.app.core.storage.SecurePreferences
import com.dradarex.app.data.repository.ContentRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds at most one player at a time, in exoPlayer. Every coroutine here runs in viewModelScope,
 * which uses the main dispatcher. Player calls, listener callbacks and state writes therefore
 * happen on the same thread on which the player was built.
 */
@UnstableApi
class VideoPlayerViewModel(
        private val contentRepository: ContentRepository
) : ViewModel() {

    /**
     * The single source of truth for the screen. Writers use update, which copies the latest
     * value, so a listener callback and the polling loop cannot overwrite each other's fields with
     * a stale snapshot.
     */
    private val _uiState = MutableStateFlow(VideoPlayerUiState())
    val uiState: StateFlow<VideoPlayerUiState> = _uiState.asStateFlow()

    /**
     * Emits the current player, or null after release, so the UI can attach or detach its view
     * when the instance changes; it is set together with exoPlayer in both places that assign it.
     */
    private val _playerFlow = MutableStateFlow<ExoPlayer?>(null)
    val playerFlow: StateFlow<ExoPlayer?> = _playerFlow.asStateFlow()

    private var exoPlayer: ExoPlayer? = null

    /**
     * Synchronous access to the same instance that playerFlow publishes; null before setup
     * completes, after a failed setup, and after release.
     */
    fun getPlayer(): ExoPlayer? = exoPlayer
    /**
     * Kept after setup so the segment refresh loop can replace the default headers on the factory
     * from which the player's media sources were built.
     */
    private var httpDataSourceFactory: DefaultHttpDataSource.Factory? = null
    /**
     * Read once per initialization and reused when the refresh loop rebuilds the header map,
     * because that map is replaced as a whole and must repeat every header.
     */
    private var deviceFingerprint: String = ""

    // Jobs for the lecture and token requests of initializePlayer, and for loops
    private var lectureDetailsJob: Job? = null
    /**
     * releasePlayer cancels this job, so a token that arrives after a new initialization or after
     * clearing cannot build a second player.
     */
    private var videoTokenJob: Job? = null
    /**
     * Replaced by startProgressPolling and nulled by releasePlayer.
     */
    private var progressPollJob: Job? = null
    /**
     * Each of these loops runs until releasePlayer cancels it or startTokenRefreshLoops restarts
     * it.
     */
    private var segmentRefreshJob: Job? = null
    private var manifestRefreshJob: Job? = null

    /**
     * Can be called again for the same or another lecture. releasePlayer first cancels the
     * previous session's jobs and player. The state is then built fresh rather than copied, so no
     * field from an earlier lecture carries over. Loading stays true until the player reports
     * READY or an error clears it.
     */
    fun initializePlayer(context: Context, lectureId: String, lectureTitle: String) {
        // Release any previous instance first
        releasePlayer()

        // The application context is used for the keystore, the preferences and the player, so
        // none of them keeps a reference to the caller's Activity.
        val appContext = context.applicationContext
        val keystoreManager = KeystoreManager(appContext)
        val securePreferences = SecurePreferences(appContext)

        // This value is sent as a header with every media request.
        deviceFingerprint = keystoreManager.getDeviceFingerprint()
        // Falls back to the literal "user" when no user id is stored; the result becomes
        // watermarkText in the state.
        val watermarkText = securePreferences.userId ?: "user"

        _uiState.value =
                VideoPlayerUiState(
                        lectureId = lectureId,
                        lectureTitle = lectureTitle,
                        watermarkText = watermarkText,
                        isLoading = true,
                        isBuffering = false,
                        errorMessage = null,
                        playerOrientation = "landscape",
                        isFullscreen = false,
                        showControls = true
                )

        // Fetch lecture details from API
        lectureDetailsJob = viewModelScope.launch {
            // Fetches the whole lecture list and picks the entry with this id. If the request
            // fails or the id is absent, these fields are left unchanged. Because the token
            // request runs at the same time, either may finish first. Each one uses update, so
            // neither erases the fields the other set.
            contentRepository.getLectures().onSuccess { lectures ->
                val currentLecture = lectures.find { it.id == lectureId }
                if (currentLecture != null) {
                    _uiState.update {
                        it.copy(
                                channelName = currentLecture.channel?.name
                                        ?: "Elite Masterclasses",
                                description = currentLecture.description ?: "",
                                durationText = currentLecture.duration ?: "",
                                isLiked = currentLecture.isLiked,
                                likePercentage = currentLecture.likePercentage
                        )
                    }
                }
            }
        }

        videoTokenJob = viewModelScope.launch {
            val result = contentRepository.getVideoToken(lectureId)
            // The repository turns a cancelled request into a failure; a released player shows none.
            ensureActive()
            // On success, the manifest URL and segment token are stored, and then the player is
            // built. Polling and the refresh loops start only after that, so the first polling
            // tick already finds the player.
            result.onSuccess { tokenData ->
                _uiState.update {
                    it.copy(
                            isLoading = true,
                            isBuffering = false,
                            errorMessage = null,
                            manifestUrl = tokenData.manifestUrl,
                            segmentToken = tokenData.segmentToken
                    )
                }
                setupExoPlayer(appContext, tokenData.manifestUrl, tokenData.segmentToken)
                startProgressPolling()
                startTokenRefreshLoops(lectureId, tokenData)
            }
                    .onFailure { err ->
                        val msg = err.message ?: ""
                        // Failure messages are classified by substring. The flags are independent,
                        // but the when below ranks them in this order: network, auth, rate limit,
                        // not found. Example: a message "timeout after 401" sets both isNetwork
                        // and isAuth, and the network text is shown.
                        val isAuth =
                                msg.contains("401") ||
                                        msg.contains("403") ||
                                        msg.contains("session", ignoreCase = true) ||
                                        msg.contains("device mismatch", ignoreCase = true)
                        val isNetwork =
                                msg.contains("Unable to resolve host") ||
                                        msg.contains("Failed to connect") ||
                                        msg.contains("Network error", ignoreCase = true) ||
                                        msg.contains("timeout", ignoreCase = true)
                        val isNotFound =
                                msg.contains("404") || msg.contains("not found", ignoreCase = true)
                        // "pace" is matched ignoring case, so any message that contains that word
                        // counts as rate limiting.
                        val isRateLimit = msg.contains("429") || msg.contains("pace", ignoreCase = true)

                        // When no flag matches, the error's own message is shown. The generic text
                        // about the token is used only when the error carries no message at all.
                        val userFriendlyError =
                                when {
                                    isNetwork ->
                                            "Server unreachable. Please check your internet connection and try again in a moment."
                                    isAuth ->
                                            "Session expired or access denied. Please log in again."
                                    isRateLimit -> "Playback pace limit exceeded. Please restart playback."
                                    isNotFound -> "This video is not yet available."
                                    else ->
                                            err.message
                                                    ?: "Failed to acquire video playback token. Please check your network or subscription plan."
                                }
                        // Ends loading with the error. No player is built on this path, and
                        // polling and the refresh loops are not started.
                        _uiState.update {
                            it.copy(isLoading = false, isBuffering = false, errorMessage = userFriendlyError)
                        }
                    }
        }
    }

    /**
     * Builds the player for one manifest URL, starting at resumePositionMs; the only call here
     * leaves it at 0. exoPlayer and playerFlow are assigned only after prepare succeeds. Any
     * exception thrown while building leaves both unchanged and puts the message into errorMessage
     * with loading stopped.
     */
    @UnstableApi
    private fun setupExoPlayer(
            appContext: Context,
            manifestUrl: String,
            initialSegmentToken: String?,
            resumePositionMs: Long = 0L
    ) {
        try {
            // Custom request headers
            val requestProperties =
                    mutableMapOf(
                            "x-dradarex-client" to "dradarex-android-secure-client",
                            "x-device-fingerprint" to deviceFingerprint,
                            "ngrok-skip-browser-warning" to "true"
                    )
            // The token header is added only when the token is non-blank. Otherwise requests go
            // out without it until the segment refresh loop installs one.
            if (!initialSegmentToken.isNullOrBlank()) {
                requestProperties["x-segment-token"] = initialSegmentToken
            }

            // Connect and read timeouts are 15 s each. Cross-protocol redirects are allowed, so a
            // redirect between http and https is followed instead of failing.
            val factory =
                    DefaultHttpDataSource.Factory()
                            .setUserAgent("dradarex-android-secure-client")
                            .setAllowCrossProtocolRedirects(true)
                            .setConnectTimeoutMs(15000)
                            .setReadTimeoutMs(15000)
                            .setDefaultRequestProperties(requestProperties)

            // Stored so the segment refresh loop can later swap the headers on this same factory.
            httpDataSourceFactory = factory

            // Passing the factory to DefaultMediaSourceFactory makes the media source load the
            // manifest and its segments through these headers.
            val mediaSourceFactory =
                    DefaultMediaSourceFactory(appContext).setDataSourceFactory(factory)

            val player =
                    ExoPlayer.Builder(appContext)
                            .setMediaSourceFactory(mediaSourceFactory)
                            .build()
                            .apply {
                                addListener(
                                        object : Player.Listener {
                                            // Records width, height and pixel aspect ratio for the
                                            // debug overlay.
                                            override fun onVideoSizeChanged(videoSize: VideoSize) {
                                                Log.d(
                                                        "DradarexPlayer",
                                                        "VideoSize changed: ${videoSize.width}x${videoSize.height}, par=${videoSize.pixelWidthHeightRatio}"
                                                )
                                                _uiState.update {
                                                    it.copy(
                                                            debugInfo =
                                                                    it.debugInfo.copy(
                                                                            videoWidth = videoSize.width,
                                                                            videoHeight = videoSize.height,
                                                                            pixelRatio = videoSize.pixelWidthHeightRatio
                                                                    )
                                                    )
                                                }
                                            }

                                            // Scans only selected video groups and records the
                                            // format of each selected track; if several are
                                            // selected, the last one written wins. Width and
                                            // height are overwritten only when positive, because
                                            // Format uses a negative NO_VALUE when they are
                                            // unknown. In that case the size from
                                            // onVideoSizeChanged stays.
                                            override fun onTracksChanged(tracks: Tracks) {
                                                for (trackGroup in tracks.groups) {
                                                    if (trackGroup.type == C.TRACK_TYPE_VIDEO &&
                                                                    trackGroup.isSelected
                                                    ) {
                                                        for (i in 0 until trackGroup.length) {
                                                            if (trackGroup.isTrackSelected(i)) {
                                                                val format =
                                                                        trackGroup.getTrackFormat(i)
                                                                Log.d(
                                                                        "DradarexPlayer",
                                                                        "Active video track: mime=${format.sampleMimeType}, codecs=${format.codecs}, res=${format.width}x${format.height}"
                                                                )
                                                                _uiState.update {
                                                                    it.copy(
                                                                            debugInfo =
                                                                                    it.debugInfo
                                                                                            .copy(
                                                                                                    mimeType = format.sampleMimeType
                                                                                                                    ?: "N/A",
                                                                                                    codecs =
                                                                                                            format.codecs
                                                                                                                    ?: "N/A",
                                                                                                    videoWidth = if (format.width > 0) format.width else it.debugInfo.videoWidth,
                                                                                                    videoHeight = if (format.height > 0) format.height else it.debugInfo.videoHeight
                                                                                            )
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Logs the full error and then maps it to user text
                                            // and a raw debug string.
                                            override fun onPlayerError(
                                                    error: PlaybackException
                                            ) {
                                                Log.e(
                                                        "DradarexPlayer",
                                                        "ExoPlayer playback error: ${error.errorCodeName} (${error.errorCode}) - ${error.message}",
                                                        error
                                                )
                                                // The cause's message is preferred over the
                                                // exception's own. An empty string is used when
                                                // neither exists, so the substring checks below
                                                // never see null.
                                                val errorMsg = error.cause?.message ?: error.message ?: ""
                                                val isNotFound =
                                                        error.errorCode ==
                                                                PlaybackException
                                                                        .ERROR_CODE_IO_FILE_NOT_FOUND ||
                                                                errorMsg.contains("404") ||
                                                                errorMsg.contains(
                                                                        "not found",
                                                                        ignoreCase = true
                                                                ) ||
                                                                error.errorCodeName.contains(
                                                                        "NOT_FOUND",
                                                                        ignoreCase = true
                                                                )
                                                val isForbidden =
                                                        errorMsg.contains("403") ||
                                                                errorMsg.contains("401") ||
                                                                errorMsg.contains(
                                                                        "forbidden",
                                                                        ignoreCase = true
                                                                ) ||
                                                                error.errorCodeName.contains(
                                                                        "FORBIDDEN",
                                                                        ignoreCase = true
                                                                )
                                                val isRateLimited =
                                                        errorMsg.contains("429") ||
                                                                errorMsg.contains(
                                                                        "too many requests",
                                                                        ignoreCase = true
                                                                ) ||
                                                                errorMsg.contains(
                                                                        "pace",
                                                                        ignoreCase = true
                                                                )
                                                val isNetworkDown =
                                                        errorMsg.contains("Unable to resolve host") ||
                                                                errorMsg.contains("ConnectException") ||
                                                                errorMsg.contains("timeout", ignoreCase = true) ||
                                                                error.errorCode ==
                                                                        PlaybackException
                                                                                .ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                                                                error.errorCode ==
                                                                        PlaybackException
                                                                                .ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                                                // The ranking here is not found, forbidden, rate
                                                // limit, network. Example: a connection-failed code
                                                // whose message contains "403" sets both isForbidden
                                                // and isNetworkDown, and the access text wins. The
                                                // fallback text includes the error code name.
                                                val friendly =
                                                        when {
                                                            isNotFound ->
                                                                    "This video is not yet available."
                                                            isForbidden ->
                                                                    "Session expired or access denied. Please verify your subscription or log in again."
                                                            isRateLimited ->
                                                                    "Playback pace limit exceeded. Please restart playback."
                                                            isNetworkDown ->
                                                                    "Server unreachable. Please check your connection and try again in a moment."
                                                            else ->
                                                                    "Unable to load video stream (${error.errorCodeName}). Please try again."
                                                        }
                                                // Stops the loading and buffering indicators.
                                                // lastError keeps the raw code name and message for
                                                // the debug overlay, separately from the friendly
                                                // text.
                                                _uiState.update {
                                                    it.copy(
                                                            isBuffering = false,
                                                            isLoading = false,
                                                            errorMessage = friendly,
                                                            debugInfo =
                                                                    it.debugInfo.copy(
                                                                            lastError =
                                                                                    "${error.errorCodeName}: $errorMsg"
                                                                    )
                                                    )
                                                }
                                            }

                                            // statusStr is only for the debug overlay. The when
                                            // below decides which user-facing flags change.
                                            override fun onPlaybackStateChanged(playbackState: Int) {
                                                val statusStr =
                                                        when (playbackState) {
                                                            Player.STATE_BUFFERING -> "BUFFERING"
                                                            Player.STATE_READY -> "READY"
                                                            Player.STATE_ENDED -> "ENDED"
                                                            Player.STATE_IDLE -> "IDLE"
                                                            else -> "UNKNOWN"
                                                        }
                                                when (playbackState) {
                                                    Player.STATE_BUFFERING ->
                                                            _uiState.update {
                                                                it.copy(
                                                                        isBuffering = true,
                                                                        debugInfo = it.debugInfo.copy(playerState = statusStr)
                                                                )
                                                            }
                                                    // Duration can be unknown at READY; Media3 reports
                                                    // that as a negative value. It is coerced to 0 here,
                                                    // and the existing durationMs is then kept. READY
                                                    // also clears errorMessage, so reaching it after an
                                                    // error hides the earlier message.
                                                    Player.STATE_READY -> {
                                                        val actualDur = this@apply.duration.coerceAtLeast(0L)
                                                        _uiState.update {
                                                            it.copy(
                                                                    isBuffering = false,
                                                                    durationMs = if (actualDur > 0L) actualDur else it.durationMs,
                                                                    isLoading = false,
                                                                    errorMessage = null,
                                                                    debugInfo = it.debugInfo.copy(playerState = statusStr)
                                                            )
                                                        }
                                                    }
                                                    // Sets isPlaying to false directly instead of
                                                    // waiting for onIsPlayingChanged.
                                                    Player.STATE_ENDED ->
                                                            _uiState.update {
                                                                it.copy(
                                                                        isBuffering = false,
                                                                        isPlaying = false,
                                                                        debugInfo = it.debugInfo.copy(playerState = statusStr)
                                                                )
                                                            }
                                                    // IDLE changes only the debug state. The loading and
                                                    // error flags are left to onPlayerError and the
                                                    // other states.
                                                    Player.STATE_IDLE ->
                                                            _uiState.update {
                                                                it.copy(
                                                                        debugInfo = it.debugInfo.copy(playerState = statusStr)
                                                                )
                                                            }
                                                }
                                            }

                                            // Gives an immediate update. The polling loop also
                                            // rewrites isPlaying from player.isPlaying every 250
                                            // ms.
                                            override fun onIsPlayingChanged(isPlaying: Boolean) {
                                                _uiState.update {
                                                    it.copy(isPlaying = isPlaying)
                                                }
                                            }
                                        }
                                )

                                // These analytics callbacks feed only debugInfo.
                                addAnalyticsListener(
                                        object : AnalyticsListener {
                                            override fun onVideoDecoderInitialized(
                                                    eventTime: AnalyticsListener.EventTime,
                                                    decoderName: String,
                                                    initializedTimestampMs: Long,
                                                    initializationDurationMs: Long
                                            ) {
                                                Log.d("DradarexPlayer", "Video decoder initialized: $decoderName in ${initializationDurationMs}ms")
                                                _uiState.update {
                                                    it.copy(
                                                        debugInfo = it.debugInfo.copy(
                                                            decoderName = decoderName
                                                        )
                                                    )
                                                }
                                            }

                                            // Adds each reported batch to the running total. The
                                            // total is reset only when initializePlayer builds a
                                            // fresh state.
                                            override fun onDroppedVideoFrames(
                                                    eventTime: AnalyticsListener.EventTime,
                                                    droppedFrames: Int,
                                                    elapsedMs: Long
                                            ) {
                                                _uiState.update {
                                                    it.copy(
                                                        debugInfo = it.debugInfo.copy(
                                                            droppedFrames = it.debugInfo.droppedFrames + droppedFrames
                                                        )
                                                    )
                                                }
                                            }

                                            // Marks the surface valid once a frame reaches the
                                            // output. updateSurfaceValidity can later set it
                                            // either way.
                                            override fun onRenderedFirstFrame(
                                                    eventTime: AnalyticsListener.EventTime,
                                                    output: Any,
                                                    renderTimeMs: Long
                                            ) {
                                                Log.d("DradarexPlayer", "First video frame rendered on output: $output in ${renderTimeMs}ms")
                                                _uiState.update {
                                                    it.copy(
                                                        debugInfo = it.debugInfo.copy(
                                                            isSurfaceValid = true
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                )
                            }

            // The item is set with its start position, prepare begins loading, and playWhenReady
            // set to true starts playback as soon as enough is buffered.
            val mediaItem = MediaItem.fromUri(manifestUrl)
            player.setMediaItem(mediaItem, resumePositionMs)
            player.prepare()
            player.playWhenReady = true

            // Published only after prepare, so observers never receive a player without a media
            // item.
            exoPlayer = player
            _playerFlow.value = player
        } catch (e: Exception) {
            _uiState.update {
                it.copy(errorMessage = "Failed to initialize player: ${e.message}", isLoading = false)
            }
        }
    }

    /**
     * Cancels any earlier loop, then samples the player every 250 ms, which is about four state
     * updates per second. Negative position and buffered values are coerced to 0. An unknown
     * duration keeps the previous durationMs. While exoPlayer is null a tick does nothing, but the
     * loop keeps running until it is cancelled.
     */
    private fun startProgressPolling() {
        progressPollJob?.cancel()
        progressPollJob =
                viewModelScope.launch {
                    while (isActive) {
                        exoPlayer?.let { player ->
                            val pos = player.currentPosition.coerceAtLeast(0L)
                            val dur = player.duration.coerceAtLeast(0L)
                            val buf = player.bufferedPosition.coerceAtLeast(0L)
                            val isActuallyPlaying = player.isPlaying

                            _uiState.update {
                                it.copy(
                                        currentPositionMs = pos,
                                        durationMs = if (dur > 0L) dur else it.durationMs,
                                        bufferedPositionMs = buf,
                                        isPlaying = isActuallyPlaying
                                )
                            }
                        }
                        delay(250)
                    }
                }
    }

    /**
     * Starts two independent loops that renew credentials before they expire. Any loops already
     * running are cancelled first, so a repeated call never runs two of each.
     */
    private fun startTokenRefreshLoops(
            lectureId: String,
            initialToken: VideoTokenResponse
    ) {
        segmentRefreshJob?.cancel()
        manifestRefreshJob?.cancel()

        // Dynamic Segment Token refresh (30 seconds early)
        val segmentInterval = (initialToken.segmentExpiresIn - 30).coerceAtLeast(30) * 1000L
        // The expiry is in seconds and is converted to milliseconds. Example: segmentExpiresIn 120
        // gives 120 − 30 = 90, so 90,000 ms. Expiry 40 gives 10, which is raised to the 30 s
        // floor, so 30,000 ms.
        segmentRefreshJob =
                viewModelScope.launch {
                    var nextDelay = segmentInterval
                    while (isActive) {
                        // The delay comes before the first request because the initial token
                        // covers the first interval. A failed refresh is tried again after 5 s,
                        // while the current token still has about 30 s left.
                        delay(nextDelay)
                        nextDelay = 5_000L
                        // On success the full interval is restored, the token goes into the state,
                        // and the whole header map is rebuilt, because setDefaultRequestProperties
                        // replaces the factory's defaults rather than merging. A failure changes
                        // nothing, and the 5 s retry delay stays in place.
                        contentRepository.getSegmentToken(lectureId).onSuccess { tokenData ->
                            nextDelay = segmentInterval
                            _uiState.update { it.copy(segmentToken = tokenData.segmentToken) }
                            httpDataSourceFactory?.setDefaultRequestProperties(
                                    mapOf(
                                            "x-dradarex-client" to "dradarex-android-secure-client",
                                            "x-device-fingerprint" to deviceFingerprint,
                                            "ngrok-skip-browser-warning" to "true",
                                            "x-segment-token" to tokenData.segmentToken
                                    )
                            )
                        }
                    }
                }

        // Dynamic Manifest URL refresh (5 minutes early)
        val manifestInterval = (initialToken.manifestExpiresIn - 300).coerceAtLeast(300) * 1000L
        // Example: manifestExpiresIn 3600 gives 3300 s, so 3,300,000 ms. Expiry 400 gives 100,
        // which is raised to the 300 s floor, so 300,000 ms.
        manifestRefreshJob =
                viewModelScope.launch {
                    var nextDelay = manifestInterval
                    while (isActive) {
                        // A failed refresh is tried again after 5 s, before the current URL runs out.
                        delay(nextDelay)
                        nextDelay = 5_000L
                        // On success the state takes the new URL even if no player exists. The
                        // player is then given a new item at the position read just before, and
                        // prepare reloads the stream from there; playWhenReady is not changed, so
                        // playback continues as before.
                        contentRepository.getVideoManifest(lectureId).onSuccess { manifestData ->
                            nextDelay = manifestInterval
                            _uiState.update { it.copy(manifestUrl = manifestData.manifestUrl) }

                            exoPlayer?.let { player ->
                                val currentPos = player.currentPosition
                                val newMediaItem = MediaItem.fromUri(manifestData.manifestUrl)
                                player.setMediaItem(newMediaItem, currentPos)
                                player.prepare()
                            }
                        }
                    }
                }
    }

    /**
     * Decides from isPlaying. While the player is buffering with playWhenReady set, isPlaying is
     * false, so this calls play.
     */
    fun togglePlayPause() {
        val player = exoPlayer ?: return
        if (player.isPlaying) player.pause() else player.play()
    }

    /**
     * With no player, this and pause do nothing and leave the state unchanged.
     */
    fun play() {
        exoPlayer?.play()
    }

    fun pause() {
        exoPlayer?.pause()
    }

    /**
     * Clamps the target to the known duration. An unknown duration becomes 0 and removes the upper
     * bound. Example: duration 60,000 and target 90,000 seeks to 60,000. Target −500 seeks to 0.
     */
    fun seekTo(positionMs: Long) {
        exoPlayer?.let {
            val durationMs = it.duration.coerceAtLeast(0L)
            val safeTarget =
                    positionMs.coerceIn(0L, if (durationMs > 0L) durationMs else Long.MAX_VALUE)
            it.seekTo(safeTarget)
            // The state is updated at once so the seek bar moves before the next polling tick.
            _uiState.update { state -> state.copy(currentPositionMs = safeTarget) }
        }
    }

    /**
     * Same clamping, relative to the current position. Example: at 10,000 ms, skipping −15,000
     * gives −5,000, which is clamped to 0. With duration 60,000, at 55,000 ms, skipping +10,000
     * lands at 60,000.
     */
    fun skip(deltaMs: Long) {
        exoPlayer?.let {
            val curPos = it.currentPosition
            val durationMs = it.duration.coerceAtLeast(0L)
            val newPos = (curPos + deltaMs).coerceIn(0L, if (durationMs > 0L) durationMs else Long.MAX_VALUE)
            it.seekTo(newPos)
            _uiState.update { state -> state.copy(currentPositionMs = newPos) }
        }
    }

    /**
     * The state records the speed and closes the selector even when no player exists.
     */
    fun setPlaybackSpeed(speed: Float) {
        exoPlayer?.setPlaybackSpeed(speed)
        _uiState.update { it.copy(playbackSpeed = speed, showSpeedSelector = false) }
    }

    /**
     * The new mute value comes from the state flag, not from the player's volume. Unmuting always
     * sets volume 1. With no player, neither the volume nor the flag changes.
     */
    fun toggleMute() {
        val player = exoPlayer ?: return
        val newMute = !_uiState.value.isMuted
        player.volume = if (newMute) 0f else 1f
        _uiState.update { it.copy(isMuted = newMute) }
    }

    /**
     * Accepts any string. togglePlayerOrientation treats every value other than "landscape" as the
     * portrait side.
     */
    fun setPlayerOrientation(orientation: String) = _uiState.update { it.copy(playerOrientation = orientation) }

    /**
     * Example: "landscape" becomes "portrait"; "portrait" or any other value becomes "landscape".
     */
    fun togglePlayerOrientation() {
        _uiState.update {
            val newOrientation =
                    when (it.playerOrientation) {
                        "landscape" -> "portrait"
                        else         -> "landscape"
                    }
            it.copy(playerOrientation = newOrientation)
        }
    }

    /**
     * Only debug builds can show the overlay; in release builds the call does nothing.
     */
    fun toggleDebugOverlay() {
        if (BuildConfig.DEBUG) {
            _uiState.update { it.copy(showDebugOverlay = !it.showDebugOverlay) }
        }
    }

    /**
     * Lets the view side report the surface's state. It overwrites the flag that
     * onRenderedFirstFrame sets.
     */
    fun updateSurfaceValidity(isValid: Boolean, surfaceType: String) {
        _uiState.update {
            it.copy(debugInfo = it.debugInfo.copy(isSurfaceValid = isValid, surfaceType = surfaceType))
        }
    }

    /**
     * These fullscreen and controls methods change only UI flags and never call the player.
     */
    fun setFullscreen(fullscreen: Boolean) {
        _uiState.update { it.copy(isFullscreen = fullscreen) }
    }

    fun toggleFullscreen() {
        _uiState.update { it.copy(isFullscreen = !it.isFullscreen) }
    }

    /**
     * setControlsVisible and setShowSpeedSelector set their flag directly; the toggles invert the
     * current value inside update.
     */
    fun setControlsVisible(visible: Boolean) = _uiState.update { it.copy(showControls = visible) }

    fun toggleControls() {
        _uiState.update { it.copy(showControls = !it.showControls) }
    }

    fun setShowSpeedSelector(show: Boolean) = _uiState.update { it.copy(showSpeedSelector = show) }

    /**
     * Needs a lecture id and ignores taps while a request is in flight. The state changes first
     * and the request follows. The like percentage moves by one and stays within 0–100. Example:
     * 42 not liked becomes liked at 43. Liking at 100 stays at 100, and unliking at 0 stays at 0.
     */
    fun toggleLike() {
        val lectureId = _uiState.value.lectureId
        if (lectureId.isBlank() || _uiState.value.isLiking) return

        // Current values before optimistic update
        val current = _uiState.value.isLiked
        val currentPercent = _uiState.value.likePercentage

        // Optimistic UI toggle update
        val optimisticLiked = !current
        val optimisticPercent =
                if (optimisticLiked) (currentPercent + 1).coerceAtMost(100)
                else (currentPercent - 1).coerceAtLeast(0)

        // isLiking is set in the same update as the optimistic values, so a second tap is rejected
        // until the result arrives.
        _uiState.update { it.copy(isLiked = optimisticLiked, likePercentage = optimisticPercent, isLiking = true) }

        viewModelScope.launch {
            // This job is not stored, so releasePlayer does not cancel it. It ends only with the
            // ViewModel scope. Success replaces both fields with the server's values. Failure
            // restores the values captured before the toggle.
            contentRepository.toggleLikeVideo(lectureId)
                    .onSuccess { likeResponse ->
                        // Replace with server truth on success
                        _uiState.update {
                            it.copy(
                                    isLiked = likeResponse.isLiked,
                                    likePercentage = likeResponse.likePercentage,
                                    isLiking = false
                            )
                        }
                    }
                    .onFailure {
                        // Revert optimistic update on failure
                        _uiState.update {
                            it.copy(
                                    isLiked = current,
                                    likePercentage = currentPercent,
                                    isLiking = false
                            )
                        }
                    }
        }
    }

    /**
     * Rebuilds the whole session from the stored id and title. It does nothing when no lecture id
     * has been stored.
     */
    fun retry(context: Context) {
        val currentId = _uiState.value.lectureId
        val currentTitle = _uiState.value.lectureTitle
        if (currentId.isNotBlank()) {
            initializePlayer(context, currentId, currentTitle)
        }
    }

    fun releasePlayer() {
        // The pending requests and the loops are cancelled before the player is released, so no
        // late token builds another player and no loop iteration reaches one being torn down.
        lectureDetailsJob?.cancel()
        videoTokenJob?.cancel()
        progressPollJob?.cancel()
        // Each job field is nulled after cancelling, so the restart methods find nothing left to
        // cancel.
        progressPollJob = null

        segmentRefreshJob?.cancel()
        segmentRefreshJob = null

        manifestRefreshJob?.cancel()
        manifestRefreshJob = null

        // The player is stopped and its items cleared before release. Any exception is swallowed,
        // so the fields below are still cleared.
        try {
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
            exoPlayer?.release()
        } catch (e: Exception) {
            // Ignore release errors
        }
        // Clearing both references makes the controls no-ops and lets the UI detach its view.
        exoPlayer = null
        _playerFlow.value = null
    }

    /**
     * Releases the player when the ViewModel is cleared. Coroutines launched in viewModelScope are
     * cancelled with it.
     */
    override fun onCleared() {
        super.onCleared()
        releasePlayer()
    }
}
