/*
 * Pairs a success flag with the channel entries of one response.
 */
package com.dradarex.app.core.network

data class ChannelsResponse(
    val success: Boolean,
    val channels: List<ChannelItemDto> = emptyList()
)
