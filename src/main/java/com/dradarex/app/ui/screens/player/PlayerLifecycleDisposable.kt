/*
 * Disposal detaches the lifecycle observer before releasing the view model's player, so later
 * lifecycle events cannot reach the observer once the player is gone.
 */
package com.dradarex.app.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PlayerLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: VideoPlayerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.releasePlayer()
    }
}
