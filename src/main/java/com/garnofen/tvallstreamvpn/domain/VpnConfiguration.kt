/*
 * Names the server and protocol for a connection, with an optional expiry time.
 */
package com.garnofen.tvallstreamvpn.domain

data class VpnConfiguration(
    val serverId: String,
    val protocol: VpnProtocol,
    val expiresAtEpochSeconds: Long? = null,
)
