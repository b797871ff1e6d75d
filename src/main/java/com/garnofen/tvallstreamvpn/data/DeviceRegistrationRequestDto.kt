/*
 * Serializable device registration payload; platform defaults to "android" and appVersion to null
 * unless supplied.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationRequestDto(
    val deviceIdentifier: String,
    val platform: String = "android",
    val appVersion: String? = null,
    val wireguardPublicKey: String
)
