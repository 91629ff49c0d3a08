/*
 * Turns YouTube and YouTube Music links into raw playlists by running yt-dlp through Engine for
 * flat JSON, and finds a video for a known track with a six-result search. Titles and channels are
 * stripped of bracketed noise tags and Topic or VEVO suffixes, then split into artists and title.
 * Search candidates get a penalty score, and the lowest one wins. No state is kept beyond the
 * constant regexes and word list.
 */
package com.draravio.pro.sources

import com.draravio.pro.engine.Engine
import com.draravio.pro.model.RawPlaylist
import com.draravio.pro.model.RawTrack
import com.draravio.pro.model.Track
import com.draravio.pro.util.arr
import com.draravio.pro.util.num
import com.draravio.pro.util.objects
import com.draravio.pro.util.str
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Fonte YouTube: resolve vídeo/playlist/Music e acha o melhor áudio-faixa
 * equivalente via busca.
 */
object YouTube {
    private val URL_RE =
        Regex("""(?:^|//)(?:www\.|m\.|music\.)?(?:youtube\.com|youtu\.be)/""",
            RegexOption.IGNORE_CASE)
    /**
     * A bracketed tag is removed only when its whole content matches a listed phrase, so "Song
     * (Official Video)" becomes "Song" while "(feat. X)" stays.
     */
    private val NOISE_RE =
        Regex("""\s*[(\[](?:official\s*(?:music\s*)?(?:video|audio|lyric\s*video|visualizer)|clipe\s*oficial|videoclipe\s*oficial|v[ií]deo\s*oficial|[aá]udio\s*oficial|lyrics?|letra|visualizer|hd|4k|videoclip)[)\]]""",
            RegexOption.IGNORE_CASE)
    private val TOPIC_RE = Regex("""-\s*Topic$""", RegexOption.IGNORE_CASE)

    private val BAD_WORDS = listOf(
        "live", "ao vivo", "en vivo", "cover", "karaoke", "instrumental", "remix",
        "sped up", "slowed", "reverb", "nightcore", "8d", "acoustic", "acústico",
        "acustico", "playback", "reaction", "tutorial"
    )

    fun isYouTube(url: String): Boolean = URL_RE.containsMatchIn(url)

    /**
     * After tags are removed, leftover runs of spaces collapse to one.
     */
    private fun cleanTitle(title: String?): String =
        NOISE_RE.replace(title ?: "", "").replace(Regex("""\s{2,}"""), " ").trim()

    /**
     * A trailing "- Topic" is removed first, then a trailing VEVO, so "ArtistVEVO" gives "Artist".
     */
    private fun cleanChannel(channel: String?): String =
        (channel ?: "").replace(Regex("""\s*-\s*Topic$""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""VEVO$""", RegexOption.IGNORE_CASE), "").trim()

    private fun splitTitle(raw: String?, channel: String?): Pair<List<String>, String> {
        val title = cleanTitle(raw)
        val m = Regex("""\s[-–—]\s""").split(title)
        // If the channel is not a Topic channel, "A - B - C" gives artists ["A"] and title "B -
        // C". Otherwise, or with no spaced dash, the cleaned channel is the only artist, or there
        // is none if it is empty.
        if (!TOPIC_RE.containsMatchIn(channel ?: "") && m.size >= 2)
            return listOf(m[0].trim()) to m.drop(1).joinToString(" - ").trim()
        val ch = cleanChannel(channel)
        return listOfNotNull(ch.ifEmpty { null }) to title
    }

    private fun bestThumb(entry: JSONObject): String? {
        // With an id, a fixed hqdefault URL is built; the last thumbnails entry is used only when
        // there is no id.
        str(entry, "id")?.let { return "https://i.ytimg.com/vi/$it/hqdefault.jpg" }
        return objects(arr(entry, "thumbnails")).lastOrNull()?.let { str(it, "url") }
    }

    private fun normalizeUrl(url: String): String {
        val u = if (url.startsWith("http")) url else "https://$url"
        return u.replaceFirst("://music.youtube.com", "://www.youtube.com")
    }

    /** Resolve um vídeo ou uma playlist do YouTube. */
    suspend fun resolve(url: String): RawPlaylist {
        val out = Engine.ytdlp(listOf("-J", "--flat-playlist", "--", normalizeUrl(url)))
        val p = JSONObject(out)
        // Either a playlist _type or the mere presence of entries counts as a playlist.
        val isPlaylist = str(p, "_type") == "playlist" || p.has("entries")

        if (!isPlaylist) {
            val channel = str(p, "channel") ?: str(p, "uploader")
            // With a track field, artists come from the artists array, then the artist field, then
            // the cleaned channel; otherwise the title is split.
            val (artists, title) = if (str(p, "track") != null) {
                val trackArtists = arr(p, "artists")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
                }
                val artistList = if (!trackArtists.isNullOrEmpty()) trackArtists
                else listOfNotNull(str(p, "artist") ?: cleanChannel(channel).ifEmpty { null })
                artistList to (str(p, "track") ?: "")
            } else splitTitle(str(p, "title"), channel)

            val rt = RawTrack(title, artists, str(p, "album") ?: "",
                num(p, "duration").roundToInt(), bestThumb(p), str(p, "id"))
            // A single video becomes a one-track playlist named after its title.
            return RawPlaylist(title, rt.cover, listOf(rt))
        }

        // Entries with no id, no title, or a title starting with [Private or [Deleted are dropped.
        val entries = objects(arr(p, "entries")).filter {
            str(it, "id") != null && str(it, "title")?.let { t ->
                !Regex("""^\[(private|deleted)""", RegexOption.IGNORE_CASE).containsMatchIn(t)
            } == true
        }

        val tracks = entries.map {
            val ch = str(it, "channel") ?: str(it, "uploader")
            val (artists, title) = splitTitle(str(it, "title"), ch)
            RawTrack(title, artists, duration = num(it, "duration").roundToInt(),
                cover = bestThumb(it), youtubeId = str(it, "id"))
        }

        // A leading "Album - " is removed from the playlist name.
        val title = (str(p, "title") ?: "Playlist do YouTube")
            .replace(Regex("""^Album\s*-\s*""", RegexOption.IGNORE_CASE), "")

        return RawPlaylist(title, tracks.firstOrNull()?.cover, tracks)
    }

    /** Pontua um candidato da busca (menor = melhor). */
    private fun score(entry: JSONObject, track: Track): Double {
        val cand = (str(entry, "title") ?: "").lowercase()
        val want = track.title.lowercase()
        val dur = num(entry, "duration")
        var s = 0.0
        // Wanted 200 s and candidate 270 s give 70 + 200 = 270; if either duration is 0 or less,
        // the score adds a flat 20.
        if (track.duration > 0 && dur > 0) {
            val gap = abs(dur - track.duration)
            s += gap + if (gap > 60) 200 else 0
        } else s += 20
        // Matching is by substring, and a word is penalised only when the wanted title lacks it,
        // so a request for a live track still accepts live videos.
        for (w in BAD_WORDS) if (w in cand && w !in want) s += 60
        val channel = str(entry, "channel") ?: str(entry, "uploader") ?: ""
        if (TOPIC_RE.containsMatchIn(channel)) s -= 8
        if (Regex("""official audio|áudio oficial|audio oficial""").containsMatchIn(cand))
            s -= 4
        // Each word of the wanted title longer than two characters that the candidate title lacks
        // adds 10.
        val missing = want.split(Regex("""[^\p{L}\p{N}]+""")).filter { it.length > 2 }
            .count { it !in cand }
        s += missing * 10
        return s
    }

    /** Procura o melhor YouTube para uma faixa; null se nada. */
    suspend fun findVideo(track: Track): String? {
        val artist = track.artists.firstOrNull() ?: ""
        // With no artist the query is " - title".
        val query = "$artist - ${track.title}".replace("\"", "")
        val out = Engine.ytdlp(listOf("-J", "--flat-playlist", "--", "ytsearch6:$query"))
        val entries = objects(arr(JSONObject(out), "entries")).filter { str(it, "id") != null }
        // The lowest score wins; the result is null when no entry has an id.
        return entries.minByOrNull { score(it, track) }?.let { str(it, "id") }
    }
}
