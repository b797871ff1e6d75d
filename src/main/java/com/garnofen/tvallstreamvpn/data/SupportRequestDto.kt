/*
 * Serializable support request holding a subject and message; neither field has a default.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportRequestDto(
    val subject: String,
    val message: String,
)
