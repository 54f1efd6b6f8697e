/*
 * Shows polls and then notices from LectureListUiState in one lazy column, after an optional
 * loading spinner and poll error line. Each poll option is an outlined button that calls
 * viewModel.votePoll with the poll and option ids, plus a bar drawn from that option's tally row.
 * Whether voting is possible is read entirely from state (poll.hasVoted, poll.status and
 * state.votingPollId), so buttons change only as the view model updates those values.
 */
package com.dradarex.app.ui.screens.lectures.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.screens.lectures.LectureListUiState
import com.dradarex.app.ui.screens.lectures.LectureListViewModel
import com.dradarex.app.ui.theme.GoldPrimary
import com.dradarex.app.ui.theme.RedError
import com.dradarex.app.ui.theme.SurfaceElevated
import com.dradarex.app.ui.theme.TextSecondary

/**
 * Polls with their tallies, then notices, pinned ones first. A vote is allowed once per poll,
 * while it is active and no other vote is running.
 */
@Composable
fun NoticeTab(state: LectureListUiState, viewModel: LectureListViewModel) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (state.isLoadingNotices) item { CircularProgressIndicator() }
        state.pollErrorMessage?.let { item { Text(it, color = RedError) } }
        // Keys carry a "poll-" or "notice-" prefix because both lists share one LazyColumn, and a
        // poll and a notice with the same id would otherwise collide. Inside, a non-empty
        // liveTally wins; otherwise the stored tally is used, and a null in either counts as
        // empty.
        items(state.polls, key = { "poll-" + it.id }) { poll ->
            val tally = poll.liveTally.orEmpty().ifEmpty { poll.tally.orEmpty() }
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SurfaceElevated)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(poll.question, style = MaterialTheme.typography.titleLarge)
                    // Each option looks up its tally row by optionId. An option with no row shows
                    // 0% and an empty bar.
                    poll.options.forEach { option ->
                        val row = tally.firstOrNull { it.optionId == option.id }
                        val mine = poll.userVotedOptionId == option.id
                        OutlinedButton(
                            onClick = { viewModel.votePoll(poll.id, option.id) },
                            enabled = !poll.hasVoted && poll.status == "active" && state.votingPollId == null,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(option.label + (if (mine) " ✓" else "") + " — ${row?.percentage ?: 0}%") }
                        // The percentage is scaled to the 0..1 progress range, so 45 becomes 0.45.
                        LinearProgressIndicator(progress = { (row?.percentage ?: 0) / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                    Text("${poll.totalVotes} votes", color = TextSecondary)
                }
            }
        }
        // sortedByDescending on a Boolean puts true first and is stable, so pinned notices lead
        // while each group keeps the order the state gave.
        items(state.notices.sortedByDescending { it.isPinned }, key = { "notice-" + it.id }) { notice ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SurfaceElevated)) {
                Column(Modifier.padding(16.dp)) {
                    Text((if (notice.isPinned) "📌 " else "") + notice.title, color = if (notice.isPinned) GoldPrimary else MaterialTheme.colorScheme.onSurface)
                    Text(notice.content)
                    // A null category is dropped from the line, and take(10) keeps at most the
                    // first ten characters of createdAt.
                    Text(listOfNotNull(notice.category, notice.createdAt.take(10)).joinToString(" · "), color = TextSecondary)
                }
            }
        }
    }
}
