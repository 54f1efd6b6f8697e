package com.dradarex.app.ui.screens.lectures.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.screens.lectures.LectureListUiState
import com.dradarex.app.ui.screens.lectures.LectureListViewModel
import com.dradarex.app.ui.theme.TextSecondary

@Composable
fun VideosTab(state: LectureListUiState, viewModel: LectureListViewModel, onLectureSelected: (String, String) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = viewModel::setSearchQuery,
                label = { Text("Search lectures") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.channels, key = { it.id }) { channel ->
                    val selected = state.selectedChannelId == channel.id
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.setChannelFilter(if (selected) null else channel.id) },
                        label = { Text(channel.name) }
                    )
                }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.actors, key = { it.id }) { actor ->
                    val selected = state.selectedActorId == actor.id
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.setActorFilter(if (selected) null else actor.id) },
                        label = { Text(actor.name) }
                    )
                }
            }
        }
        item { TextButton(onClick = viewModel::clearFilters) { Text("Clear filters") } }
        val lectures = state.filteredLectures
        if (lectures.isEmpty() && !state.isLoading) item { Text("No lectures match these filters.", color = TextSecondary) }
        items(lectures, key = { it.id }) { lecture ->
            LectureCard(lecture) { onLectureSelected(lecture.id, lecture.title) }
        }
    }
}
