/*
 * Models one notice that Gson reads from the notices response.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only category and isPinned have defaults; every other field must be given when constructing.
 */
data class NoticeDto(
    val id: String,
    val title: String,
    val content: String,
    val category: String? = null,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("created_at") val createdAt: String
)
