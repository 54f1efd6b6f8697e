/*
 * Gson model of one option's vote count and share within a poll's tally.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * percentage is an Int, so it holds whole numbers only.
 */
data class PollTallyDto(@SerializedName("option_id") val optionId: String, val label: String? = null, @SerializedName("vote_count") val voteCount: Int = 0, val percentage: Int = 0)
