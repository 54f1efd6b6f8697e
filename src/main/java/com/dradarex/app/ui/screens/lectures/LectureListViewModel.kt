/*
 * Holds the state for a tabbed content screen (lectures, banners, channels, actors, profile and
 * plan, support tickets, notices and polls) in one immutable LectureListUiState, published as a
 * StateFlow. Each loader launches a coroutine in viewModelScope, calls ContentRepository and
 * writes back a copy that changes only its own fields, so loaders running side by side keep each
 * other's data. Construction starts the first loads and a background heartbeat. selectTab then
 * loads data for the chosen tab, either only when it is missing or every time. The filter setters
 * only store values and filter nothing here.
 */
package com.dradarex.app.ui.screens.lectures

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradarex.app.data.repository.AuthRepository
import com.dradarex.app.data.repository.ContentRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LectureListViewModel(
    private val contentRepository: ContentRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Only this class writes it. Each write replaces the whole value through copy, so any field
     * not named in that copy keeps its previous value.
     */
    private val _uiState = MutableStateFlow(LectureListUiState())
    val uiState: StateFlow<LectureListUiState> = _uiState.asStateFlow()

    val authRepo: AuthRepository get() = authRepository

    /**
     * All three calls launch coroutines and return at once. The data and profile requests
     * therefore run together, and the first heartbeat goes out 30 seconds after construction.
     */
    init {
        loadData()
        loadProfile()
        startHeartbeat()
    }

    /**
     * HOME and VIDEOS load a list only when it is empty, so coming back to those tabs reuses data
     * already held. A list the server returns empty is requested again on each visit. PLAN,
     * HELP_DESK and NOTICE reload every time.
     */
    fun selectTab(tab: AppTab) {
        _uiState.value = _uiState.value.copy(currentTab = tab)
        when (tab) {
            AppTab.HOME -> if (_uiState.value.lectures.isEmpty()) loadLectures()
            AppTab.VIDEOS -> {
                if (_uiState.value.channels.isEmpty()) loadChannels()
                if (_uiState.value.actors.isEmpty()) loadActors()
                if (_uiState.value.lectures.isEmpty()) loadLectures()
            }
            AppTab.PLAN -> loadProfile()
            AppTab.HELP_DESK -> loadUserTickets()
            AppTab.NOTICE -> loadNoticesAndPolls()
            AppTab.SETTINGS -> {}
        }
    }

    /**
     * Reloads all four lists whether or not they already hold data. The profile is not included.
     */
    fun loadData() {
        loadBanners()
        loadLectures()
        loadChannels()
        loadActors()
    }

    /**
     * A failure is ignored, and the banners already held stay on screen.
     */
    fun loadBanners() {
        viewModelScope.launch {
            contentRepository.getBanners().onSuccess { banners ->
                _uiState.value = _uiState.value.copy(banners = banners)
            }
        }
    }

    /**
     * isLoading is shared with logout. If two loads overlap, the first one to finish clears it.
     */
    fun loadLectures() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            contentRepository.getLectures().onSuccess { lectures ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    lectures = lectures
                )
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.message ?: "Failed to load course lectures."
                )
            }
        }
    }

    /**
     * A failure is ignored, and the existing channels are kept.
     */
    fun loadChannels() {
        viewModelScope.launch {
            contentRepository.getChannels().onSuccess { channels ->
                _uiState.value = _uiState.value.copy(channels = channels)
            }
        }
    }

    /**
     * A failure is ignored, and the existing actors are kept.
     */
    fun loadActors() {
        viewModelScope.launch {
            contentRepository.getActors().onSuccess { actors ->
                _uiState.value = _uiState.value.copy(actors = actors)
            }
        }
    }

    /**
     * Passing null clears the channel filter.
     */
    fun setChannelFilter(channelId: String?) {
        _uiState.value = _uiState.value.copy(selectedChannelId = channelId)
    }

    fun setActorFilter(actorId: String?) {
        _uiState.value = _uiState.value.copy(selectedActorId = actorId)
    }

    fun setSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun clearFilters() {
        _uiState.value = _uiState.value.copy(selectedChannelId = null, selectedActorId = null, searchQuery = "")
    }

    /**
     * profileErrorMessage is cleared at the start, so an error from an earlier attempt never stays
     * next to a fresh load.
     */
    fun loadProfile() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingProfile = true, profileErrorMessage = null)
            contentRepository.getProfile().onSuccess { profile ->
                // Prefer the active entitlement's plan, then the first one, then keep the current name
                val activeName = profile.entitlements.firstOrNull { it.status == "active" }?.plan?.name
                    ?: profile.entitlements.firstOrNull()?.plan?.name
                    ?: _uiState.value.planName

                // With entitlements [expired Basic, active Pro] the plan is Pro. With only
                // [expired Basic] it is Basic. With no entitlements the earlier planName stays.
                _uiState.value = _uiState.value.copy(
                    isLoadingProfile = false,
                    planName = activeName,
                    userProfile = profile
                )
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    isLoadingProfile = false,
                    profileErrorMessage = e.message ?: "Failed to load account profile."
                )
            }
        }
    }

    /**
     * A failure only clears the spinner. The old tickets stay and no error is shown.
     */
    fun loadUserTickets() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingTickets = true)
            contentRepository.getUserTickets().onSuccess { tickets ->
                _uiState.value = _uiState.value.copy(userTickets = tickets, isLoadingTickets = false)
            }.onFailure {
                _uiState.value = _uiState.value.copy(isLoadingTickets = false)
            }
        }
    }

    /**
     * The optional screenshot and filename are passed to the repository unchanged.
     */
    fun submitTicket(
        contactInfo: String,
        subject: String,
        message: String,
        screenshotBase64: String? = null,
        filename: String? = null
    ) {
        viewModelScope.launch {
            // ticketSubmitSuccess is reset first so a result from an earlier submit is not read as
            // this one's.
            _uiState.value = _uiState.value.copy(isSubmittingTicket = true, ticketSubmitSuccess = false, ticketErrorMessage = null)
            contentRepository.submitTicket(contactInfo, subject, message, screenshotBase64, filename).onSuccess {
                _uiState.value = _uiState.value.copy(isSubmittingTicket = false, ticketSubmitSuccess = true)
                // Starts its own coroutine, so the success flag is already set before the
                // refreshed list arrives.
                loadUserTickets()
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    isSubmittingTicket = false,
                    ticketErrorMessage = e.message ?: "Failed to submit support query."
                )
            }
        }
    }

    fun resetTicketStatus() {
        // isSubmittingTicket is left alone, so a submit still in flight keeps its flag.
        _uiState.value = _uiState.value.copy(ticketSubmitSuccess = false, ticketErrorMessage = null)
    }

    /**
     * getNotices and getPolls run one after the other in this coroutine. The polls from the
     * notices response stay unless getPolls succeeds with a non-empty list. Failures from either
     * call are not reported.
     */
    fun loadNoticesAndPolls() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingNotices = true, pollErrorMessage = null)
            contentRepository.getNotices().onSuccess { noticesResponse ->
                _uiState.value = _uiState.value.copy(
                    notices = noticesResponse.notices,
                    polls = noticesResponse.polls
                )
            }
            contentRepository.getPolls().onSuccess { polls ->
                if (polls.isNotEmpty()) {
                    _uiState.value = _uiState.value.copy(polls = polls)
                }
            }
            // Runs after both calls, whatever their outcome, so the spinner always stops.
            _uiState.value = _uiState.value.copy(isLoadingNotices = false)
        }
    }

    /**
     * Only one votingPollId is held, so starting a second vote before the first finishes
     * overwrites the marker.
     */
    fun votePoll(pollId: String, optionId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(votingPollId = pollId, pollErrorMessage = null)
            contentRepository.votePoll(pollId, optionId).onSuccess {
                _uiState.value = _uiState.value.copy(votingPollId = null)
                // Reloading also clears pollErrorMessage.
                loadNoticesAndPolls()
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    votingPollId = null,
                    pollErrorMessage = e.message ?: "Failed to submit vote."
                )
            }
        }
    }

    /**
     * The loop stops when viewModelScope is cancelled as the ViewModel is cleared. The result of
     * sendHeartbeat is not looked at.
     */
    private fun startHeartbeat() {
        viewModelScope.launch {
            while (isActive) {
                delay(30000)
                contentRepository.sendHeartbeat()
            }
        }
    }

    /**
     * isLoggedOut is set once authRepository.logout returns, and its return value is not
     * inspected.
     */
    fun logout() {
        viewModelScope.launch {
            // isLoading doubles as the busy indicator while logging out.
            _uiState.value = _uiState.value.copy(isLoading = true)
            authRepository.logout()
            _uiState.value = _uiState.value.copy(isLoading = false, isLoggedOut = true)
        }
    }
}
