package com.dradarex.app.core.security

/**
 * App-level security alerts raised by AuthInterceptor from 401/403 responses and shown by
 * MainScreenContent.
 */
sealed class SecurityEvent {
    data class SessionKicked(val reason: String = "Your session has ended. Please log in again.") : SecurityEvent()
    class DeviceMismatch : SecurityEvent()
    data class AccountBlocked(val reason: String = "Your account has been blocked. Please contact support.") : SecurityEvent()
}
