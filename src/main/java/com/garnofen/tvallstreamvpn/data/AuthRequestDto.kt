/*
 * Serializable sign-in payload; decoding fails unless both email and password are present.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable data class AuthRequestDto(val email: String, val password: String)
