package com.draravio.pro.download

import android.content.Context
import com.draravio.pro.model.Playlist
import com.draravio.pro.model.TrackState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

// TEMPORARY SKELETON
object Downloads {
    data class Stats(val total: Int = 0, val done: Int = 0, val failed: Int = 0, val percent: Int = 0, val busy: Boolean = false, val label: String = "")
    data class State(val playlist: Playlist? = null, val tracks: List<TrackState> = emptyList(), val stats: Stats = Stats(), val folder: String = "")
    sealed interface Event { data class Limit(val resetAt: Long?) : Event; data class Finished(val stats: Stats) : Event }
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private val _events = MutableSharedFlow<Event>()
    val events: SharedFlow<Event> = _events
    fun init(context: Context) {}
    fun load(playlist: Playlist) { _state.value = State(playlist, playlist.tracks.map { TrackState(it) }) }
    fun start(ids: List<String>? = null) {}
    fun stopAll() {}
    fun retryFailed() {}
    fun clear() { _state.value = State() }
}
