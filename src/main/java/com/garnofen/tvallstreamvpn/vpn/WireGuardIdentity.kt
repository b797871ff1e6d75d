/*
 * Holds a WireGuard key pair as private and public key strings.
 */
package com.garnofen.tvallstreamvpn.vpn

data class WireGuardIdentity(
    val privateKey: String,
    val publicKey: String,
)
