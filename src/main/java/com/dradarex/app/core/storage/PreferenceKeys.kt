/*
 * Names the encrypted preferences file and the string keys under which session, pending-setup, app
 * PIN, device and debug URL values are stored, so readers and writers of the file share the same
 * names.
 */
package com.dradarex.app.core.storage

object PreferenceKeys {
    const val PREFS_FILE = "dradarex_secure_prefs"

    const val KEY_SESSION_ID = "session_id"
    const val KEY_USER_ID = "user_id"

    const val KEY_PENDING_SETUP_SESSION_ID = "pending_setup_session_id"
    const val KEY_PENDING_REFERENCE_ID = "pending_reference_id"
    const val KEY_PENDING_PLAN_JSON = "pending_plan_json"

    const val KEY_APP_PIN_HASH = "app_pin_hash"
    const val KEY_APP_PIN_SALT = "app_pin_salt"
    const val KEY_APP_PIN_ENABLED = "app_pin_enabled"

    const val KEY_DEVICE_FINGERPRINT = "device_fingerprint"
    const val KEY_DEBUG_BASE_URL = "debug_custom_base_url"
}
