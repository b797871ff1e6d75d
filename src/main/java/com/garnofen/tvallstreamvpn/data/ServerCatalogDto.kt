/*
 * Root serialized object whose servers array decodes into ServerDto entries.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerCatalogDto(
    val servers: List<ServerDto>
)
