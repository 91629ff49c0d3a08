/*
 * Unit tests, run under Robolectric, for Errors.friendly and for Format. Errors.friendly turns
 * exceptions into short Portuguese messages. Format builds the duration, countdown, size, date and
 * song-count strings.
 */
package com.draravio.pro.util

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    /**
     * Wraps the message in a plain IOException, so only its text decides which message friendly
     * picks.
     */
    private fun f(msg: String?) = Errors.friendly(IOException(msg))

    @Test fun friendlyNetworkErrors() {
        val offline = "Sem conexão com a internet. Confira e tente de novo."
        assertEquals(offline, Errors.friendly(UnknownHostException("api.deezer.com")))
        assertEquals(offline, Errors.friendly(ConnectException("refused")))
        assertEquals("A conexão demorou demais. Tente de novo.", Errors.friendly(SocketTimeoutException()))
        assertEquals("Falha na conexão segura. Confira a data e a hora do celular.", Errors.friendly(SSLHandshakeException("x")))
    }

    @Test fun friendlyYtDlpErrors() {
        // The output holds both an unavailable error and a bot check, and the bot-check message is
        // expected, so that case must take precedence.
        assertEquals("O YouTube pediu verificação. Tente de novo em alguns minutos.",
            f("ERROR: [youtube] ab-1: Video unavailable\nERROR: [youtube] ab-1: sign in to confirm you're not a bot"))
        // A WARNING line ahead of the error does not decide the message.
        assertEquals("Vídeo privado no YouTube.", f("WARNING: x\nERROR: [youtube] ab: Private video. Sign in"))
        // Matching ignores case, as the upper-case UNAVAILABLE still matches.
        assertEquals("Vídeo indisponível no YouTube.", f("ERROR: [youtube] ab: This video is UNAVAILABLE"))
        assertEquals("Falha de conexão com o YouTube.", f("ERROR: Unable to download webpage"))
        assertEquals("Falha de conexão com o YouTube.", f("ERROR: [youtube] ab: Read timed out."))
        // An unrecognised yt-dlp error loses its "ERROR: [extractor] id: " prefix and is cut to
        // 160 characters, so 200 c's give 160.
        assertEquals("c".repeat(160), f("ERROR: [generic] x: " + "c".repeat(200)))
    }

    @Test fun friendlyOtherErrors() {
        // Other messages give their first non-blank line and drop what follows.
        assertEquals("Deezer: no data", f("\n  \nDeezer: no data\nstack"))
        // Outside yt-dlp errors the cut is at 200 characters, so 250 b's give 200.
        assertEquals("b".repeat(200), f("b".repeat(250)))
        assertEquals("Erro inesperado.", f(null))
    }

    @Test fun formats() {
        val (locale, zone) = Locale.getDefault() to TimeZone.getDefault()
        // A fixed US locale and UTC zone keep the number and date strings stable; the finally
        // block restores the defaults for later tests.
        Locale.setDefault(Locale.US); TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // A zero duration gives an empty string rather than 0:00.
            assertEquals("", Format.duration(0))
            assertEquals("2:05", Format.duration(125))
            // A negative countdown is clamped to 0:00.
            assertEquals("0:00", Format.countdown(-5_000))
            // 3,600,999 ms shows as 60:00, so minutes do not roll into hours and leftover
            // milliseconds are dropped.
            assertEquals("60:00", Format.countdown(3_600_999))
            assertEquals("1023 B", Format.size(1023))
            // 1024 bytes shows as 1 KB with no decimal, while 1,048,576 bytes shows as 1.0 MB with
            // one.
            assertEquals("1 KB", Format.size(1024))
            assertEquals("1.0 MB", Format.size(1_048_576))
            assertEquals("14/11/2023", Format.date(1_700_000_000_000))
            assertEquals("1 música", Format.songs(1))
            assertEquals("0 músicas", Format.songs(0))
        } finally { Locale.setDefault(locale); TimeZone.setDefault(zone) }
    }
}
