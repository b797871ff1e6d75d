package com.garnofen.tvallstreamvpn.vpn

import com.garnofen.tvallstreamvpn.VpnServer

enum class VpnConnectionStatus {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
}

/**
 * What VpnStateManager publishes; errorMessage stays until clearError or another setter.
 */
data class VpnState(
    val status: VpnConnectionStatus = VpnConnectionStatus.NOT_CONNECTED,
    val connectedServer: VpnServer? = null,
    val connectedAtElapsedRealtime: Long? = null,
    val errorMessage: String? = null,
)
