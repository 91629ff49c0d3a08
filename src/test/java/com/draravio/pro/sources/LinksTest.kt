/*
 * Checks link recognition without resolving anything: Sources.detect names the service a link
 * belongs to, extractUrl picks a link out of shared text, and Spotify.parse and Deezer.parse turn
 * links into a type and id Ref.
 */
package com.draravio.pro.sources

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    @Test fun detectTriesEachSource() {
        // Detection takes the spotify: scheme, share hosts and addresses with no scheme; a host
        // that only ends in youtube.com is not matched.
        assertEquals("spotify", Sources.detect("spotify:collection"))
        assertEquals("deezer", Sources.detect("https://www.deezer.com/br/album/588008816"))
        assertEquals("deezer", Sources.detect("https://link.deezer.com/s/XdBCsHwMGsTHP5EoHx5vl"))
        assertEquals("youtube", Sources.detect("https://music.youtube.com/watch?v=shA6SPKfovP"))
        assertEquals("youtube", Sources.detect("youtu.be/shA6SPKfovP"))
        assertNull(Sources.detect("https://notyoutube.com/watch?v=shA6SPKfovP"))
    }

    @Test fun extractUrlFindsTheLinkInText() {
        assertEquals("https://open.spotify.com/album/X1", Sources.extractUrl("Ouça (https://open.spotify.com/album/X1).\n"))
        assertEquals("spotify:track:X1", Sources.extractUrl("  spotify:track:X1 "))
        assertEquals("https://m.youtube.com/watch?v=a", Sources.extractUrl("m.youtube.com/watch?v=a"))
        assertNull(Sources.extractUrl("sem link"))
    }

    @Test fun spotifyParse() {
        // Locale and embed path segments and the query are skipped; the type is matched in any
        // case but returned lower case, while the id keeps its case.
        assertEquals(Spotify.Ref("playlist", "AbC9"), Spotify.parse(" https://open.spotify.com/intl-pt/playlist/AbC9?si=x "))
        assertEquals(Spotify.Ref("album", "Zz1"), Spotify.parse("https://open.spotify.com/embed/ALBUM/Zz1"))
        assertEquals(Spotify.Ref("track", "Zz1"), Spotify.parse("spotify:Track:Zz1"))
        // Web and URI forms of the liked songs collection both map to Ref("liked", "liked");
        // trailing text and artist links give null.
        assertEquals(Spotify.Ref("liked", "liked"), Spotify.parse("https://open.spotify.com/collection/tracks"))
        assertEquals(Spotify.Ref("liked", "liked"), Spotify.parse("spotify:user:bob:collection:tracks"))
        assertNull(Spotify.parse("spotify:track:Zz1 e mais"))
        assertNull(Spotify.parse("https://open.spotify.com/artist/Zz1"))
    }

    @Test fun deezerParse() {
        // Only numeric ids parse, and share short links give null here although detect still names
        // them deezer and SourcesTest resolves one.
        assertEquals(Deezer.Ref("album", "588008816"), Deezer.parse("https://www.deezer.com/pt-br/Album/588008816?utm=x"))
        assertEquals(Deezer.Ref("playlist", "12"), Deezer.parse("deezer.com/en/playlist/12"))
        assertNull(Deezer.parse("https://www.deezer.com/album/abc"))
        assertNull(Deezer.parse("https://link.deezer.com/s/XdBCsHwMGsTHP5EoHx5vl"))
    }
}
