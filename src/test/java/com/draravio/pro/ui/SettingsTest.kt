/*
 * Checks that choices made on Ajustes survive a fresh start of the app and are used by downloads:
 * one song at a time, no playlist subfolder and numbered file names.
 */
package com.draravio.pro.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.draravio.pro.download.Downloads
import com.draravio.pro.download.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsTest : AppTest() {
    @Test fun settingsKeptAcrossRestartAndUsed() {
        launch(); tab("Ajustes")
        // Picks concurrency 1, turns the only toggle off and chooses the numbered name pattern.
        click("1"); ui.onNode(isToggleable()).performClick(); click("01 - Artista - Música.mp3")
        activity.pause().stop().destroy()
        // A new process: Settings' memory is gone, the app's init reads Prefs again.
        @Suppress("UNCHECKED_CAST")
        (Settings::class.java.getDeclaredField("_values").apply { isAccessible = true }.get(null) as MutableStateFlow<Settings.Values>).value = Settings.Values()
        app.onCreate()
        launch(); tab("Ajustes")
        ui.onNode(isToggleable()).assertIsOff()
        tab("Baixar"); import("https://www.deezer.com/playlist/2350507009")
        see("Music › Playlist Converter Pro")
        // most keeps the highest number of songs running at once over the whole wait, which
        // concurrency 1 must hold at 1.
        var most = 0
        click("Baixar tudo (3)")
        waitFor { most = maxOf(most, Downloads.state.value.tracks.count { it.status.running }); has("Tudo baixado") }
        assertEquals(1, most)
        // Files sit directly in the Music folder with the subfolder toggle off, and names follow
        // the numbered pattern.
        assertEquals(listOf("01 - Trio Aurora - Estação Final.mp3", "02 - Nina Valente - Rio Sem Fim.mp3", "03 - Os Paralelos - Noite de Neon.mp3"),
            music.list()!!.sorted())
    }
}
