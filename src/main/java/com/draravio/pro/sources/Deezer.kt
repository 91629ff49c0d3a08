/*
 * Turns a Deezer playlist, album or track link into a RawPlaylist using the Deezer JSON API.
 * resolve parses the link, following a redirect for short links. It then fetches metadata through
 * api and track lists through paginate, which follows each page's "next" URL. Every track object
 * is converted by mapTrack. api throws IOException when a response carries an "error" object, so
 * one failed page aborts the whole resolve, which runs on the IO dispatcher.
 */
package com.draravio.pro.sources

import com.draravio.pro.model.RawPlaylist
import com.draravio.pro.model.RawTrack
import com.draravio.pro.util.Http
import com.draravio.pro.util.arr
import com.draravio.pro.util.objects
import com.draravio.pro.util.str

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Adapter para Deezer.
 *
 * Endpoints usados (em api.deezer.com):
 *  - /playlist/{id}           -> nome + cover da playlist
 *  - /playlist/{id}/tracks    -> faixas (paginado)
 *  - /album/{id} + /album/{id}/tracks
 *  - /track/{id}
 */
object Deezer {

    /**
     * Group 1 is the kind and group 2 the numeric id. An optional locale segment may come first,
     * e.g. "deezer.com/pt-br/album/123" gives Ref("album", "123").
     */
    private val URL_RE = Regex(
        "deezer\\.com/(?:[a-z]{2}(?:-[a-z]{2})?/)?(playlist|album|track)/(\\d+)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * These short-link hosts carry no id, so resolve follows their redirect before parsing.
     */
    val SHORT_RE = Regex("(link\\.deezer\\.com|deezer\\.page\\.link)/", RegexOption.IGNORE_CASE)

    data class Ref(val type: String, val id: String)

    fun parse(url: String): Ref? {
        val m = URL_RE.find(url) ?: return null
        // The type is lowercased because the match ignores case.
        return Ref(m.groupValues[1].lowercase(), m.groupValues[2])
    }

    private fun api(path: String): JSONObject {
        // Absolute URLs, such as the "next" links used by paginate, pass through unchanged.
        val full = if (path.startsWith("http")) path else "https://api.deezer.com$path"
        val data = Http.getJson(full)
        val err = data.optJSONObject("error")
        if (err != null) {
            throw IOException("Deezer: ${err.str("message") ?: "erro desconhecido"}")
        }
        return data
    }

    private fun paginate(path: String): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        // Picks the right separator, e.g. "/album/5/tracks" becomes "/album/5/tracks?limit=100".
        var url: String? = path + (if (path.contains('?')) "&" else "?") + "limit=100"
        while (url != null) {
            val data = api(url)
            out += data.arr("data").objects()
            // The loop ends once str gives null for "next".
            url = data.str("next")
        }
        return out
    }

    private fun mapTrack(t: JSONObject, albumFallback: JSONObject? = null): RawTrack {
        // When the track has no album object, albumFallback (the album fetched in resolve)
        // supplies title and cover.
        val album = t.optJSONObject("album") ?: albumFallback
        val artists = t.arr("contributors").objects().mapNotNull { it.str("name") }
            .ifEmpty { listOfNotNull(t.optJSONObject("artist")?.str("name")) }
        return RawTrack(
            title = t.str("title").orEmpty(),
            artists = artists.distinct(),
            album = album?.str("title").orEmpty(),
            duration = t.optInt("duration"),
            cover = album?.str("cover_xl") ?: album?.str("cover_big"),
            trackNumber = t.optInt("track_position").takeIf { it > 0 },
        )
    }

    suspend fun resolve(url: String): RawPlaylist = withContext(Dispatchers.IO) {
        var ref = parse(url)
        // Only short links are redirected; any other unparseable URL fails below.
        if (ref == null && SHORT_RE.containsMatchIn(url)) ref = parse(Http.resolveRedirect(url))
        ref ?: throw IOException("Link do Deezer inválido.")

        when (ref.type) {
            "track" -> {
                // A single track becomes a one-track playlist named after the track.
                val t = api("/track/${ref.id}")
                val alb = t.optJSONObject("album")
                RawPlaylist(
                    title = t.str("title"),
                    cover = alb?.str("cover_xl"),
                    tracks = listOf(mapTrack(t)),
                )
            }
            "album" -> {
                val alb = api("/album/${ref.id}")
                val tracks = paginate("/album/${ref.id}/tracks").mapIndexed { i, t ->
                    mapTrack(t, alb).let { it.copy(trackNumber = it.trackNumber ?: (i + 1)) }
                }
                RawPlaylist(title = alb.str("title"), cover = alb.str("cover_xl"), tracks = tracks)
            }
            else -> {
                val pl = api("/playlist/${ref.id}")
                val items = paginate("/playlist/${ref.id}/tracks")
                    .filter { it.optBoolean("readable", true) }
                    .map { mapTrack(it) }
                RawPlaylist(title = pl.str("title"), cover = pl.str("picture_xl"), tracks = items)
            }
        }
    }
}
