/*
 * Describes one listed VPN endpoint by location and latency, with favorite defaulting to false.
 */
package com.garnofen.tvallstreamvpn

data class VpnServer(val name: String, val country: String, val city: String, val latency: Int, val favorite: Boolean = false)
