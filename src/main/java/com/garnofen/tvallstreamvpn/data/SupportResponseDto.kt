/*
 * Serializable support reply holding an id and a status string, neither defaulted.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportResponseDto(
    val id: String,
    val status: String,
)
