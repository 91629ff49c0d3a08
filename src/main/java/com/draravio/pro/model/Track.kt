/*
 * A track with a string id and a position index. artistText joins the artists with ", ", so an
 * empty list gives an empty string.
 */
package com.draravio.pro.model

data class Track(
    val id: String,
    val index: Int,
    val title: String,
    val artists: List<String>,
    val album: String,
    val duration: Int,
    val cover: String?,
    val youtubeId: String?,
    val spotifyId: String?,
    val trackNumber: Int?,
) {
    val artistText: String get() = artists.joinToString(", ")
}
