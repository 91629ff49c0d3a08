package com.draravio.pro.sources

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// TEMPORARY SKELETON
object SpotifyAuth {
    data class Status(val connected: Boolean = false, val name: String = "")
    data class MyPlaylist(val uri: String, val name: String, val cover: String?, val total: Int, val owner: String)
    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status
    suspend fun connect(context: Context) {}
    fun token(): String? = null
    fun myPlaylists(): List<MyPlaylist> = emptyList()
    fun disconnect() {}
}
