/*
 * Drives the authentication lifecycle against the backend: token verification that opens a setup
 * session, account setup, login, logout, device re-verification and password reset, plus local PIN
 * and lockout settings held in SecurePreferences. Each network method collects device identity
 * from KeystoreManager, and in most cases an integrity token from PlayIntegrityManager, then sends
 * one request. A non-success status or an empty body is turned by parseError into an ApiException,
 * which the method catches and returns as Result.failure. On success, ids are written to
 * SecurePreferences before the new state is published on the StateFlow, and determineInitialState
 * reads those same keys at construction, so a restarted app resumes where it left off. verifyToken
 * must succeed before setupAccount, because setupAccount needs the setup session id that
 * verifyToken stores.
 */
package com.dradarex.app.data.repository

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.dradarex.app.core.network.AccountSetupRequest
import com.dradarex.app.core.network.AccountSetupResponse
import com.dradarex.app.core.network.ApiClient
import com.dradarex.app.core.network.ApiErrorResponse
import com.dradarex.app.core.network.ForgotPasswordRequest
import com.dradarex.app.core.network.LoginRequest
import com.dradarex.app.core.network.LoginResponse
import com.dradarex.app.core.network.DradarexApiService
import com.dradarex.app.core.network.ResetPasswordRequest
import com.dradarex.app.core.network.ReverifyDeviceRequest
import com.dradarex.app.core.network.TokenVerifyRequest
import com.dradarex.app.core.network.TokenVerifyResponse
import com.dradarex.app.core.security.KeystoreManager
import com.dradarex.app.core.security.PlayIntegrityManager
import com.dradarex.app.core.storage.SecurePreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.ResponseBody

/**
 * AuthRepository — backend communication for the auth lifecycle.
 *
 * - An integrity token is fetched before each request that carries one.
 * - Auth state is exposed via a StateFlow.
 * - Errors are returned as Result<T>.
 */
class AuthRepository(
    private val context: Context,
    private val apiService: DradarexApiService = ApiClient.getService(context),
    private val securePreferences: SecurePreferences = SecurePreferences(context),
    private val keystoreManager: KeystoreManager = KeystoreManager(context),
    private val playIntegrityManager: PlayIntegrityManager = PlayIntegrityManager(context)
) {

    private val gson = Gson()
    /**
     * Seeded from persisted preferences at construction; determineInitialState only touches
     * constructor parameters, so calling it from this initializer works even though it is declared
     * further down.
     */
    private val _authState = MutableStateFlow<AuthState>(determineInitialState())
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    val securePrefs: SecurePreferences
        get() = securePreferences

    val currentUserId: String?
        get() = securePreferences.userId

    /**
     * Read from the keystore on every access rather than cached.
     */
    val deviceFingerprint: String
        get() = keystoreManager.getDeviceFingerprint()

    val isPinEnabled: Boolean
        get() = securePreferences.isPinEnabled

    fun hasPin(): Boolean = securePreferences.hasPin()
    fun verifyPin(pin: String): Boolean = securePreferences.verifyPin(pin)
    fun setPin(pin: String) = securePreferences.setPin(pin)
    fun removePin() = securePreferences.removePin()
    /**
     * Flips only the enabled flag; a stored PIN stays in place until removePin is called.
     */
    fun setPinEnabled(enabled: Boolean) { securePreferences.isPinEnabled = enabled }

    /**
     * The deadline is an absolute epoch time, so a lockout survives restarts. Integer division
     * truncates: a deadline 2500 ms ahead yields 2. A past or cleared (0) deadline yields 0.
     */
    fun getLockoutRemainingSeconds(): Long {
        val lockoutUntil = securePreferences.lockoutUntilMs
        val now = System.currentTimeMillis()
        return if (lockoutUntil > now) (lockoutUntil - now) / 1000 else 0L
    }

    fun setLockoutDurationSeconds(seconds: Long) {
        // For example, 30 seconds stores now + 30000 ms. Zero or negative input gives a deadline
        // that is not in the future, so the remaining time reads 0.
        val lockoutUntil = System.currentTimeMillis() + (seconds * 1000)
        securePreferences.lockoutUntilMs = lockoutUntil
    }

    fun clearLockout() {
        // Zero is always earlier than the current time, so getLockoutRemainingSeconds returns 0
        // afterwards.
        securePreferences.lockoutUntilMs = 0L
    }

    /**
     * LoggedIn is checked first, so a completed login wins over leftover setup ids. LoggedIn needs
     * the flag plus a non-blank session and user id. For example, isLoggedIn true with a blank
     * sessionId falls through to the setup check, and SetupPending needs both setup ids. The plan
     * is not persisted, so a restored SetupPending is built without it.
     */
    private fun determineInitialState(): AuthState {
        val sessionId = securePreferences.sessionId
        val userId = securePreferences.userId
        val setupSessionId = securePreferences.setupSessionId
        val setupReferenceId = securePreferences.setupReferenceId
        val isLoggedIn = securePreferences.isLoggedIn

        return when {
            isLoggedIn && !sessionId.isNullOrBlank() && !userId.isNullOrBlank() -> 
                AuthState.LoggedIn(userId, sessionId)
            !setupSessionId.isNullOrBlank() && !setupReferenceId.isNullOrBlank() -> 
                AuthState.SetupPending(setupSessionId, setupReferenceId)
            else -> AuthState.LoggedOut
        }
    }

    suspend fun verifyToken(
        token: String,
        captchaToken: String? = null
    ): Result<TokenVerifyResponse> = try {
        // The nonce is the UTF-8 bytes of the token as given, before the trim applied in the
        // request body.
        val integrityToken = playIntegrityManager.requestIntegrityToken(
            token.toByteArray(Charsets.UTF_8)
        )

        val deviceFingerprint = keystoreManager.getDeviceFingerprint()

        val response = apiService.verifyToken(
            TokenVerifyRequest(
                token = token.trim(),
                deviceId = deviceFingerprint,
                integrityToken = integrityToken,
                captchaToken = captchaToken
            )
        )

        // A 2xx response with no body is also treated as failure. Server-supplied error code and
        // message take priority over the local defaults.
        if (!response.isSuccessful || response.body() == null) {
            val error = parseError(response.errorBody())
            throw ApiException(
                errorCode = error.error ?: "verify_failed",
                message = error.message ?: "Token verification failed"
            )
        }

        val body = response.body()!!
        // Both setup ids are persisted so setupAccount, and determineInitialState after a restart,
        // can continue the pending setup.
        securePreferences.setupSessionId = body.setupSessionId
        securePreferences.setupReferenceId = body.referenceId
        _authState.value = AuthState.SetupPending(body.setupSessionId, body.referenceId, body.plan)
        Result.success(body)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun setupAccount(
        userId: String,
        password: String,
        mobileNumber: String? = null,
        captchaToken: String? = null
    ): Result<AccountSetupResponse> = try {
        // Precondition: verifyToken must have stored a setup session. Otherwise the thrown
        // exception becomes Result.failure, and no request is sent.
        val setupSessionId = securePreferences.setupSessionId
            ?: throw IllegalStateException("No active setup session found. Please re-verify token.")

        val deviceFingerprint = keystoreManager.getDeviceFingerprint()
        val publicKeyBase64 = keystoreManager.getPublicKeyBase64()

        val deviceModel = Build.MODEL
        val deviceManufacturer = Build.MANUFACTURER
        val osVersion = Build.VERSION.RELEASE
        // Produces a string such as "2.1 (15)". If the package lookup throws, the fixed fallback
        // is sent instead.
        val appVersion = try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pInfo.versionName} (${pInfo.versionCode})"
        } catch (e: Exception) {
            "1.0.0"
        }

        // No integrity token is requested on this path. The user id is normalized, so " Alice " is
        // sent as "alice". The password is sent exactly as typed.
        val response = apiService.setupAccount(
            AccountSetupRequest(
                setupSessionId = setupSessionId,
                deviceFingerprint = deviceFingerprint,
                userId = userId.trim().lowercase(),
                password = password,
                mobileNumber = mobileNumber?.trim(),
                devicePublicKey = publicKeyBase64,
                captchaToken = captchaToken,
                deviceModel = deviceModel,
                deviceManufacturer = deviceManufacturer,
                osVersion = osVersion,
                appVersion = appVersion
            )
        )

        if (!response.isSuccessful || response.body() == null) {
            val error = parseError(response.errorBody())
            throw ApiException(
                errorCode = error.error ?: "setup_failed",
                message = error.message ?: "Account setup failed"
            )
        }

        val body = response.body()!!

        // Persist session and clear setup session
        securePreferences.sessionId = body.sessionId
        // Persist the session, mark logged in, then drop the setup ids, so the next
        // determineInitialState returns LoggedIn. The flow is updated only after storage is
        // written.
        securePreferences.userId = body.userId
        securePreferences.setLoggedIn(true)
        securePreferences.clearSetupSession()

        _authState.value = AuthState.LoggedIn(body.userId, body.sessionId)
        Result.success(body)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun login(
        userId: String,
        password: String,
        telegramOtp: String? = null,
        captchaToken: String? = null
    ): Result<LoginResponse> = try {
        // Device identity comes from the keystore's fingerprint and public key, letting the server
        // tie the session to this device.
        val deviceFingerprint = keystoreManager.getDeviceFingerprint()
        val publicKeyBase64 = keystoreManager.getPublicKeyBase64()

        // Fetch integrity token with the user id as the nonce binding
        val integrityToken = playIntegrityManager.requestIntegrityToken(
            userId.toByteArray(Charsets.UTF_8)
        )

        val deviceModel = Build.MODEL
        val deviceManufacturer = Build.MANUFACTURER
        val osVersion = Build.VERSION.RELEASE
        val appVersion = try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pInfo.versionName} (${pInfo.versionCode})"
        } catch (e: Exception) {
            "1.0.0"
        }

        // The integrity nonce uses the raw userId, while the request sends it trimmed and
        // lowercased.
        val response = apiService.login(
            LoginRequest(
                userId = userId.trim().lowercase(),
                password = password,
                deviceId = deviceFingerprint,
                devicePublicKey = publicKeyBase64,
                integrityToken = integrityToken,
                captchaToken = captchaToken,
                telegramOtp = telegramOtp?.trim(),
                deviceModel = deviceModel,
                deviceManufacturer = deviceManufacturer,
                osVersion = osVersion,
                appVersion = appVersion
            )
        )

        if (!response.isSuccessful || response.body() == null) {
            val error = parseError(response.errorBody())
            // Login errors carry extra fields. "== true" maps an absent flag to false, and
            // retryAfterSeconds and attemptsLeft pass through as received. Callers can read
            // requiresOtp and then retry with telegramOtp, or read requiresReverification and
            // start the reverify flow.
            throw ApiException(
                errorCode = error.error ?: "login_failed",
                message = error.message ?: "Login failed",
                requiresOtp = error.requiresOtp == true,
                requiresReverification = error.requiresReverification == true,
                retryAfterSeconds = error.retryAfterSeconds,
                attemptsLeft = error.attemptsLeft
            )
        }

        val body = response.body()!!
        // Unlike setupAccount, this does not clear any setup session ids.
        securePreferences.sessionId = body.sessionId
        securePreferences.userId = body.userId
        securePreferences.setLoggedIn(true)

        _authState.value = AuthState.LoggedIn(body.userId, body.sessionId)
        Result.success(body)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun logout(): Result<Unit> = try {
        // Best-effort server-side logout — even if this fails, clear locally
        apiService.logout()
        // Both branches clear local data, set LoggedOut and return success, so a caller never sees
        // a failed Result from logout.
        securePreferences.clearAllSessionData()
        _authState.value = AuthState.LoggedOut
        Result.success(Unit)
    } catch (e: Exception) {
        securePreferences.clearAllSessionData()
        _authState.value = AuthState.LoggedOut
        Result.success(Unit)
    }

    suspend fun requestReverificationOtp(userId: String? = null): Result<String> = try {
        // Falls back to the stored user id. With nothing stored, userId and sessionId go out as
        // null. The integrity nonce here is a fixed literal rather than request data.
        val effectiveUserId = userId ?: securePreferences.userId
        val integrityToken = playIntegrityManager.requestIntegrityToken("reverify".toByteArray(Charsets.UTF_8))
        val response = apiService.reverifyDevice(
            ReverifyDeviceRequest(
                action = "request_otp",
                userId = effectiveUserId,
                sessionId = securePreferences.sessionId,
                integrityToken = integrityToken
            )
        )
        if (!response.isSuccessful || response.body() == null) {
            val error = parseError(response.errorBody())
            throw ApiException(
                errorCode = error.error ?: "otp_failed",
                message = error.message ?: "Failed to request OTP"
            )
        }
        // Uses the server's message when present, otherwise a fixed text.
        Result.success(response.body()!!.message ?: "OTP sent to Telegram.")
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun verifyReverificationOtp(otp: String, userId: String? = null): Result<Unit> = try {
        val effectiveUserId = userId ?: securePreferences.userId
        val deviceFingerprint = keystoreManager.getDeviceFingerprint()
        val publicKeyBase64 = keystoreManager.getPublicKeyBase64()
        // The nonce is the OTP's raw bytes, while the request sends the trimmed OTP. The current
        // fingerprint and public key go as the new device binding.
        val integrityToken = playIntegrityManager.requestIntegrityToken(otp.toByteArray(Charsets.UTF_8))
        
        val response = apiService.reverifyDevice(
            ReverifyDeviceRequest(
                action = "verify_otp",
                userId = effectiveUserId,
                sessionId = securePreferences.sessionId,
                otp = otp.trim(),
                newDeviceId = deviceFingerprint,
                devicePublicKey = publicKeyBase64,
                integrityToken = integrityToken
            )
        )
        if (!response.isSuccessful || response.body() == null) {
            val error = parseError(response.errorBody())
            throw ApiException(
                errorCode = error.error ?: "verify_otp_failed",
                message = error.message ?: "Failed to verify OTP"
            )
        }
        val body = response.body()!!
        val newSessionId = body.sessionId
        // Without a session id in the reply, success is returned with storage and state untouched.
        // With a session id but no known user id, only the session is stored, and authState keeps
        // its previous value.
        if (!newSessionId.isNullOrBlank()) {
            securePreferences.sessionId = newSessionId
            
            // Re-login client-side if re-verified
            if (!effectiveUserId.isNullOrBlank()) {
                securePreferences.userId = effectiveUserId
                securePreferences.setLoggedIn(true)
                _authState.value = AuthState.LoggedIn(effectiveUserId, newSessionId)
            }
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun forgotPassword(userId: String): Result<String> = try {
        // Sends no integrity token or device data, and leaves local session and auth state
        // unchanged.
        val response = apiService.forgotPassword(
            ForgotPasswordRequest(userId = userId.trim().lowercase())
        )
        if (!response.isSuccessful || response.body() == null) {
            val error = parseError(response.errorBody())
            throw ApiException(
                errorCode = error.error ?: "forgot_failed",
                message = error.message ?: "Password reset request failed"
            )
        }
        Result.success(response.body()!!.message ?: "OTP sent to your Telegram.")
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun resetPassword(
        userId: String,
        otp: String,
        newPassword: String
    ): Result<String> = try {
        // Only the user id and OTP are normalized; the new password is sent as typed. Local
        // session state is not touched.
        val response = apiService.resetPassword(
            ResetPasswordRequest(
                userId = userId.trim().lowercase(),
                otp = otp.trim(),
                newPassword = newPassword
            )
        )
        if (!response.isSuccessful || response.body() == null) {
            val error = parseError(response.errorBody())
            throw ApiException(
                errorCode = error.error ?: "reset_failed",
                message = error.message ?: "Password reset failed"
            )
        }
        Result.success(response.body()!!.message ?: "Password reset successfully.")
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Clears all local auth data and transitions to LoggedOut state.
     */
    fun handleSessionKick() {
        // Purely local: unlike logout, no server request is made.
        securePreferences.clearAllSessionData()
        _authState.value = AuthState.LoggedOut
    }

    /**
     * Clears all local auth data and transitions to LoggedOut state.
     */
    fun handleAccountBlocked() {
        // Same local effect as handleSessionKick; no server request is made.
        securePreferences.clearAllSessionData()
        _authState.value = AuthState.LoggedOut
    }

    /**
     * A null body yields the "unknown" error. Malformed JSON makes Gson throw, and empty input
     * makes it return null, which the !! turns into an exception. Both are caught and mapped to
     * "parsing_error". string() consumes the body, so each caller reads it once.
     */
    private fun parseError(body: ResponseBody?): ApiErrorResponse {
        return try {
            val raw = body?.string() ?: return ApiErrorResponse("unknown", "Unknown server error")
            gson.fromJson(raw, ApiErrorResponse::class.java)!!
        } catch (e: Exception) {
            ApiErrorResponse("parsing_error", "An unexpected error occurred.")
        }
    }
}
