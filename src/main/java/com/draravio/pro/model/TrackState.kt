/*
 * Holds one track with its status, progress, optional error, and the video id and cover it starts
 * with.
 */
package com.draravio.pro.model

data class TrackState(
    val track: Track,
    val status: Status = Status.READY,
    val progress: Float = 0f,
    val error: String? = null,
    val videoId: String? = track.youtubeId,
    val cover: String? = track.cover,
)
