/*
 * Turns any Throwable into a short Portuguese message. Known network exception types get fixed
 * texts. For anything else, the message is searched for its last line starting with ERROR:, and
 * that reason is matched against known YouTube phrases. Without such a line, the first non-blank
 * line is used.
 */
package com.draravio.pro.util

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Traduz erros técnicos em mensagens curtas e acionáveis em português. */
object Errors {
    fun friendly(e: Throwable): String = when (e) {
        is UnknownHostException, is ConnectException ->
            "Sem conexão com a internet. Confira e tente de novo."
        is SocketTimeoutException -> "A conexão demorou demais. Tente de novo."
        is SSLException -> "Falha na conexão segura. Confira a data e a hora do celular."
        else -> {
            val msg = (e.message ?: "").trim()
            val lines = msg.lines().map { it.trim() }
            // Only the last ERROR: line counts when the message holds several.
            val yt = lines.lastOrNull { it.startsWith("ERROR:") }
            if (yt != null) {
                val reason = yt.removePrefix("ERROR:")
                // Tira o prefixo de extrator/id ("[youtube] va-x: ...").
                val clean = reason.replace(Regex("""^\s*\[[^\]]+]\s*[\w-]+:\s*"""), "").trim()
                // Checks run in order, so a reason containing both "Private video" and
                // "unavailable" gets the private-video text.
                when {
                    clean.contains("Sign in to confirm", true) ->
                        "O YouTube pediu verificação. Tente de novo em alguns minutos."
                    clean.contains("Private video", true) -> "Vídeo privado no YouTube."
                    clean.contains("unavailable", true) -> "Vídeo indisponível no YouTube."
                    clean.contains("Unable to download", true) ||
                        clean.contains("timed out", true) -> "Falha de conexão com o YouTube."
                    else -> clean.take(160)
                }
            } else {
                // A null or blank message falls back to the generic text; any other message is cut
                // to 200 characters.
                msg.lineSequence().firstOrNull { it.isNotBlank() }?.take(200) ?: "Erro inesperado."
            }
        }
    }
}
