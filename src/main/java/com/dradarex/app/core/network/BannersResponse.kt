/*
 * Pairs a success flag with the banner list of one response.
 */
package com.dradarex.app.core.network

data class BannersResponse(
    val success: Boolean,
    val banners: List<BannerDto> = emptyList()
)
