/*
 * Track data as parsed: unset fields default to an empty album, zero duration, and null cover, ids
 * and track number.
 */
package com.draravio.pro.model

data class RawTrack(
    val title: String,
    val artists: List<String>,
    val album: String = "",
    val duration: Int = 0,
    val cover: String? = null,
    val youtubeId: String? = null,
    val spotifyId: String? = null,
    val trackNumber: Int? = null,
)
