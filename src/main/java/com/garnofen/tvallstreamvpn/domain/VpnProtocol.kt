/*
 * Lists the supported VPN protocols; WireGuard is the only value.
 */
package com.garnofen.tvallstreamvpn.domain

enum class VpnProtocol {
    WIREGUARD,
}
