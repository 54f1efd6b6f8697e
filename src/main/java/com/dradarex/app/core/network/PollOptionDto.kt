package com.dradarex.app.core.network

/**
 * One answer of a poll; its votes are counted in the poll's tally under the same id.
 */
data class PollOptionDto(val id: String, val label: String)
