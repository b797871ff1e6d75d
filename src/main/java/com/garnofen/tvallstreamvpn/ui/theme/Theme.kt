/*
 * Wraps composable content in Material 3 theming with one fixed dark blue color scheme.
 */
package com.garnofen.tvallstreamvpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any color roles not set here keep the darkColorScheme defaults.
 */
private val DarkBlueScheme = darkColorScheme(
    primary = Color(0xFF28C7F2),
    onPrimary = Color(0xFF001B2B),
    secondary = Color(0xFF70E2FF),
    background = Color(0xFF06142D),
    onBackground = Color.White,
    surface = Color(0xFF0B2147),
    onSurface = Color.White,
)

@Composable
fun TvallstreamTheme(content: @Composable () -> Unit) {
    // The same dark scheme is always applied, because nothing here checks the system dark-mode
    // setting.
    MaterialTheme(
        colorScheme = DarkBlueScheme,
        content = content,
    )
}
