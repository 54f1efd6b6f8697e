package com.dradarex.app.core.security

/**
 * Strength levels from SecurityUtils.evaluatePasswordStrength, weakest first; WEAK is the default
 * of an empty form, and the meter's bar grows with the ordinal.
 */
enum class PasswordStrength {
    WEAK,
    MEDIUM,
    STRONG
}
