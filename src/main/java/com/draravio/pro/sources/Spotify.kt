/*
 * Turns a Spotify link into a RawPlaylist of RawTracks by one of three routes. resolve parses the
 * link into a Ref and asks SpotifyAuth for a token. With a token it reads the Web API through Api,
 * and if that throws for anything but liked songs, or no token exists, it falls back to viaEmbed.
 * viaEmbed scrapes the JSON in the public embed page, and for playlists whose list reached PAGE
 * entries it uses the page's access token to page through the pathfinder endpoint. Both HTTP paths
 * retry 429 with the same bounded backoff, and all calls block, so resolve runs on the IO
 * dispatcher.
 */
package com.draravio.pro.sources

import com.draravio.pro.model.RawPlaylist
import com.draravio.pro.model.RawTrack
import com.draravio.pro.util.Http
import com.draravio.pro.util.arr
import com.draravio.pro.util.num
import com.draravio.pro.util.objects
import com.draravio.pro.util.obj
import com.draravio.pro.util.str
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Importa playlists do Spotify em 3 níveis.
 *  1) API oficial (conta conectada): obrigatória para Músicas Curtidas.
 *  2) Embed do Spotify: scraping de links públicos, sem login.
 *  3) pathfinder/GraphQL: complemento para playlists que chegam ao limite de 100 músicas no embed. */
object Spotify {

    /**
     * type is one of playlist, album, track or liked, and for liked the id is the same fixed word.
     */
    data class Ref(val type: String, val id: String)

    /**
     * Allows an optional intl-xx segment and an embed segment before the type, and the id stops at
     * the first non-alphanumeric character. For open.spotify.com/intl-pt/playlist/abc123?si=x the
     * groups are playlist and abc123.
     */
    private val URL_RE  = Regex("open\\.spotify\\.com/(?:intl-[a-z-]+/)?(?:embed/)?(playlist|album|track)/([A-Za-z0-9]+)", RegexOption.IGNORE_CASE)
    /**
     * Anchored at both ends, so it only accepts a bare URI such as spotify:album:abc123 with
     * nothing around it.
     */
    private val URI_RE  = Regex("^spotify:(playlist|album|track):([A-Za-z0-9]+)$", RegexOption.IGNORE_CASE)
    /**
     * Covers the web collection/tracks page and the URIs spotify:collection,
     * spotify:collection:tracks and spotify:user:someone:collection, which all mean the connected
     * user's liked songs.
     */
    private val LIKED_RE = Regex("open\\.spotify\\.com/(?:intl-[a-z-]+/)?collection/tracks|^spotify:(?:user:[^:]+:)?collection(?::tracks)?$", RegexOption.IGNORE_CASE)

    fun parse(url: String): Ref? {
        val link = url.trim()
        /**
         * Checked before the generic patterns so a collection link never reaches them.
         */
        if (LIKED_RE.containsMatchIn(link)) return Ref("liked", "liked")
        val m = URL_RE.find(link) ?: URI_RE.find(link) ?: return null
        /**
         * The type is lowercased because every later branch compares it against lowercase
         * literals, and the patterns ignore case.
         */
        return Ref(m.groupValues[1].lowercase(), m.groupValues[2])
    }

    /**
     * "A, B ,C" splits on a comma plus any following spaces into A, "B " and C, and trimming gives
     * A, B and C. Null becomes "", whose single empty piece is filtered out, so the result is an
     * empty list.
     */
    private fun splitArtists(text: String?): List<String> =
        (text ?: "").split(Regex(",\\s*")).map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Each image is ranked by the larger of its width and maxWidth, so either field can make it
     * the biggest, and the url of the top-ranked image is returned.
     */
    fun biggest(images: JSONArray?): String? =
        objects(images).maxByOrNull { maxOf(num(it, "width"), num(it, "maxWidth")) }?.let { str(it, "url") }

    /**
     * Rounds half up: 215499 ms gives 215 s and 215500 ms gives 216 s.
     */
    private fun seconds(ms: Double): Int = (ms / 1000.0).roundToInt()

    // ── Embed scraping ────────────────────────────────────────────────────────
    private class Embed(val entity: JSONObject, val token: String?)

    /**
     * Reads the track list from the JSON the embed page ships in its __NEXT_DATA__ script, under
     * props/pageProps/state. It throws IOException when that script or the data/entity object is
     * absent.
     */
    private fun fetchEmbed(type: String, id: String): Embed {
        val html = Http.getText("https://open.spotify.com/embed/$type/$id")
        // The lazy match stops at the first closing script tag, so only that script's JSON is
        // captured.
        val json = Regex("<script id=\"__NEXT_DATA__\" type=\"application/json\">([\\s\\S]*?)</script>").find(html)?.groupValues?.get(1)
            ?: throw IOException("Não foi possível ler a página do Spotify.")
        val state = obj(JSONObject(json), "props", "pageProps", "state")
        val entity = state?.let { obj(it, "data", "entity") }
        if (entity != null) {
            // The session token is optional; without it viaEmbed skips the pathfinder step.
            return Embed(entity, state?.let { obj(it, "settings", "session") }?.let { str(it, "accessToken") })
        }
        throw IOException("Playlist do Spotify não encontrada ou privada.")
    }

    // ── pathfinder / GraphQL ──────────────────────────────────────────────────
    private const val PATHFINDER = "https://api-partner.spotify.com/pathfinder/v2/query"
    /**
     * The body sends this hash under persistedQuery instead of any query text.
     */
    private const val FETCH_PLAYLIST_HASH = "bb67e0af06e8d6f52b531f97468ee4acd44cd0f82b988e15c2ea47b1148efc77"

    /**
     * Fetches one page of PAGE items starting at offset and returns the content object, which
     * holds items and totalCount. attempt counts 429 retries across the recursive calls.
     */
    private fun pathfinderPage(id: String, token: String, offset: Int, attempt: Int = 0): JSONObject {
        val body = JSONObject()
            .put("variables", JSONObject()
                .put("uri", "spotify:playlist:$id")
                .put("offset", offset).put("limit", PAGE).put("enableWatchFeedEntrypoint", false))
            .put("operationName", "fetchPlaylist")
            .put("extensions", JSONObject()
                .put("persistedQuery", JSONObject().put("version", 1).put("sha256Hash", FETCH_PLAYLIST_HASH)))

        val conn = Http.connect(PATHFINDER, "POST", mapOf(
            "Authorization" to "Bearer $token",
            "Content-Type" to "application/json",
            "App-Platform" to "WebPlayer"
        ), body.toString().toByteArray())
        try {
            val (status, text) = Http.read(conn)
            if (status == 429 && attempt < 4) {
                // Without Retry-After the waits are 1, 2, 4 and 8 seconds for attempts 0 to 3, and
                // a Retry-After of 120 is capped at 30. A fifth 429 falls through to the status
                // check and throws.
                val wait = conn.getHeaderField("Retry-After")?.toIntOrNull() ?: (1 shl attempt)
                Thread.sleep(minOf(30, wait) * 1000L)
                return pathfinderPage(id, token, offset, attempt + 1)
            }
            if (status !in 200..299) throw Http.HttpException(status, "Spotify respondeu com erro $status.")
            val content = obj(JSONObject(text), "data", "playlistV2", "content")
            // Any 2xx body without content.items is treated as a failure, so callers never see a
            // page without items.
            if (content == null || arr(content, "items") == null) throw IOException("Resposta inesperada do Spotify.")
            return content
        } finally { conn.disconnect() }
    }

    /**
     * Collects every track of a playlist, page by page. Any exception propagates, and viaEmbed
     * discards it through runCatching.
     */
    private fun pathfinderPlaylist(id: String, token: String): List<RawTrack> {
        val out = mutableListOf<RawTrack>()
        var offset = 0
        var total = Int.MAX_VALUE
        // total starts at Int.MAX_VALUE so the first page is always fetched. With totalCount 250
        // the offsets are 0, 100 and 200, and at 300 the loop stops. The 10000 bound caps the loop
        // at 100 pages, and a missing totalCount gives optInt 0, which ends the loop after one
        // page.
        while (offset < total && offset < 10000) {
            val content = pathfinderPage(id, token, offset)
            total = content.optInt("totalCount")
            val items = objects(arr(content, "items"))
            for (it in items) {
                val track = obj(it, "itemV2", "data") ?: continue
                val uri = str(track, "uri") ?: continue
                // Entries that are not plain tracks are skipped, along with their cover and
                // artists.
                if (str(track, "__typename") != "Track" || !uri.startsWith("spotify:track:")) continue
                val album = track.optJSONObject("albumOfTrack")
                out.add(RawTrack(
                    title = str(track, "name") ?: "",
                    artists = objects(obj(track, "artists")?.let { arr(it, "items") })
                        .mapNotNull { obj(it, "profile")?.let { p -> str(p, "name") } },
                    album = album?.let { str(it, "name") } ?: "",
                    duration = seconds(obj(track, "trackDuration")?.let { num(it, "totalMilliseconds") } ?: 0.0),
                    cover = album?.let { obj(it, "coverArt") }?.let { arr(it, "sources") }?.let { biggest(it) },
                    spotifyId = uri.substringAfterLast(':')
                ))
            }
            // An empty page ends the loop even when totalCount claims more, which keeps the loop
            // from asking for further empty pages.
            if (items.isEmpty()) break
            offset += PAGE
        }
        return out
    }

    /**
     * The pathfinder body asks for PAGE items, so each page moves the offset by one full page. It
     * is also the embed size that triggers the pathfinder attempt.
     */
    private const val PAGE = 100

    /**
     * Builds the playlist from the embed page alone, with no login.
     */
    fun viaEmbed(ref: Ref): RawPlaylist {
        val embed = fetchEmbed(ref.type, ref.id)
        val entity = embed.entity
        val token = embed.token
        val name = str(entity, "name") ?: str(entity, "title")
        val visual = obj(entity, "visualIdentity")
        // The visualIdentity images win; coverArt sources are used only when those give nothing.
        val cover = visual?.let { biggest(arr(it, "image")) } ?: obj(entity, "coverArt")?.let { biggest(arr(it, "sources")) }

        if (ref.type == "track") {
            val t = RawTrack(
                title = name ?: "",
                artists = objects(arr(entity, "artists")).mapNotNull { str(it, "name") },
                duration = seconds(num(entity, "duration")),
                cover = cover, spotifyId = ref.id)
            return RawPlaylist(name, cover, listOf(t))
        }

        val isAlbum = ref.type == "album"
        // Only entries whose uri starts with spotify:track: survive, which is what makes the later
        // !! on uri hold.
        val tracks = objects(arr(entity, "trackList")).filter { str(it, "uri")?.startsWith("spotify:track:") == true }
        val out = ArrayList<RawTrack>(tracks.size)
        // i is the position in the filtered list, so an album's trackNumber counts only kept
        // tracks.
        tracks.forEachIndexed { i, tr ->
            out.add(RawTrack(
                title = str(tr, "title") ?: "",
                artists = splitArtists(str(tr, "subtitle")),
                album = if (isAlbum) name ?: "" else "",
                duration = seconds(num(tr, "duration")),
                cover = if (isAlbum) cover else null,
                spotifyId = str(tr, "uri")!!.substringAfterLast(':'),
                trackNumber = if (isAlbum) i + 1 else null))
        }

        // Reaching PAGE entries is taken as a sign the embed cut the list. The pathfinder result
        // replaces it only if it is strictly longer; otherwise the embed list is kept.
        if (ref.type == "playlist" && out.size >= PAGE && token != null) {
            runCatching { pathfinderPlaylist(ref.id, token) }.getOrNull()?.let { full ->
                if (full.size > out.size) return RawPlaylist(name, cover, full)
            }
        }
        // The fourth argument records whether the embed list reached PAGE, and this happens only
        // when pathfinder was skipped, failed or returned no more tracks.
        return RawPlaylist(name, cover, out, out.size >= PAGE)
    }

    // ── API oficial (usuário conectado) ───────────────────────────────────────
    /** Mapeia faixas da API para o tipo do domínio. [fallbackAlbum] cobre faixas de álbum (cada item já É a faixa). */
    private fun mapApiTrack(t: JSONObject, fallbackAlbum: JSONObject? = null): RawTrack {
        // Tracks listed inside an album response have no album field, so the caller passes the
        // album itself.
        val album = t.optJSONObject("album") ?: fallbackAlbum
        // optInt gives 0 when track_number is absent, and takeIf turns that into null.
        return RawTrack(
            title = str(t, "name") ?: "",
            artists = objects(arr(t, "artists")).mapNotNull { str(it, "name") },
            album = album?.let { str(it, "name") } ?: "",
            duration = seconds(num(t, "duration_ms")),
            cover = album?.let { arr(it, "images") }?.let { biggest(it) },
            spotifyId = str(t, "id"),
            trackNumber = t.optInt("track_number").takeIf { it > 0 })
    }

    /** Todas as faixas de uma playlist pela API: `items`, com fallback para `tracks` quando `items` dá 404. */
    private fun playlistItems(api: Api, id: String): List<RawTrack> {
        val tracks = mutableListOf<RawTrack>()
        var path: String? = "/playlists/$id/items?limit=50&additional_types=track"
        // A one-item probe of /items decides the endpoint: a 404 switches to /tracks with 100 per
        // page, and any other error propagates. The probe's own result is discarded.
        try { api.get(path!!.replace("limit=50", "limit=1")) }
        catch (e: Http.HttpException) { if (e.status == 404) path = "/playlists/$id/tracks?limit=100&additional_types=track" else throw e }
        while (path != null) {
            val page = api.get(path)
            for (it in objects(arr(page, "items"))) {
                // Entries carry the track under item or track. Non-track types and local files are
                // dropped.
                val t = it.optJSONObject("item") ?: it.optJSONObject("track")
                if (t != null && str(t, "type") == "track" && !t.optBoolean("is_local")) tracks.add(mapApiTrack(t))
            }
            // next is an absolute URL, which Api.get passes through unchanged; null ends the loop.
            path = str(page, "next")
        }
        return tracks
    }

    /** Resolve pela API oficial. Lança se o token for rejeitado (chamador cai no embed). */
    fun viaApi(ref: Ref, token: String): RawPlaylist {
        val api = Api(token)
        return when (ref.type) {
            "track" -> {
                val t = api.get("/tracks/${ref.id}")
                RawPlaylist(str(t, "name"), obj(t, "album")?.let { arr(it, "images") }?.let { biggest(it) },
                    listOf(mapApiTrack(t)))
            }
            "album" -> {
                val a = api.get("/albums/${ref.id}")
                val tracks = mutableListOf<RawTrack>()
                // The album response embeds its first tracks page, and later pages come from its
                // next links.
                var page: JSONObject? = a.optJSONObject("tracks")
                while (page != null) {
                    tracks.addAll(objects(arr(page, "items")).map { mapApiTrack(it, fallbackAlbum = a) })
                    page = str(page, "next")?.let { api.get(it) }
                }
                RawPlaylist(str(a, "name"), arr(a, "images")?.let { biggest(it) }, tracks)
            }
            "liked" -> {
                val tracks = mutableListOf<RawTrack>()
                var path: String? = "/me/tracks?limit=50"
                while (path != null) {
                    val page = api.get(path)
                    for (it in objects(arr(page, "items"))) {
                        val t = it.optJSONObject("track") ?: continue
                        if (!t.optBoolean("is_local")) tracks.add(mapApiTrack(t))
                    }
                    path = str(page, "next")
                }
                // Liked songs get a fixed name and no cover.
                RawPlaylist("Músicas Curtidas", null, tracks)
            }
            else -> { // playlist
                // fields limits the metadata call to name and images, and the tracks come from the
                // separate paging in playlistItems.
                val meta = api.get("/playlists/${ref.id}?fields=name,images")
                RawPlaylist(str(meta, "name"), arr(meta, "images")?.let { biggest(it) },
                    playlistItems(api, ref.id))
            }
        }
    }

    /** Ponto de entrada: conta conectada → API oficial (com fallback para o embed se a API falhar);
     *  desconectado → embed. Curtidas exige conta conectada. */
    suspend fun resolve(url: String): RawPlaylist = withContext(Dispatchers.IO) {
        val ref = parse(url) ?: throw IOException("Link do Spotify inválido.")
        // A failing token lookup is only fatal for liked songs, which rethrow the original error;
        // other types fall through to the embed.
        val auth = runCatching { SpotifyAuth.token() }
        val err = auth.exceptionOrNull()
        if (err != null && ref.type == "liked") throw err
        val token = if (err == null) auth.getOrNull() else null
        if (token != null) {
            // An API failure for liked songs is rethrown, and any other failure falls through to
            // viaEmbed.
            try { return@withContext viaApi(ref, token) } catch (e: Exception) { if (ref.type == "liked") throw e }
        } else if (ref.type == "liked") {
            throw IOException("Para importar suas Músicas Curtidas, conecte sua conta do Spotify em Ajustes.")
        }
        viaEmbed(ref)
    }

    /** Capa de uma faixa avulsa via endpoint público oEmbed do Spotify, trocada pela versão em maior resolução. */
    fun fetchTrackCover(spotifyId: String): String? {
        val data = Http.getJson("https://open.spotify.com/oembed?url=spotify:track:$spotifyId")
        // Null JSON or a missing thumbnail_url gives null. If the URL lacks the first substring,
        // replace leaves it unchanged.
        return data?.let { str(it, "thumbnail_url") }?.replace("ab67616d00001e02", "ab9f03f67a987889")
    }

    // Cliente da API oficial do Spotify com backoff em 429 (respeita Retry-After).
    class Api(private val token: String) {
        fun get(path: String, attempt: Int = 0): JSONObject {
            // Absolute URLs, such as next links, are used as given, and relative paths get the v1
            // base prefixed.
            val url = if (path.startsWith("http")) path else "https://api.spotify.com/v1$path"
            val conn = Http.connect(url, headers = mapOf("Authorization" to "Bearer $token"))
            try {
                val (status, text) = Http.read(conn)
                // Same bounded backoff as pathfinderPage: at most four retries, each wait capped
                // at 30 seconds.
                if (status == 429 && attempt < 4) {
                    val wait = conn.getHeaderField("Retry-After")?.toIntOrNull() ?: (1 shl attempt)
                    Thread.sleep(minOf(30, wait) * 1000L)
                    return get(path, attempt + 1)
                }
                // Errors become HttpException carrying the status, which playlistItems inspects
                // for 404.
                if (status !in 200..299) {
                    val msg = when (status) {
                        403 -> "O Spotify não liberou o acesso a essa playlist."
                        404 -> "Playlist não encontrada no Spotify."
                        else -> "Spotify respondeu com erro $status."
                    }
                    throw Http.HttpException(status, msg)
                }
                return JSONObject(text)
            } finally { conn.disconnect() }
        }
    }
}
