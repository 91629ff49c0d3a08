/*
 * Playlist data before it is turned into Track values: the title may be null, and limited defaults
 * to false.
 */
package com.draravio.pro.model

data class RawPlaylist(
    val title: String?,
    val cover: String?,
    val tracks: List<RawTrack>,
    val limited: Boolean = false,
)
