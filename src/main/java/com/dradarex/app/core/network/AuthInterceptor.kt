package com.dradarex.app.core.network

import com.dradarex.app.core.security.DeviceEnvironmentDetector
import com.dradarex.app.core.security.KeystoreManager
import com.dradarex.app.core.security.SecurityEvent
import com.dradarex.app.core.security.SecurityEventBus
import com.dradarex.app.core.storage.SecurePreferences
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Authorization interceptor. Automatically injects the user's session token 
 * into standard headers and extracts security responses (like session kick or mismatch).
 */
class AuthInterceptor(
    private val securePreferences: SecurePreferences,
    private val keystoreManager: KeystoreManager,
    private val deviceDetector: DeviceEnvironmentDetector
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        // 1. Inject Authorization header if session exists
        val sessionToken = securePreferences.sessionId
        // An Authorization header already on the request is left as is. A null or blank token adds
        // none.
        if (!sessionToken.isNullOrBlank() && originalRequest.header("Authorization") == null) {
            requestBuilder.header("Authorization", "Bearer $sessionToken")
        }

        // 2. Inject device security context headers
        val installationId = keystoreManager.getDeviceFingerprint()
        // header() replaces any existing value with the same name instead of adding a second one.
        requestBuilder.header("x-device-fingerprint", installationId)
        // Send the collected device environment signals
        requestBuilder.header("x-device-signals", deviceDetector.collectSignalsJson())
        // Skip ngrok's browser warning page
        requestBuilder.header("ngrok-skip-browser-warning", "true")

        val response = chain.proceed(requestBuilder.build())

        // 3. Parse security status codes and emit App-level alerts
        if (response.code == 401 || response.code == 403) {
            try {
                // peekBody copies at most 4096 bytes and leaves the body readable for the caller.
                // Markers past that limit are not matched.
                val responseBody = response.peekBody(4096).string()
                // The first match wins: account_blocked takes precedence over device mismatch, and
                // device mismatch over session errors.
                if (responseBody.contains("account_blocked")) {
                    SecurityEventBus.emit(SecurityEvent.AccountBlocked())
                } else if (responseBody.contains("device_mismatch") || responseBody.contains("\"requires_reverification\":true")) {
                    SecurityEventBus.emit(SecurityEvent.DeviceMismatch())
                } else if (responseBody.contains("session_invalid") || responseBody.contains("session_terminated") || responseBody.contains("session_expired")) {
                    // Only emit when a session was stored locally
                    if (!sessionToken.isNullOrBlank()) {
                        SecurityEventBus.emit(SecurityEvent.SessionKicked())
                    }
                }
            } catch (e: Exception) {
                // Peek or read body failed, ignore safely
            }
        }

        // The response is passed on unchanged, whether or not an event was emitted.
        return response
    }
}
