/*
 * Pairs a success flag with the list of actor items read from one reply.
 */
package com.dradarex.app.core.network

data class ActorsResponse(
    val success: Boolean,
    val actors: List<ActorItemDto> = emptyList()
)
