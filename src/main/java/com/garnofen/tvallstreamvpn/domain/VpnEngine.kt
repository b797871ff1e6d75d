/*
 * A contract for connecting and disconnecting a VPN, both suspending, plus a non-suspending read
 * of its current state.
 */
package com.garnofen.tvallstreamvpn.domain

interface VpnEngine {
    suspend fun connect(configuration: VpnConfiguration)
    suspend fun disconnect()
    fun state(): VpnConnectionState
}
