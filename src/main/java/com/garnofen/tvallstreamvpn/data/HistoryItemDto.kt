/*
 * Serializable history entry; serverId, endedAt and outcome may be null, and timestamps stay plain
 * strings.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItemDto(
    val id: String,
    val serverId: String?,
    val startedAt: String,
    val endedAt: String?,
    val bytesUploaded: Long,
    val bytesDownloaded: Long,
    val outcome: String?,
)
