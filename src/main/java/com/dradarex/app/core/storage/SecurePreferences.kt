/*
 * Keeps the login session, pending setup, debug base URL, app PIN and login lockout values in one
 * EncryptedSharedPreferences file, with key names encrypted by AES-256-SIV and values by
 * AES-256-GCM under one master key. Each setter or helper opens its own editor and ends with
 * apply(), so a write is queued to disk asynchronously and only the keys in that one call are
 * grouped together. Login status is not stored on its own but derived from the session id. For the
 * PIN, setPin stores a random salt and the digest SecurityUtils.sha256Hex returns for the salt and
 * PIN, and verifyPin recomputes that digest to compare.
 */
package com.dradarex.app.core.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dradarex.app.core.security.SecurityUtils

class SecurePreferences(context: Context) {

    private val masterKey = MasterKey.Builder(context, "_androidx_security_master_key_")
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PreferenceKeys.PREFS_FILE,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    // ===== SESSION (persistent) =====
    var sessionId: String?
        get() = prefs.getString(PreferenceKeys.KEY_SESSION_ID, null)
        set(value) {
            // A null value removes the key instead of storing null, so the getter's null default
            // and isLoggedIn both treat it as absent.
            if (value != null) prefs.edit().putString(PreferenceKeys.KEY_SESSION_ID, value).apply()
            else prefs.edit().remove(PreferenceKeys.KEY_SESSION_ID).apply()
        }

    var userId: String?
        get() = prefs.getString(PreferenceKeys.KEY_USER_ID, null)
        set(value) {
            if (value != null) prefs.edit().putString(PreferenceKeys.KEY_USER_ID, value).apply()
            else prefs.edit().remove(PreferenceKeys.KEY_USER_ID).apply()
        }

    var setupSessionId: String?
        get() = prefs.getString(PreferenceKeys.KEY_PENDING_SETUP_SESSION_ID, null)
        set(value) {
            if (value != null) prefs.edit().putString(PreferenceKeys.KEY_PENDING_SETUP_SESSION_ID, value).apply()
            else prefs.edit().remove(PreferenceKeys.KEY_PENDING_SETUP_SESSION_ID).apply()
        }

    var setupReferenceId: String?
        get() = prefs.getString(PreferenceKeys.KEY_PENDING_REFERENCE_ID, null)
        set(value) {
            if (value != null) prefs.edit().putString(PreferenceKeys.KEY_PENDING_REFERENCE_ID, value).apply()
            else prefs.edit().remove(PreferenceKeys.KEY_PENDING_REFERENCE_ID).apply()
        }

    /**
     * Logged in means a non-blank session id is stored.
     */
    val isLoggedIn: Boolean
        get() = !sessionId.isNullOrBlank()

    @Suppress("UNUSED_PARAMETER")
    fun setLoggedIn(loggedIn: Boolean) {
        // no-op; derived from sessionId
    }

    // ===== SAVE HELPERS =====
    fun saveSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    fun saveUserId(userId: String) {
        this.userId = userId
    }

    /**
     * All three pending-setup keys go through one editor so they are written together;
     * getPendingSetupSessionId and getPendingReferenceId read the same keys that setupSessionId
     * and setupReferenceId expose.
     */
    fun savePendingSetup(setupSessionId: String, referenceId: String, planJson: String) {
        prefs.edit()
            .putString(PreferenceKeys.KEY_PENDING_SETUP_SESSION_ID, setupSessionId)
            .putString(PreferenceKeys.KEY_PENDING_REFERENCE_ID, referenceId)
            .putString(PreferenceKeys.KEY_PENDING_PLAN_JSON, planJson)
            .apply()
    }

    fun getPendingSetupSessionId(): String? = setupSessionId
    fun getPendingReferenceId(): String? = setupReferenceId
    fun getPendingPlanJson(): String? = prefs.getString(PreferenceKeys.KEY_PENDING_PLAN_JSON, null)

    fun clearPendingSetup() {
        prefs.edit()
            .remove(PreferenceKeys.KEY_PENDING_SETUP_SESSION_ID)
            .remove(PreferenceKeys.KEY_PENDING_REFERENCE_ID)
            .remove(PreferenceKeys.KEY_PENDING_PLAN_JSON)
            .apply()
    }

    fun clearSetupSession() {
        clearPendingSetup()
    }

    fun saveDebugBaseUrl(url: String) {
        prefs.edit().putString(PreferenceKeys.KEY_DEBUG_BASE_URL, url).apply()
    }

    fun getDebugBaseUrl(): String? = prefs.getString(PreferenceKeys.KEY_DEBUG_BASE_URL, null)

    /**
     * Removes only the session and user ids; pending setup, PIN, debug URL and lockout values
     * stay, unlike clearAll.
     */
    fun clearSession() {
        prefs.edit()
            .remove(PreferenceKeys.KEY_SESSION_ID)
            .remove(PreferenceKeys.KEY_USER_ID)
            .apply()
    }

    fun clearAllSessionData() {
        clearAll()
    }

    fun clearAll() {
        // clear() empties the whole file, including the PIN hash, salt and enabled flag, the debug
        // base URL and the lockout timestamp.
        prefs.edit().clear().apply()
    }

    // ===== PIN (APP LOCK) — local only =====
    var isPinEnabled: Boolean
        get() = prefs.getBoolean(PreferenceKeys.KEY_APP_PIN_ENABLED, false)
        set(value) = prefs.edit().putBoolean(PreferenceKeys.KEY_APP_PIN_ENABLED, value).apply()

    /**
     * Depends only on a non-blank stored hash and is independent of the isPinEnabled flag, which
     * has its own setter.
     */
    fun hasPin(): Boolean = !prefs.getString(PreferenceKeys.KEY_APP_PIN_HASH, null).isNullOrBlank()

    fun setPin(pin: String) {
        // A fresh salt per call means setting the same PIN twice stores different hashes; the
        // digest input is the salt, a colon, then the PIN.
        val salt = SecurityUtils.generateSalt()
        val hash = SecurityUtils.sha256Hex("$salt:$pin")
        prefs.edit()
            .putString(PreferenceKeys.KEY_APP_PIN_HASH, hash)
            .putString(PreferenceKeys.KEY_APP_PIN_SALT, salt)
            .putBoolean(PreferenceKeys.KEY_APP_PIN_ENABLED, true)
            .apply()
    }

    fun verifyPin(pin: String): Boolean {
        // Without a stored hash no PIN can match, so the result is false.
        val storedHash = prefs.getString(PreferenceKeys.KEY_APP_PIN_HASH, null) ?: return false
        val salt = prefs.getString(PreferenceKeys.KEY_APP_PIN_SALT, "") ?: ""
        val calc = SecurityUtils.sha256Hex("$salt:$pin")
        return storedHash == calc
    }

    fun removePin() {
        prefs.edit()
            .remove(PreferenceKeys.KEY_APP_PIN_HASH)
            .remove(PreferenceKeys.KEY_APP_PIN_SALT)
            .putBoolean(PreferenceKeys.KEY_APP_PIN_ENABLED, false)
            .apply()
    }

    // Login lockout end timestamp, kept in encrypted prefs
    var lockoutUntilMs: Long
        get() = prefs.getLong("login_lockout_until_ms", 0L)
        set(value) = prefs.edit().putLong("login_lockout_until_ms", value).apply()
}
