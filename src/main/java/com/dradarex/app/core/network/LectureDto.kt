/*
 * Describes a lecture's JSON shape for Gson, including channel, actor, plans and like statistics.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Every property except id and title has a default, such as isUnlocked true and zero counts, so
 * Kotlin code can build one from those two.
 */
data class LectureDto(
    val id: String,
    val title: String,
    val description: String? = null,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    val duration: String? = null,
    @SerializedName("duration_minutes") val durationMinutes: Int = 0,
    @SerializedName("is_unlocked") val isUnlocked: Boolean = true,
    val channel: ChannelDto? = null,
    val actor: ActorDto? = null,
    val plans: List<String>? = emptyList(),
    @SerializedName("required_feature") val requiredFeature: String? = null,
    @SerializedName("is_liked") val isLiked: Boolean = false,
    @SerializedName("like_percentage") val likePercentage: Int = 0,
    @SerializedName("likes_count") val likesCount: Int = 0
)
