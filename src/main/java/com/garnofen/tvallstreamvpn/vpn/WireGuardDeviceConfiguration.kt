/*
 * Holds a WireGuard tunnel's address, endpoint, server public key and DNS servers.
 */
package com.garnofen.tvallstreamvpn.vpn

data class WireGuardDeviceConfiguration(
    val address: String,
    val endpoint: String,
    val serverPublicKey: String,
    val dnsServers: List<String>,
)
