/*
 * Builds one fixed dark Material 3 color scheme from Palette colors and applies it to all content
 * composed inside PcpTheme.
 */
package com.draravio.pro.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Several roles share a Palette color (both outlines use border; surface and surfaceContainer use
 * surface), so editing one Palette entry changes every role mapped to it.
 */
private val scheme = darkColorScheme(
    primary = Palette.violet, onPrimary = Color.White,
    secondary = Palette.pink,
    background = Palette.bg, onBackground = Palette.ink,
    surface = Palette.surface, onSurface = Palette.ink,
    surfaceVariant = Palette.surface2, onSurfaceVariant = Palette.muted,
    error = Palette.red,
    outline = Palette.border, outlineVariant = Palette.border,
    surfaceContainer = Palette.surface, surfaceContainerHigh = Palette.surface2,
)

@Composable
fun PcpTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
