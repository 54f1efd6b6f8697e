package com.dradarex.app.core.security

enum class PasswordStrength {
    WEAK,
    MEDIUM,
    STRONG
}
