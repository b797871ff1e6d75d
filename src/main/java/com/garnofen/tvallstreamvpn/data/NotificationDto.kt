/*
 * Serializable notification record; every field is non-null, and createdAt stays a plain string.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(
    val id: String,
    val title: String,
    val message: String,
    val createdAt: String,
)
