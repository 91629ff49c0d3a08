/*
 * Runs downloads from the Baixar screen and checks files under the public Music folder: tags and
 * streams read back with ffprobe, stopping and retrying a batch, skipping files already present,
 * and characters replaced in folder and file names. Catalog edits through withCatalog make
 * downloads fail only while the block runs.
 */
package com.draravio.pro.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.draravio.pro.download.Downloads
import java.io.File
import com.draravio.pro.withCatalog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadTest : AppTest() {
    /**
     * Counts tracks whose status is running, to tell that a batch has started or stopped.
     */
    private val running get() = Downloads.state.value.tracks.count { it.status.running }

    @Test fun downloadStopRetryAndClose() {
        launch(); import("https://www.deezer.com/playlist/2350507009")
        click("Noite de Neon")
        see("Pronto! 1 música na pasta Música.")
        val dir = File(music, "Sons do Brasil")
        val mp3 = File(dir, "Os Paralelos - Noite de Neon.mp3")
        // ffprobe must be on the path; its JSON gives the format tags and each stream's codec type
        // and bit rate.
        val probe = JSONObject(ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags:stream=codec_type,bit_rate",
            "-of", "json", mp3.path).start().inputStream.reader().readText())
        val tags = probe.getJSONObject("format").getJSONObject("tags")
        // The album tag is Paralelos and the track tag 3, taken from the track rather than the
        // playlist name.
        assertEquals("Noite de Neon|Os Paralelos|Paralelos|3", listOf("title", "artist", "album", "track").joinToString("|") { tags.getString(it) })
        val streams = probe.getJSONArray("streams").let { a -> List(a.length()) { a.getJSONObject(it) } }
        assertEquals(listOf("audio", "video"), streams.map { it.getString("codec_type") })
        assertEquals("320000", streams[0].getString("bit_rate"))

        click("Baixar tudo (2)"); waitFor { running > 0 }
        click("Parar"); see("Baixar tudo (2)")
        assertEquals(0, running)

        // With no YouTube videos in the catalog the two remaining songs fail, so the counter shows
        // 1 of 3 done with 2 errors; the retry after the block, with the catalog restored,
        // finishes all three.
        withCatalog({ getJSONObject("youtube").put("videos", JSONObject()) }) {
            click("Baixar tudo (2)"); see("Tentar de novo (2)", "1/3 · 2 com erro")
        }
        click("Tentar de novo (2)"); see("Tudo baixado", "Pronto! 3 músicas na pasta Música.")
        assertEquals(3, dir.list()!!.size)

        ui.onNodeWithContentDescription("Trocar playlist").performClick(); see("Como usar")
        import("https://www.deezer.com/playlist/2350507009")
        // Downloading the same playlist again marks all three rows Já existe.
        click("Baixar tudo (3)"); waitFor { count("Já existe") == 3 }
    }

    @Test fun fileNamesCleaned() = withCatalog({
        getJSONObject("deezer").getJSONObject("playlists").getJSONObject("2350507009").put("title", "Rock/Pop: 2024?")
        getJSONObject("deezer").getJSONObject("tracks").getJSONObject("6137546039").put("title", "Noite/Neon*")
    }) {
        launch(); import("https://www.deezer.com/playlist/2350507009")
        // Slash, colon and question mark become underscores in the folder name, as slash and
        // asterisk do in the file name, while the screen keeps the original title.
        see("Music › Playlist Converter Pro › Rock_Pop_ 2024_")
        click("Noite/Neon*"); see("Pronto! 1 música na pasta Música.")
        assertEquals(listOf("Os Paralelos - Noite_Neon_.mp3"), File(music, "Rock_Pop_ 2024_").list()!!.toList())
    }
}
