/*
 * Checks app rules below the screen under Robolectric: the free-use slots and hourly window in
 * License, how Settings clamps what it reads from Prefs, Importer's error messages and cancelling,
 * and AppUpdates' version check. The tests act on shared singletons (Prefs, License, Importer,
 * Downloads, AppUpdates) and read their StateFlows. withCatalog swaps the file named by the
 * catalog system property for an edited copy while a block runs, so a test can change what sources
 * and updates read. settle idles the paused main looper until the importer stops loading.
 */
package com.draravio.pro

import android.os.Looper
import com.draravio.pro.download.Downloads
import com.draravio.pro.download.Importer
import com.draravio.pro.download.Settings
import com.draravio.pro.license.License
import com.draravio.pro.sources.Sources
import com.draravio.pro.update.AppUpdates
import com.draravio.pro.util.Prefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs [block] with the stand-ins reading a copy of the catalog changed by [edit]. */
fun <T> withCatalog(edit: JSONObject.() -> Unit, block: () -> T): T {
    val old = System.getProperty("catalog")
    val f = File.createTempFile("catalog", ".json")
    // The copy is parsed, changed in place by edit and written back, so an edit can add or replace
    // keys at any depth through getJSONObject.
    f.writeText(JSONObject(File(old).readText()).apply(edit).toString())
    System.setProperty("catalog", f.path)
    // The finally restores the old path and deletes the copy even when the block or an assertion
    // throws, so later tests read the unedited catalog.
    try { return block() } finally { System.setProperty("catalog", old); f.delete() }
}

@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val unknown = "Link não reconhecido. Use um link do Spotify, Deezer ou YouTube Music."
    private fun state() = Importer.state.value

    /** Runs the main looper until the import ends. */
    private fun settle() {
        val end = System.currentTimeMillis() + 30_000
        // Gives up after 30 s even if still loading; the sleep gives background work time to post
        // its result to the main looper before the next idle.
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } while (state().loading && System.currentTimeMillis() < end)
    }

    @Test fun freeSlotsReservedAndReleasedOneByOne() {
        // Seeded times start 20 ms ahead and the loop waits for them, so the slot reserved next is
        // stamped at or after start, and the check below shows its stamp differs from all 29
        // seeded ones.
        val start = System.currentTimeMillis() + 20
        Prefs.setLongs("freeUsage", List(29) { start + it })
        while (System.currentTimeMillis() < start) Thread.yield()
        val slot = License.reserve()!!
        assertFalse(slot.ts in start until start + 29)
        // 29 seeded uses plus the reserved slot reach the limit of 30, so a second reserve returns
        // null and status turns limited.
        assertNull(License.reserve())
        assertTrue(License.status.value.limited)
        // Releases the same slot twice, then null, then a fresh Slot(true); used falling only from
        // 30 to 29 shows just one of these removed an entry.
        License.release(slot); License.release(slot); License.release(null); License.release(License.Slot(true))
        val s = License.status.value
        assertEquals(29, s.used); assertFalse(s.limited); assertNull(s.resetAt); assertEquals(0, License.msUntilSlot())
        assertNotNull(License.reserve())
    }

    @Test fun freeWindowSlidesOverTheHour() {
        val now = System.currentTimeMillis()
        val recent = List(32) { now - 50 * 60_000 + it * 1000L }
        // One entry is two hours old and the rest are stored newest first; used = 32 shows the old
        // one is left out of the hour.
        Prefs.setLongs("freeUsage", listOf(now - 2 * 3_600_000) + recent.reversed())
        License.changed()
        val s = License.status.value
        // With 32 uses and a limit of 30, a slot frees once used drops to 29, which needs the
        // three oldest to expire, so resetAt is recent[2] plus one hour.
        assertEquals(32, s.used); assertTrue(s.limited); assertEquals(recent[2] + 3_600_000, s.resetAt)
        assertTrue(License.msUntilSlot() in 1..recent[2] + 3_600_000 - now)
        assertNull(License.reserve())
    }

    @Test fun settingsClampedAndTemplateFallsBack() {
        Settings.init()
        // With no stored values Settings starts at concurrency 2, a subfolder per playlist and the
        // artist - title pattern.
        assertEquals(Settings.Values(2, true, "{artist} - {title}"), Settings.values.value)
        Prefs.setInt("concurrency", 7); Prefs.setStr("nameTemplate", "{album}"); Settings.init()
        // Concurrency 7 is clamped to 4 and 0 to 1, while an unaccepted template falls back to the
        // default; the setters' values go through the same rules when init reads them back.
        assertEquals(Settings.Values(4, true, "{artist} - {title}"), Settings.values.value)
        Prefs.setInt("concurrency", 0); Prefs.setStr("nameTemplate", "{title}"); Prefs.setBool("subfolderPerPlaylist", false)
        Settings.init()
        assertEquals(Settings.Values(1, false, "{title}"), Settings.values.value)
        Settings.setConcurrency(9); Settings.setNameTemplate("{x}"); Settings.init()
        assertEquals(Settings.Values(4, false, "{artist} - {title}"), Settings.values.value)
    }

    @Test fun importErrors() {
        // Blank input and text with no link fail at once without loading, so these need no settle;
        // share has its own message when no link is found.
        Importer.import(" ")
        assertEquals("Cole o link de uma playlist do Spotify, Deezer ou YouTube Music.", state().error)
        Importer.import("olá")
        assertEquals(unknown, state().error)
        Importer.share("sem link aqui")
        assertEquals("Não encontrei um link nesse compartilhamento.", state().error)
        // The link found inside the text is kept in state even though no source claims it, and the
        // error only appears after settle.
        Importer.import("veja https://example.com/x"); settle()
        assertEquals(Importer.State("https://example.com/x", false, unknown), state())
        // The trailing period is left out of the extracted link, and loading is already true when
        // share returns.
        Importer.share("Olha: https://youtu.be/o9gPiFSNM4T."); assertTrue(state().loading); settle()
        assertEquals(Importer.State("https://youtu.be/o9gPiFSNM4T", false, "Vídeo privado no YouTube."), state())
    }

    @Test fun newerImportCancelsOlder() {
        val big = "https://open.spotify.com/playlist/zuidWRLLaA7rZUQMnJb6nh"
        Downloads.clear()
        Importer.import(big); shadowOf(Looper.getMainLooper()).idle()
        Importer.import("https://example.com/x"); settle()
        // Running the same resolve to completion, then 50 idle rounds, gives the first import's
        // work time to post anything; the state still holding the second import and Downloads
        // having no playlist show that result was dropped.
        runBlocking { Sources.resolve(big) }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(Importer.State("https://example.com/x", false, unknown), state())
        assertNull(Downloads.state.value.playlist)
    }

    @Test fun updateOnlyWhenNewerThanThisBuild() {
        // The test assumes this build's versionCode is 10002: 10003 is offered with its version
        // text and size, 10002 gives null and clears AppUpdates.available.
        fun check(code: Int) = withCatalog({ getJSONObject("release").put("versionCode", code).put("version", "v$code").put("size", 5) }) {
            runBlocking { AppUpdates.check() }
        }
        assertEquals(AppUpdates.Available("v10003", 5, "https://updates.example/download/android"), check(10003))
        assertNotNull(AppUpdates.available.value)
        assertNull(check(10002))
        assertNull(AppUpdates.available.value)
    }
}
