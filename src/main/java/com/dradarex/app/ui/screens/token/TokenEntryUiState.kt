/*
 * Holds everything the token entry screen shows; the view model replaces the whole object through
 * copy on each change.
 */
package com.dradarex.app.ui.screens.token

import com.dradarex.app.core.network.PlanDto

data class TokenEntryUiState(
    val token: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val showCaptcha: Boolean = false,
    val verifiedPlan: PlanDto? = null,
    val isSuccess: Boolean = false
)
