/*
 * Serialized server entry; all eight fields lack defaults, so each must be present when decoding.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerDto(
    val id: String,
    val name: String,
    val countryCode: String,
    val countryName: String,
    val city: String,
    val protocol: String,
    val status: String,
    val isFree: Boolean
)
