package com.draravio.pro.sources

import com.draravio.pro.model.Playlist
import com.draravio.pro.model.RawPlaylist
import com.draravio.pro.model.Track

import java.io.IOException
import java.util.UUID

object Sources {

    /** "spotify" | "deezer" | "youtube" | null */
    fun detect(url: String): String? = when {
        // Order matters: Spotify is tried first, and Deezer short links count before they are
        // resolved.
        Spotify.parse(url) != null -> "spotify"
        Deezer.parse(url) != null || Deezer.SHORT_RE.containsMatchIn(url) -> "deezer"
        YouTube.isYouTube(url) -> "youtube"
        else -> null
    }

    /**
     * Captura um link dentro de um blob de texto. Remove pontuação final comum.
     */
    fun extractUrl(text: String): String? {
        val s = text.trim()
        val m = Regex("https?://\\S+").find(s)
        if (m != null) return m.value.trimEnd('.', ',', ')', ']')
        if (s.startsWith("spotify:")) return s
        if (Regex("^(www\\.|m\\.|music\\.)?(youtube\\.com|youtu\\.be|deezer\\.com|open\\.spotify\\.com)/")
                .containsMatchIn(s)) return "https://$s"
        return null
    }

    /**
     * Resolve um link de qualquer fonte suportada e o normaliza para o nosso
     * modelo [Playlist].
     */
    @Throws(IOException::class)
    suspend fun resolve(url: String): Playlist {
        val kind = detect(url)
            ?: throw IOException("Link não reconhecido. Use um link do Spotify, Deezer ou YouTube Music.")

        val raw: RawPlaylist = when (kind) {
            "spotify" -> Spotify.resolve(url)
            "deezer" -> Deezer.resolve(url)
            else -> YouTube.resolve(url)
        }

        // An empty result is reported as an error rather than returned as an empty playlist.
        if (raw.tracks.isEmpty()) throw IOException("Nenhuma música encontrada nesse link.")

        val title = raw.title?.takeIf { it.isNotBlank() } ?: "Playlist"
        // Index is the 1-based position after source filtering, and ids are random on every call,
        // so resolving the same link twice yields different track ids.
        val tracks = raw.tracks.mapIndexed { i, t ->
            Track(
                id = UUID.randomUUID().toString(),
                index = i + 1,
                title = t.title.ifBlank { "Sem título" },
                artists = t.artists.ifEmpty { listOf("Desconhecido") },
                album = t.album,
                duration = t.duration,
                cover = t.cover,
                youtubeId = t.youtubeId,
                spotifyId = t.spotifyId,
                trackNumber = t.trackNumber,
            )
        }

        return Playlist(
            source = kind,
            url = url,
            title = title,
            cover = raw.cover,
            limited = raw.limited,
            tracks = tracks,
        )
    }
}
