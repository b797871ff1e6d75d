/*
 * Decoded authentication reply pairing a token string with a UserDto.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponseDto(
    val token: String,
    val user: UserDto
)
