/*
 * Builds the searchable lecture list. A search field and two chip rows feed the view model
 * setters, and the list shows state.filteredLectures as LectureCards. Every control only sends
 * events (setSearchQuery, setChannelFilter, setActorFilter, clearFilters) and reads the result
 * back from state. FilterRow turns a list of (id, name) pairs into single-choice chips that toggle
 * off when tapped again.
 */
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

/**
 * All lectures narrowed by search text and channel and actor chips; the view model's
 * filteredLectures does the filtering.
 */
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
        // Channels and actors are both mapped to (id, name) pairs so that one FilterRow serves
        // both.
        item { FilterRow(state.channels.map { it.id to it.name }, state.selectedChannelId, viewModel::setChannelFilter) }
        item { FilterRow(state.actors.map { it.id to it.name }, state.selectedActorId, viewModel::setActorFilter) }
        item { TextButton(onClick = viewModel::clearFilters) { Text("Clear filters") } }
        // Read once so that the empty check and the items call use the same list.
        val lectures = state.filteredLectures
        // The empty message is suppressed while loading, so it does not appear before the first
        // fetch completes.
        if (lectures.isEmpty() && !state.isLoading) item { Text("No lectures match these filters.", color = TextSecondary) }
        items(lectures, key = { it.id }) { lecture ->
            LectureCard(lecture) { onLectureSelected(lecture.id, lecture.title) }
        }
    }
}

/** One chip per (id, name); tapping the selected chip clears the filter. */
@Composable
private fun FilterRow(options: List<Pair<String, String>>, selectedId: String?, onSelect: (String?) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping the chip that is already selected sends null, and any other chip sends its id.
        // The id is also the lazy key, so ids must be unique within a row.
        items(options, key = { it.first }) { (id, name) ->
            FilterChip(selected = selectedId == id, onClick = { onSelect(if (selectedId == id) null else id) }, label = { Text(name) })
        }
    }
}
