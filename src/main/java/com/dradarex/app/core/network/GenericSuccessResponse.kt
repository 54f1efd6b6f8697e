package com.dradarex.app.core.network

/**
 * Carries a success flag and an optional server message.
 */
data class GenericSuccessResponse(
    val success: Boolean,
    val message: String?
)
