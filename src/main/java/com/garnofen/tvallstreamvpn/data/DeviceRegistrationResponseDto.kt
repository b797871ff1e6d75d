/*
 * Serializable device registration reply; decoding fails unless every property is present, since
 * none has a default value.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationResponseDto(
    val deviceId: String,
    val status: String,
    val address: String,
    val endpoint: String,
    val serverPublicKey: String,
    val dnsServers: List<String>
)
