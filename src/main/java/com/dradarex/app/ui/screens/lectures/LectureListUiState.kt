/*
 * Holds the whole lecture list screen state as one immutable snapshot. Fields are grouped by tab:
 * lectures with their filters, the profile, help desk tickets, and notices and polls, each with
 * its own loading and error fields. filteredLectures is recomputed on every read from lectures and
 * the three filter fields, so a copy that changes a filter updates it with no extra step.
 */
package com.dradarex.app.ui.screens.lectures

import com.dradarex.app.core.network.ActorItemDto
import com.dradarex.app.core.network.BannerDto
import com.dradarex.app.core.network.ChannelItemDto
import com.dradarex.app.core.network.HelpDeskTicketDto
import com.dradarex.app.core.network.LectureDto
import com.dradarex.app.core.network.NoticeDto
import com.dradarex.app.core.network.PollDto
import com.dradarex.app.core.network.UserProfileResponse

/**
 * UI State holding the banners, lectures, and tab states for the lecture list screen.
 */
data class LectureListUiState(
    val currentTab: AppTab = AppTab.HOME,
    val planName: String = "Gold",
    val banners: List<BannerDto> = emptyList(),
    val lectures: List<LectureDto> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isLoggedOut: Boolean = false,
    val channels: List<ChannelItemDto> = emptyList(),
    val actors: List<ActorItemDto> = emptyList(),
    val selectedChannelId: String? = null,
    val selectedActorId: String? = null,
    val searchQuery: String = "",
    val userProfile: UserProfileResponse? = null,
    val isLoadingProfile: Boolean = false,
    val profileErrorMessage: String? = null,
    // Help Desk states
    val userTickets: List<HelpDeskTicketDto> = emptyList(),
    val isLoadingTickets: Boolean = false,
    val isSubmittingTicket: Boolean = false,
    val ticketSubmitSuccess: Boolean = false,
    val ticketErrorMessage: String? = null,
    // Notices/Polls states
    val notices: List<NoticeDto> = emptyList(),
    val polls: List<PollDto> = emptyList(),
    val isLoadingNotices: Boolean = false,
    val votingPollId: String? = null,
    val pollErrorMessage: String? = null
) {
    /**
     * A lecture is kept only if it passes all three filters, and a null id or a blank query turns
     * that filter off. For example, with selectedChannelId "c1" and query "ecg", a lecture from
     * channel c1 is kept if its title or description contains "ECG" in any case. A lecture with no
     * channel never matches a set channel id.
     */
    val filteredLectures: List<LectureDto>
        get() = lectures.filter { lecture ->
            (selectedChannelId == null || lecture.channel?.id == selectedChannelId) &&
            (selectedActorId == null || lecture.actor?.id == selectedActorId) &&
            (searchQuery.isBlank() || 
             lecture.title.contains(searchQuery, ignoreCase = true) || 
             lecture.description?.contains(searchQuery, ignoreCase = true) == true)
        }
}
