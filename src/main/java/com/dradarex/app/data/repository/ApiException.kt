package com.dradarex.app.data.repository

// === API EXCEPTION ===
class ApiException(
    val errorCode: String,
    override val message: String,
    val requiresOtp: Boolean = false,
    val requiresReverification: Boolean = false,
    val retryAfterSeconds: Long? = null,
    val attemptsLeft: Int? = null
) : Exception(message)
