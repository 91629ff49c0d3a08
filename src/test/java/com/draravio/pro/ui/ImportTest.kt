/*
 * Imports links typed into the field, one per service, and checks the error messages and the
 * playlist titles and tracks shown.
 */
package com.draravio.pro.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import org.junit.Test

class ImportTest : AppTest() {
    @Test fun typedLinksShowPlaylistsAndErrors() {
        launch()
        // Importar with the field empty shows the prompt to paste a link.
        click("Importar")
        see("Cole o link de uma playlist do Spotify, Deezer ou YouTube Music.")
        import("veja isso: exemplo.com/musica")
        see("Link não reconhecido. Use um link do Spotify, Deezer ou YouTube Music.")
        import("https://open.spotify.com/playlist/nFHc4RX6yV8o8HYZ2cQIJv")
        see("Noite Tranquila", "Vento Norte", "Noite de Neon", "Rio Sem Fim")
        type("https://www.deezer.com/br/playlist/2350507009")
        // The keyboard's action key imports just as the Importar button does.
        ui.onNode(hasSetTextAction()).performImeAction()
        see("Sons do Brasil", "Estação Final", "Rio Sem Fim", "Noite de Neon")
        import("https://music.youtube.com/playlist?list=PL0GlUWcjb7t8oja1f9dZvPUhGAu8qSvXh")
        see("Seleção Aurora", "Café com Chuva", "Estação Final", "Trem das Seis")
    }
}
