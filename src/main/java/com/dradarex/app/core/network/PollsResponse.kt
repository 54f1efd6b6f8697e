/*
 * Wraps the poll list returned by getPolls with a success flag.
 */
package com.dradarex.app.core.network

data class PollsResponse(val success: Boolean, val polls: List<PollDto> = emptyList())
