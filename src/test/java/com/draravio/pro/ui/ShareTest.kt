/*
 * Checks that a music link is imported and its titles shown however it arrives: as shared text at
 * launch, as a later share to the running activity, or pasted from the clipboard.
 */
package com.draravio.pro.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test

class ShareTest : AppTest() {
    private fun share(text: String) = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test fun sharedAndPastedLinksImport() {
        // The shared text has words before the link, and the link is still found and imported.
        launch(share("Ouça no Deezer: https://link.deezer.com/s/XdBCsHwMGsTHP5EoHx5vl"))
        see("Pista Deezer", "Avenida Central", "Maré Alta")
        // newIntent hands a second share to the activity that is already running, without a fresh
        // launch.
        activity.newIntent(share("https://open.spotify.com/track/XAWZ8R2a3Hs1jX9CjnTGSi?si=x"))
        see("Primeira Luz", "Tiago Reis")
        app.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", "https://www.deezer.com/playlist/2350507009"))
        ui.onNodeWithContentDescription("Colar").performClick()
        see("Sons do Brasil", "Rio Sem Fim")
    }
}
