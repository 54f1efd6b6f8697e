/*
 * Gson model of one poll. @SerializedName maps its snake_case JSON keys to camelCase properties.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * liveTally and tally are nullable lists, so readers must handle null as well as empty.
 */
data class PollDto(val id: String, val question: String, val status: String, val options: List<PollOptionDto> = emptyList(), @SerializedName("total_votes") val totalVotes: Int = 0, @SerializedName("has_voted") val hasVoted: Boolean = false, @SerializedName("user_voted_option_id") val userVotedOptionId: String? = null, @SerializedName("live_tally") val liveTally: List<PollTallyDto>? = emptyList(), val tally: List<PollTallyDto>? = emptyList())
