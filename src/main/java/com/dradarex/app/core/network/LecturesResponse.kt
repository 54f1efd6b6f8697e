/*
 * Wraps a list of lectures with a success flag.
 */
package com.dradarex.app.core.network

data class LecturesResponse(
    val success: Boolean,
    val lectures: List<LectureDto> = emptyList()
)
