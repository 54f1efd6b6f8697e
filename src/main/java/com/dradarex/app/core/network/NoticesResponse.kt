package com.dradarex.app.core.network

/**
 * Combined Notices and Polls response.
 */
data class NoticesResponse(
    val success: Boolean,
    val notices: List<NoticeDto> = emptyList(),
    val polls: List<PollDto> = emptyList()
)
