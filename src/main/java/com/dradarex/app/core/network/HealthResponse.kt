package com.dradarex.app.core.network

/**
 * Holds a health check's status and service name, both nullable.
 */
data class HealthResponse(
    val status: String?,
    val service: String?
)
