/*
 * Fixed colors and gradients shared by the screens, plus a lookup from a source name to its color.
 */
package com.draravio.pro.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Paleta escura com acentos em violeta. */
object Palette {
    val bg = Color(0xFF07060D)
    val surface = Color(0xFF110F1C)
    val surface2 = Color(0xFF1A1729)
    val border = Color(0xFF2A2640)

    val ink = Color(0xFFF4F1FF)
    val muted = Color(0xFF8D86A8)
    val violet = Color(0xFFA855F7)    // lilás
    val violetDark = Color(0xFF7C3AED) // violeta saturado
    val pink = Color(0xFFEC4899)
    val amber = Color(0xFFF59E0B)     // tom âmbar
    val cyan = Color(0xFF22D3EE)
    val green = Color(0xFF34D399)
    val red = Color(0xFFFB7185)
    val yellow = Color(0xFFFBBF24)

    val spotify = Color(0xFF1ED760)
    val deezer = Color(0xFFA238FF)
    val youtube = Color(0xFFFF3B3B)

    /**
     * accent runs from violetDark to pink; brand runs through three stops, starting at violetDark.
     */
    val accent = Brush.linearGradient(listOf(violetDark, pink))
    val brand = Brush.linearGradient(listOf(violetDark, Color(0xFFC026D3), Color(0xFFF97316)))

    /**
     * The match is exact and case-sensitive: "spotify" and "deezer" get their own colors, and any
     * other string, including "Spotify" or an empty one, gets youtube.
     */
    fun source(source: String): Color = when (source) {
        "spotify" -> spotify
        "deezer" -> deezer
        else -> youtube
    }
}
