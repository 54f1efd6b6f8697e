/*
 * Request body naming the lecture, sent under the lecture_id JSON key.
 */
package com.dradarex.app.core.network

import com.google.gson.annotations.SerializedName

data class VideoTokenRequest(
    @SerializedName("lecture_id") val lectureId: String
)
