/*
 * Resolves links through Sources.resolve against the catalog file and checks the playlists each
 * service yields: titles, track order, numbering and the IOException messages shown for bad links.
 * resolve runs the suspend call with runBlocking, fails returns the message of the IOException
 * that must be thrown, and obj builds a JSONObject from pairs for catalog edits made inside
 * withCatalog. The last test calls YouTube.findVideo directly to check which video a track is
 * matched to.
 */
package com.draravio.pro.sources

import com.draravio.pro.model.Track
import com.draravio.pro.withCatalog
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private fun resolve(url: String) = runBlocking { Sources.resolve(url) }
    private fun fails(url: String) = assertThrows(IOException::class.java) { resolve(url) }.message
    private fun obj(vararg p: Pair<String, Any>) = JSONObject(mapOf(*p))

    @Test fun deezerDropsUnreadableAndNumbersAlbums() {
        val p = resolve("https://link.deezer.com/s/XdBCsHwMGsTHP5EoHx5vl")
        assertEquals(listOf("deezer", "https://link.deezer.com/s/XdBCsHwMGsTHP5EoHx5vl", "Pista Deezer"), listOf(p.source, p.url, p.title))
        // Only five tracks are kept, and index counts 1 to 5 over the kept ones, while trackNumber
        // stays null for playlist entries.
        assertEquals(listOf("Avenida Central", "Café com Chuva", "Cidade Acesa", "Maré Alta", "Trem das Seis"), p.tracks.map { it.title })
        assertEquals(listOf(1, 2, 3, 4, 5), p.tracks.map { it.index })
        assertNull(p.tracks[0].trackNumber)
        val a = resolve("https://www.deezer.com/br/album/588008816")
        // Album tracks get trackNumber 1 to 3 and carry the album's title and cover.
        assertEquals(listOf(1, 2, 3), a.tracks.map { it.trackNumber })
        assertEquals("Estação Final" to a.cover, a.tracks[2].album to a.tracks[2].cover)
        val t = resolve("https://www.deezer.com/track/7676569505").tracks.single()
        assertEquals(listOf("Trio Aurora", "Nina Valente") to 3, t.artists to t.trackNumber)
        // An id with no data and a share link that leads nowhere fail with different messages.
        assertEquals("Deezer: no data", fails("https://www.deezer.com/album/1"))
        assertEquals("Link do Deezer inválido.", fails("https://link.deezer.com/s/nada"))
    }

    @Test fun deezerPagesAndEmptyResults() = withCatalog({
        // Track 9 has an empty title and playlist 1 lists it 230 times plus the track that, alone
        // in playlist 2, yields nothing.
        getJSONObject("deezer").getJSONObject("tracks").put("9", obj("title" to "", "artists" to listOf("X"), "album" to "588008816", "duration" to 5))
        getJSONObject("deezer").getJSONObject("playlists")
            .put("1", obj("title" to "", "owner" to "X", "tracks" to List(230) { "9" } + "1879988939"))
            .put("2", obj("title" to "Vazia", "owner" to "X", "tracks" to listOf("1879988939")))
    }) {
        val p = resolve("https://www.deezer.com/playlist/1")
        // An empty playlist title becomes Playlist and an empty track title Sem título; 231
        // entries give 230 tracks, the last with index 230.
        assertEquals("Playlist", p.title)
        assertEquals(230, p.tracks.size)
        assertEquals("Sem título" to 230, p.tracks.last().title to p.tracks.last().index)
        assertEquals("Nenhuma música encontrada nesse link.", fails("https://www.deezer.com/playlist/2"))
    }

    @Test fun spotifyEmbedLimitAndPathfinder() {
        val p = resolve("https://open.spotify.com/playlist/zuidWRLLaA7rZUQMnJb6nh")
        // The 105-track playlist comes back whole with limited false, while the album stops at 100
        // tracks with limited set, its last being number 100.
        assertFalse(p.limited)
        assertEquals(105, p.tracks.size)
        assertEquals("Faixa 105", p.tracks.last().title)
        val a = resolve("spotify:album:tLn99MHwP708dWgW5hQxdG")
        assertTrue(a.limited)
        assertEquals(100, a.tracks.size)
        assertEquals("Faixas de Teste" to 100, a.tracks.last().album to a.tracks.last().trackNumber)
        val s = resolve("https://open.spotify.com/playlist/dSKsVhsgk2Z1dnd2CLXeU2")
        assertFalse(s.limited)
        // Tracks of this playlist carry two artists and a duration but no album: album is empty
        // and trackNumber null.
        assertEquals(listOf("Clara Duarte", "Tiago Reis") to 12, s.tracks[2].artists to s.tracks[2].duration)
        assertEquals("" to null, s.tracks[2].album to s.tracks[2].trackNumber)
        assertEquals("Playlist do Spotify não encontrada ou privada.", fails("https://open.spotify.com/playlist/Nada"))
    }

    @Test fun youTubeTitlesSplit() {
        val v = resolve("https://music.youtube.com/watch?v=hBmBVUnwj82").tracks.single()
        // The video title is split into two artists and a title; album repeats the title and cover
        // is the video's hqdefault thumbnail.
        assertEquals(listOf("Clara Duarte", "Tiago Reis"), v.artists)
        assertEquals(listOf("Dois Caminhos", "Dois Caminhos", "https://i.ytimg.com/vi/hBmBVUnwj82/hqdefault.jpg"), listOf(v.title, v.album, v.cover))
        withCatalog({
            getJSONObject("youtube").getJSONObject("videos")
                .put("v1", obj("title" to "Trio Aurora - Lado B - Parte 2 (Lyrics)", "channel" to "Fãs", "duration" to 5))
                .put("v2", obj("title" to "Sol - Lua", "channel" to "Clara Duarte - Topic", "duration" to 5))
                .put("v3", obj("title" to "Noite de Neon [HD]", "channel" to "OsParalelosVEVO", "duration" to 5))
            // Seven ids give five tracks. The playlist title loses the part before " - ". In v1
            // the artist comes from the title's first part and "(Lyrics)" is dropped. In v2 the
            // artist comes from the channel minus " - Topic", with "Sol - Lua" kept whole. In v3
            // "[HD]" and the channel's VEVO suffix are removed.
            getJSONObject("youtube").getJSONObject("playlists").put("PLt", obj("title" to "Album - Testes",
                "videos" to listOf("mrRY5YNC-XS", "o9gPiFSNM4T", "iDZiUjziKtT", "v1", "v2", "v3", "apagado")))
        }) {
            val p = resolve("https://www.youtube.com/playlist?list=PLt")
            assertEquals("Testes", p.title)
            assertEquals(listOf(
                listOf("Trio Aurora") to "Café com Chuva", listOf("Trio Aurora") to "Estação Final",
                listOf("Trio Aurora") to "Lado B - Parte 2", listOf("Clara Duarte") to "Sol - Lua", listOf("OsParalelos") to "Noite de Neon",
            ), p.tracks.map { it.artists to it.title })
        }
    }

    @Test fun findVideoScoresCandidates() = runBlocking {
        // Each call builds a Track with only title, one artist and duration set and expects the id
        // findVideo picks, or null when no candidate fits.
        suspend fun find(title: String, artist: String, duration: Int) =
            YouTube.findVideo(Track("", 1, title, listOf(artist), "", duration, null, null, null, null))
        assertEquals("xn8dHbxMk_C", find("Maré Alta", "Lua Serena", 29))
        assertEquals("fFaYgjmde4q", find("Avenida Central (Remix)", "Os Paralelos", 27))
        assertEquals("gWv3UxdHkda", find("Rio Sem Fim", "Nina Valente", 13))
        assertNull(find("Zzz", "Qqq", 10))
    }
}
