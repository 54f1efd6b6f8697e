/*
 * Parses a like response: a success flag plus the same like fields LectureDto carries.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class LikeVideoResponse(
    val success: Boolean,
    @SerializedName("is_liked") val isLiked: Boolean,
    @SerializedName("like_percentage") val likePercentage: Int,
    @SerializedName("likes_count") val likesCount: Int
)
