package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

/**
 * User preferences. Every field has a default, so a payload that omits
 * some of them still decodes.
 */
@Serializable
data class SettingsDto(
    val autoSelectServer: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val darkTheme: Boolean = true,
    val languageCode: String = "en",
)
