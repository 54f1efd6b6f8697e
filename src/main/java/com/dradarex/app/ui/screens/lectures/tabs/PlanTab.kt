/*
 * Lists the signed-in profile and its entitlements in a lazy column topped by a fixed header from
 * PlanTabPieces. The loading, error and profile sections are driven by separate fields of
 * LectureListUiState, so they can appear together. The retry button calls viewModel.loadProfile,
 * and nothing else here writes state. When userProfile is null, no account row or plan cards are
 * shown.
 */
package com.dradarex.app.ui.screens.lectures.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.screens.lectures.LectureListUiState
import com.dradarex.app.ui.screens.lectures.LectureListViewModel
import com.dradarex.app.ui.theme.GoldPrimary
import com.dradarex.app.ui.theme.GreenSuccess
import com.dradarex.app.ui.theme.RedError
import com.dradarex.app.ui.theme.SurfaceElevated
import com.dradarex.app.ui.theme.TextSecondary

/**
 * The user's profile and entitlements (plan name, status, validity, features) from
 * LectureListViewModel, with a retry when loading fails.
 */
@Composable
fun PlanTab(state: LectureListUiState, viewModel: LectureListViewModel) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The header items take prebuilt lambdas from PlanTabPieces, whose LazyItemScope receiver
        // matches the content type of item.
        item(content = PlanTabPieces.header)
        item(content = PlanTabPieces.headerSpacer)
        if (state.isLoadingProfile) item { CircularProgressIndicator() }
        state.profileErrorMessage?.let { error ->
            item {
                Text(error, color = RedError)
                // retryLabel has a RowScope receiver, which fits the content slot of
                // OutlinedButton.
                OutlinedButton(onClick = viewModel::loadProfile, content = PlanTabPieces.retryLabel)
            }
        }
        state.userProfile?.let { profile ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Account: ${profile.userId}", style = MaterialTheme.typography.bodyLarge)
                    PlanTabPieces.syncedBadge()
                }
            }
            // An empty entitlement list shows this message; the items call below then adds no
            // cards.
            if (profile.entitlements.isEmpty()) item { Text("No active plan.", color = TextSecondary) }
            items(profile.entitlements, key = { it.id }) { entitlement ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SurfaceElevated)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Falls back to the raw planId when the plan object is absent.
                        Text(entitlement.plan?.name ?: entitlement.planId, color = GoldPrimary, style = MaterialTheme.typography.titleLarge)
                        // Only the exact string "active" is shown in green. Any other status,
                        // including a different letter case, uses the error colour.
                        Text(
                            "Status: ${entitlement.status}",
                            color = if (entitlement.status == "active") GreenSuccess else RedError
                        )
                        // take(10) keeps at most the first ten characters of each timestamp;
                        // shorter values are shown whole.
                        Text("Valid from ${entitlement.startsAt.take(10)} until ${entitlement.expiresAt.take(10)}", color = TextSecondary)
                        entitlement.features.forEach { Text("• $it") }
                    }
                }
            }
        }
    }
}
