/*
 * Holds a playlist and its tracks. sourceLabel maps the source key to display text and treats any
 * unrecognized key as YouTube.
 */
package com.draravio.pro.model

data class Playlist(
    val source: String,
    val url: String,
    val title: String,
    val cover: String?,
    val limited: Boolean,
    val tracks: List<Track>,
) {
    val sourceLabel: String get() = when (source) {
        "spotify" -> "Spotify"
        "deezer" -> "Deezer"
        else -> "YouTube"
    }
}
