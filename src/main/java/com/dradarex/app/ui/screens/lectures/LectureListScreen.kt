package com.dradarex.app.ui.screens.lectures

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradarex.app.ui.screens.lectures.tabs.HelpDeskTab
import com.dradarex.app.ui.screens.lectures.tabs.HomeTab
import com.dradarex.app.ui.screens.lectures.tabs.NoticeTab
import com.dradarex.app.ui.screens.lectures.tabs.PlanTab
import com.dradarex.app.ui.screens.lectures.tabs.SettingsTab
import com.dradarex.app.ui.screens.lectures.tabs.VideosTab
import com.dradarex.app.ui.theme.SurfaceDark

/**
 * Home after sign-in: the plan name over six tabs, all driven by LectureListViewModel. A logout
 * there hands over to onLoggedOut.
 */
@Composable
fun LectureListScreen(
    viewModel: LectureListViewModel,
    onLectureSelected: (String, String) -> Unit,
    onLoggedOut: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()

    LaunchedEffect(state.isLoggedOut) {
        if (state.isLoggedOut) onLoggedOut()
    }

    Column(Modifier.fillMaxSize()) {
        Text(
            "Dradarex · ${state.planName}",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(16.dp)
        )
        ScrollableTabRow(selectedTabIndex = state.currentTab.ordinal, containerColor = SurfaceDark, edgePadding = 8.dp) {
            AppTab.entries.forEach { tab ->
                Tab(
                    selected = tab == state.currentTab,
                    onClick = { viewModel.selectTab(tab) },
                    text = { Text(tab.title) }
                )
            }
        }
        when (state.currentTab) {
            AppTab.HOME -> HomeTab(state, viewModel, onLectureSelected)
            AppTab.VIDEOS -> VideosTab(state, viewModel, onLectureSelected)
            AppTab.PLAN -> PlanTab(state, viewModel)
            AppTab.HELP_DESK -> HelpDeskTab(state, viewModel)
            AppTab.NOTICE -> NoticeTab(state, viewModel)
            AppTab.SETTINGS -> SettingsTab(viewModel)
        }
    }
}
