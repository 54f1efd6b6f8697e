package com.dradarex.app.core.security

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide channel for security events. emit does not suspend, so an OkHttp interceptor can
 * call it from its own thread; events nobody collects are dropped.
 */
object SecurityEventBus {
    private val _events = MutableSharedFlow<SecurityEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<SecurityEvent> = _events.asSharedFlow()

    fun emit(event: SecurityEvent) {
        _events.tryEmit(event)
    }
}
