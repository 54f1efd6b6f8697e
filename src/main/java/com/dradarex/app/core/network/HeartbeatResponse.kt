package com.dradarex.app.core.network

/**
 * Holds a heartbeat's success flag and a nullable Long timestamp.
 */
data class HeartbeatResponse(
    val success: Boolean,
    val timestamp: Long?
)
