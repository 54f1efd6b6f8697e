/*
 * Renders the home feed as one lazy column: an optional horizontal banner strip, a spinner while
 * state.isLoading, an error line with a retry that calls viewModel.loadLectures, then one
 * LectureCard per lecture. The screen only reads LectureListUiState. Its one write path back is
 * the retry button, and a tapped lecture is handed out through onLectureSelected with that
 * lecture's id and title.
 */
package com.dradarex.app.ui.screens.lectures.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.screens.lectures.LectureListUiState
import com.dradarex.app.ui.screens.lectures.LectureListViewModel
import com.dradarex.app.ui.theme.CyanDark
import com.dradarex.app.ui.theme.RedError

/**
 * Banners and the lecture list from the backend; tapping a lecture opens it in the player.
 */
@Composable
fun HomeTab(state: LectureListUiState, viewModel: LectureListViewModel, onLectureSelected: (String, String) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The banner strip is added only when there is at least one banner, so an empty list
        // leaves no blank row at the top of the column.
        if (state.banners.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Banner and lecture keys come from their ids, which must be unique within each
                // list, or the lazy list rejects the duplicate key.
                items(state.banners, key = { it.id }) { banner ->
                    Card(Modifier.width(260.dp), colors = CardDefaults.cardColors(containerColor = CyanDark)) {
                        Text(banner.title, modifier = Modifier.padding(20.dp))
                    }
                }
            }
        }
        // Loading and error are independent fields, so the spinner and the error line can both
        // show at once.
        if (state.isLoading) item { CircularProgressIndicator() }
        state.errorMessage?.let { error ->
            item {
                Text(error, color = RedError)
                Button(onClick = viewModel::loadLectures) { Text("Retry") }
            }
        }
        items(state.lectures, key = { it.id }) { lecture ->
            LectureCard(lecture) { onLectureSelected(lecture.id, lecture.title) }
        }
    }
}
