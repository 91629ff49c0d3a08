/*
 * Checks the Ajustes screen. It shows the yt-dlp engine version and updates it to the newer one
 * the catalog offers. It also checks for an app update: the dialog and the banner it brings both
 * open the download address in the browser.
 */
package com.draravio.pro.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import com.draravio.pro.withCatalog
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdatesTest : AppTest() {
    @Test fun engineVersionAndUpdate() {
        launch(); tab("Ajustes")
        see("2024.12.13")
        withCatalog({ getJSONObject("ytdlp").put("latest", "2025.01.20") }) {
            click("Atualizar")
            see("2025.01.20")
        }
    }

    @Test fun appUpdateCheckDialogAndBanner() {
        withCatalog({ remove("release") }) {
            launch(dismiss = false); tab("Ajustes")
            // With no release in the catalog, no update banner may appear after launch.
            waitFor { !has("Nova versão", true) }
            click("Verificar")
            see("Versão 1.0.2 · você está na mais nova")
        }
        // Outside the withCatalog block the release entry is back, so the same check now finds
        // 1.0.3.
        click("Verificar")
        see("Nova versão 1.0.3 disponível", "Versão 1.0.2 · nova versão 1.0.3 disponível")
        // Requiring a dialog ancestor picks the dialog's Baixar button over the tab and the banner
        // that share the text.
        ui.onNode(hasText("Baixar") and hasAnyAncestor(isDialog())).performClick()
        val url = "https://updates.example/download/android"
        assertEquals(url, browse().first())
        waitFor { !has("Nova versão 1.0.3 disponível") }
        tab("Baixar"); see("Nova versão 1.0.3 disponível.")
        // Leaving out selectable nodes skips the Baixar tab and hits the banner's button.
        ui.onNode(hasText("Baixar") and !isSelectable()).performClick()
        assertEquals(url, browse().first())
    }
}
