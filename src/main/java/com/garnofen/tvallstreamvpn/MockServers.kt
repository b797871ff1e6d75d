package com.garnofen.tvallstreamvpn

/**
 * Sample servers; the first is the fallback MainActivity hands to checkAndRecoverState.
 */
val mockServers = listOf(
    VpnServer(name = "Frankfurt 1", country = "Germany", city = "Frankfurt", latency = 24),
    VpnServer(name = "New York 1", country = "United States", city = "New York", latency = 88),
    VpnServer(name = "Tokyo 1", country = "Japan", city = "Tokyo", latency = 190),
)
