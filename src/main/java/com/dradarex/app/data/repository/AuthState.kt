/*
 * Models login as logged out, setup pending with ids and an optional plan, or logged in.
 */
package com.dradarex.app.data.repository

import com.dradarex.app.core.network.PlanDto

sealed class AuthState {
    object LoggedOut : AuthState()
    data class SetupPending(val setupSessionId: String, val referenceId: String, val plan: PlanDto? = null) : AuthState()
    data class LoggedIn(val userId: String, val sessionId: String) : AuthState()
}
