/*
 * Drives Spotify sign-in from the Ajustes tab: connecting opens the browser, whose redirects must
 * reach the app's callback, and the account name then shows. The tests check that cancelling
 * leaves the screen as before, that disconnecting blocks importing liked songs, and that a
 * connected account lists its playlists on Baixar.
 */
package com.draravio.pro.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.draravio.pro.download.Downloads
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private fun connect() {
        tab("Ajustes"); click("Conectar Spotify")
        // The last address the browser reached, without its query, must be the app's loopback
        // callback, so the sign-in came back to the app.
        assertEquals("http://127.0.0.1:43117/callback", browse().last().substringBefore('?'))
        see("Conectado", "Marina Teste")
    }

    private fun texts() = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    @Test fun connectCancelAndDisconnect() {
        launch(); tab("Ajustes")
        // The texts before connecting are kept, because Cancelar must restore them exactly.
        val idle = texts(); click("Conectar Spotify")
        waitFor { has("Aguardando login no navegador…") && shadowOf(app).peekNextStartedActivity() != null }
        click("Cancelar"); see("Conectar Spotify")
        assertEquals(idle, texts())
        // Takes the browser request left by the cancelled attempt, so browse() in connect waits
        // for the new one instead of opening the old.
        shadowOf(app).nextStartedActivity
        connect()
        click("Desconectar"); see("Conectar Spotify")
        tab("Baixar"); import("https://open.spotify.com/collection/tracks")
        see("Para importar suas Músicas Curtidas, conecte sua conta do Spotify em Ajustes.")
    }

    @Test fun accountPlaylistsAndLikedSongs() {
        launch(); connect(); tab("Baixar")
        see("Suas playlists do Spotify", "Músicas Curtidas", "Viagem de Domingo", "Noite Tranquila", "Mais de Cem")
        click("Músicas Curtidas")
        see("Sol de Inverno", "Areia Clara", "Café com Chuva", "Trem das Seis")
        // Four tracks are loaded, matching the four liked songs on screen.
        assertEquals(4, Downloads.state.value.tracks.size)
    }
}
