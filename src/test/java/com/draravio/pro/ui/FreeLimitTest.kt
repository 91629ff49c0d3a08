/*
 * Checks that a song started at the free hourly limit shows a countdown and a waiting icon, and
 * downloads once a slot frees.
 */
package com.draravio.pro.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.draravio.pro.license.License
import com.draravio.pro.util.Prefs
import org.junit.Test

class FreeLimitTest : AppTest() {
    @Test fun songWaitsForAFreeSlot() {
        launch(); import("https://www.deezer.com/playlist/2350507009")
        val now = System.currentTimeMillis()
        // Thirty uses fill the window, the oldest 5 s from leaving the hour, so the countdown
        // starts at 0:0 and the song downloads on its own after the Premium tab visit.
        Prefs.setLongs("freeUsage", List(30) { if (it == 0) now - License.FREE_WINDOW_MS + 5_000 else now - it })
        License.changed()
        click("Noite de Neon")
        val limit = "Limite grátis de 30 músicas por hora atingido. Volta em 0:0"
        waitFor { has(limit, true) && icons("Aguardando limite") == 1 && has("Limite atingido. Libera em 0:0", true) }
        ui.onNode(hasText("Premium") and hasAnySibling(hasText(limit, true))).performClick()
        see("Ativar Premium"); tab("Baixar")
        waitFor { icons("Baixada") == 1 }
    }
}
