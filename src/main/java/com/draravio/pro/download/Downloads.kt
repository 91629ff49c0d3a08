/*
 * Runs a download queue for one loaded playlist and publishes it as a StateFlow of per-track
 * states with derived totals, plus one-off events on a SharedFlow. load replaces the list, and
 * start launches one coroutine per picked track on the main scope, gated by a semaphore sized from
 * the concurrency setting. Each download takes a track through slot reservation with License, a
 * YouTube search, the yt-dlp fetch, ffmpeg conversion and the save through MediaSaver. Every
 * change goes through edit and update, which recompute the stats and refresh the ongoing
 * notification. init must run first, because it sets app and the notification channel.
 */
package com.draravio.pro.download

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.draravio.pro.R
import com.draravio.pro.engine.Engine
import com.draravio.pro.license.License
import com.draravio.pro.model.Playlist
import com.draravio.pro.model.Status
import com.draravio.pro.model.TrackState
import com.draravio.pro.sources.Spotify
import com.draravio.pro.sources.YouTube
import com.draravio.pro.util.Errors
import com.draravio.pro.util.Format
import com.draravio.pro.util.Http
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Fila de downloads: acha o vídeo, baixa o áudio, converte para MP3 e salva na pasta Música. */
object Downloads {
    /**
     * Derived totals built by stats() on every update: percent runs from 0 to 100, and busy is
     * true while any track is queued, waiting or running.
     */
    data class Stats(
        val total: Int = 0,
        val done: Int = 0,
        val failed: Int = 0,
        val percent: Int = 0,
        val busy: Boolean = false,
        val label: String = "",
    )

    /**
     * folder is the display path of the subfolder chosen when the playlist was loaded.
     */
    data class State(
        val playlist: Playlist? = null,
        val tracks: List<TrackState> = emptyList(),
        val stats: Stats = Stats(),
        val folder: String = "",
    )

    /**
     * Limit carries License's resetAt when a track first has to wait for a slot; Finished is sent
     * when the last job of a run ends and the done count rose during that run.
     */
    sealed interface Event {
        data class Limit(val resetAt: Long?) : Event
        data class Finished(val stats: Stats) : Event
    }

    private const val CHANNEL = "downloads"
    private const val NOTIFICATION_ID = 1
    private val BAD_CHARS = Regex("""[\\/:*?"<>|\p{Cntrl}]""")
    /**
     * Matches ffmpeg -progress lines like out_time_us=123 or out_time_ms=123; the progress formula
     * below treats the captured number as microseconds.
     */
    private val OUT_TIME = Regex("""out_time_[mu]s=(\d+)""")

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * There is no replay, so events sent while nobody collects are lost; the buffer of 4 lets
     * tryEmit from non-suspending code reach collectors that are slow to take them.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 4)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    private lateinit var app: Context
    /** Main dispatcher: jobs and permits are only touched there; blocking work goes to IO. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds one entry per track id while its coroutine is alive; an empty map means no run is in
     * progress, which is how start knows to open a new run.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * Replaced only when no job exists, so all jobs of one run share a single semaphore, and a
     * changed concurrency setting takes effect at the next run.
     */
    private var permits = Semaphore(1)
    /**
     * Done count at the start of the current run; Finished needs the count to rise above it.
     */
    private var doneBefore = 0
    /**
     * Last stats posted to the notification, or null when none is showing; used to skip repeat
     * posts and to know whether to cancel.
     */
    private var shown: Stats? = null

    /**
     * Keeps the application context so the object can hold it for the whole process.
     */
    fun init(context: Context) {
        app = context.applicationContext
        NotificationManagerCompat.from(app).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Downloads").build(),
        )
    }

    /**
     * Stops running jobs first so no old coroutine edits the new list.
     */
    fun load(playlist: Playlist) {
        stopAll()
        update { State(playlist, playlist.tracks.map { TrackState(it) }, folder = MediaSaver.displayPath(subfolder(playlist))) }
    }

    /** Enfileira as faixas READY e ERROR (todas, ou só [ids]); entra na execução em andamento se houver. */
    fun start(ids: List<String>? = null) {
        // Only READY or ERROR tracks are picked; unknown ids and tracks in any other state are
        // ignored. For example, ids [a, b] with a READY and b DONE picks only a.
        val picked = _state.value.tracks
            .filter { (ids == null || it.track.id in ids) && (it.status == Status.READY || it.status == Status.ERROR) }
            .map { it.track.id }.toSet()
        if (picked.isEmpty()) return
        // No live job means a new run, so the permit count and the done baseline are reset here.
        if (jobs.isEmpty()) {
            permits = Semaphore(Settings.values.value.concurrency)
            doneBefore = _state.value.stats.done
        }
        // Marking tracks QUEUED before launching makes them count as left in stats right away, so
        // the run shows as busy.
        edit(picked) { copy(status = Status.QUEUED, progress = 0f, error = null) }
        for (id in picked) jobs[id] = scope.launch {
            try {
                // At most concurrency downloads run at once; the others suspend here and stay
                // QUEUED.
                permits.withPermit { download(id) }
            } finally {
                // After stopAll the map no longer holds this job, so a stopped run emits nothing.
                if (jobs[id] === coroutineContext.job) {
                    jobs.remove(id)
                    val s = _state.value.stats
                    // Example: doneBefore is 3 and the run ends with done 5, so Finished is sent;
                    // if every track failed, done stays at 3 and nothing is sent.
                    if (jobs.isEmpty() && s.done > doneBefore) _events.tryEmit(Event.Finished(s))
                }
            }
        }
    }

    /**
     * With no ERROR tracks this passes an empty list, not null, so start picks nothing and
     * returns.
     */
    fun retryFailed() = start(_state.value.tracks.filter { it.status == Status.ERROR }.map { it.track.id })

    /**
     * Clearing the map after cancelling makes each job's finally block find no entry for itself;
     * tracks still in flight go back to READY, while finished and failed ones keep their status.
     */
    fun stopAll() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        update { s ->
            s.copy(tracks = s.tracks.map {
                if (it.status == Status.QUEUED || it.status == Status.WAITING || it.status.running)
                    it.copy(status = Status.READY, progress = 0f) else it
            })
        }
    }

    fun clear() {
        stopAll()
        update { State() }
    }

    /**
     * All temp files of this track start with a random base name, so the finally block deletes
     * them by prefix without touching other tracks' files.
     */
    private suspend fun download(id: String) {
        val dir = File(app.cacheDir, "downloads").apply { mkdirs() }
        val base = UUID.randomUUID().toString()
        // A null slot means the free limit is used up; the slot is released on EXISTS or on
        // failure and kept after a successful save.
        var slot = License.reserve()
        try {
            while (slot == null) {
                // Só a primeira faixa a esperar avisa; as outras esperam em silêncio.
                if (_state.value.tracks.none { it.status == Status.WAITING })
                    _events.tryEmit(Event.Limit(License.status.value.resetAt))
                edit(setOf(id)) { copy(status = Status.WAITING) }
                // Waits as long as License says, then tries again; the track shows WAITING the
                // whole time.
                delay(License.msUntilSlot())
                slot = License.reserve()
            }
            // Read after the wait so any videoId or cover stored on the track is reused.
            val t = _state.value.tracks.first { it.track.id == id }
            val tr = t.track
            // Example: template "{index} - {artist} - {title}" with index 3 gives "03 - Artist -
            // Title" before clean replaces any bad characters.
            val name = clean(
                Settings.values.value.nameTemplate.replace("{artist}", tr.artistText).replace("{title}", tr.title)
                    .replace("{index}", tr.index.toString().padStart(2, '0')),
            ) + ".mp3"
            val sub = subfolder(_state.value.playlist)
            // A file of the same name already in the target folder skips the download and gives
            // the slot back.
            if (io { MediaSaver.existing(app, name, sub) } != null) {
                License.release(slot)
                edit(setOf(id)) { copy(status = Status.EXISTS) }
                return
            }

            edit(setOf(id)) { copy(status = Status.SEARCHING, progress = 0f) }
            // A known videoId skips the search; a failed search throws, and the catch turns that
            // into ERROR.
            val video = t.videoId ?: YouTube.findVideo(tr) ?: throw IOException("Não encontrei essa música no YouTube.")
            val cover = t.cover ?: tr.spotifyId?.let { optional { Spotify.fetchTrackCover(it) } }
            edit(setOf(id)) { copy(status = Status.DOWNLOADING, videoId = video, cover = cover) }
            // The %(ext)s template lets yt-dlp add the real extension, and "--" ends the options
            // so the URL is read as a URL.
            Engine.ytdlp(
                listOf("-f", "bestaudio/best", "-o", File(dir, "$base.%(ext)s").absolutePath,
                    "--", "https://www.youtube.com/watch?v=$video"),
            ) { p -> edit(setOf(id)) { copy(progress = p.coerceIn(0f, 100f)) } }
            // yt-dlp escolhe a extensão.
            val audio = dir.listFiles()?.firstOrNull { it.name.startsWith("$base.") }
                ?: throw IOException("O YouTube não entregou o áudio.")

            edit(setOf(id)) { copy(status = Status.CONVERTING, progress = 0f) }
            // Sem capa (ou se ela não baixar), o MP3 sai sem imagem.
            val art = cover?.let { url -> File(dir, "$base-cover").takeIf { f -> optional { fetch(url, f) } != null } }
            // Same base prefix as the other temp files, so the finally block removes it too.
            val out = File(dir, "$base-out.mp3")
            // The track number falls back to the playlist index when the track has none.
            val tags = listOf("title" to tr.title, "artist" to tr.artistText, "album" to tr.album,
                "track" to (tr.trackNumber ?: tr.index).toString())
            // 44,1 kHz garante os 320 kbps (com amostragem baixa o MP3 fica limitado a taxas menores).
            Engine.ffmpeg(
                listOf("-y", "-i", audio.path) +
                    (if (art == null) listOf("-map", "0:a:0") else listOf("-i", art.path, "-map", "0:a:0", "-map", "1:v:0",
                        "-c:v", "copy", "-disposition:v", "attached_pic", "-metadata:s:v", "comment=Cover (front)")) +
                    listOf("-c:a", "libmp3lame", "-ar", "44100", "-b:a", "320k", "-id3v2_version", "3") +
                    tags.flatMap { (k, v) -> listOf("-metadata", "$k=$v") } +
                    listOf("-progress", "pipe:1", "-nostats", out.path),
            ) { line ->
                val us = OUT_TIME.matchEntire(line)?.groupValues?.get(1)?.toLongOrNull()
                // The formula gives a percent when duration is in seconds: out_time 50,000,000 µs
                // with duration 200 gives 50,000,000 / 10,000 / 200 = 25.
                if (us != null && tr.duration > 0)
                    edit(setOf(id)) { copy(progress = (us / 10_000f / tr.duration).coerceIn(0f, 100f)) }
            }

            // Copies the converted file into the music folder on IO; the slot is not released on
            // this path.
            io { MediaSaver.save(app, out, name, sub) }
            edit(setOf(id)) { copy(status = Status.DONE, progress = 100f) }
        } catch (e: Exception) {
            License.release(slot)
            // Parada pelo usuário não é erro: stopAll já voltou a faixa para READY.
            currentCoroutineContext().ensureActive()
            // Only a failure that is not a cancel reaches this line, since ensureActive rethrows
            // when the job was cancelled.
            edit(setOf(id)) { copy(status = Status.ERROR, error = Errors.friendly(e)) }
        } finally {
            // Removes the downloaded audio, the cover and the converted MP3, which all begin with
            // base.
            dir.listFiles()?.forEach { if (it.name.startsWith(base)) it.delete() }
        }
    }

    /**
     * Example: "AC/DC: Live" becomes "AC_DC_ Live".
     */
    private fun clean(s: String) = s.replace(BAD_CHARS, "_").trim()

    /**
     * Null when the setting is off or no playlist is loaded, so files go straight into the music
     * folder.
     */
    private fun subfolder(p: Playlist?) = p?.title?.takeIf { Settings.values.value.subfolderPerPlaylist }?.let(::clean)

    /**
     * Streams the response body into the file and always closes the connection; an error thrown
     * here becomes null through optional.
     */
    private fun fetch(url: String, to: File) = Http.connect(url).run {
        try { inputStream.use { i -> to.outputStream().use { i.copyTo(it) } } } finally { disconnect() }
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * A failure yields null, but ensureActive rethrows a cancel so a stopped job does not carry
     * on.
     */
    private suspend fun <T> optional(block: () -> T): T? =
        try { io(block) } catch (e: Exception) { currentCoroutineContext().ensureActive(); null }

    /**
     * Applies f only to tracks whose id is in ids; ids not in the list change nothing.
     */
    private fun edit(ids: Set<String>, f: TrackState.() -> TrackState) =
        update { s -> s.copy(tracks = s.tracks.map { if (it.track.id in ids) it.f() else it }) }

    /**
     * MutableStateFlow.update may call its function more than once under contention, so f must
     * have no side effects; the notification is refreshed once after the swap.
     */
    private fun update(f: (State) -> State) {
        _state.update { f(it).let { s -> s.copy(stats = stats(s.tracks)) } }
        notifyProgress()
    }

    /**
     * Example: with four tracks, one finished, one DOWNLOADING at 60, one CONVERTING at 40 and one
     * QUEUED, part is 30 + 70 = 100 and percent is (100 + 100) / 4 = 50.
     */
    private fun stats(ts: List<TrackState>): Stats {
        val done = ts.count { it.status.finished }
        val left = ts.count { it.status == Status.QUEUED || it.status == Status.WAITING || it.status.running }
        // Baixar é a primeira metade de cada faixa, converter a segunda.
        val part = ts.sumOf {
            when (it.status) {
                Status.DOWNLOADING -> it.progress / 2.0
                Status.CONVERTING -> 50 + it.progress / 2.0
                else -> 0.0
            }
        }
        // Nothing left gives "Pronto" when every track finished, otherwise a count still to
        // download; waiting with nothing running shows the free limit message.
        val label = when {
            left == 0 -> if (done == ts.size) "Pronto" else Format.songs(ts.size - done) + " a baixar"
            ts.none { it.status.running } && ts.any { it.status == Status.WAITING } -> "Aguardando limite grátis"
            else -> "Baixando " + Format.songs(left)
        }
        // An empty list gives 0 and avoids dividing by zero.
        val percent = if (ts.isEmpty()) 0 else ((done * 100 + part) / ts.size).toInt()
        return Stats(ts.size, done, ts.count { it.status == Status.ERROR }, percent, left > 0, label)
    }

    /** Reads the latest state, so a late call from a progress thread can't bring back a cancelled notification. */
    @Synchronized
    private fun notifyProgress() {
        val s = _state.value.stats
        val nm = NotificationManagerCompat.from(app)
        // Once no track is busy, the notification is cancelled only if one was showing.
        if (!s.busy) {
            if (shown != null) nm.cancel(NOTIFICATION_ID)
            shown = null
            return
        }
        // Skips the post when neither the label nor the percent changed, which cuts most progress
        // callbacks.
        if (s.label == shown?.label && s.percent == shown?.percent) return
        shown = s
        // shown is already updated when this check returns early on Android 13 and newer without
        // the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // Ongoing keeps the user from swiping it away during a run; only-alert-once stops a sound
        // on each progress update.
        nm.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(app, CHANNEL).setSmallIcon(R.drawable.ic_stat_download)
                .setContentTitle(s.label).setProgress(100, s.percent, false)
                .setOngoing(true).setOnlyAlertOnce(true).build(),
        )
    }
}
