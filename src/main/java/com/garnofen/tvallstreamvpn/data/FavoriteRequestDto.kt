/*
 * Serializable request body carrying a single serverId string, which is required when decoding
 * because it has no default.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteRequestDto(
    val serverId: String
)
