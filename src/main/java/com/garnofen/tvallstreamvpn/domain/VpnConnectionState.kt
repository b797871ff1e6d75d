/*
 * Enumerates the lifecycle states a VPN connection can report.
 */
package com.garnofen.tvallstreamvpn.domain

enum class VpnConnectionState {
    IDLE,
    PREPARING,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    FAILED,
    REVOKED,
}
