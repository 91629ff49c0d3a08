/*
 * Formats seconds, milliseconds, byte counts, epoch dates and song counts into short display
 * strings.
 */
package com.draravio.pro.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Format {
    fun duration(seconds: Int): String {
        // Minutes are never split into hours: 3700 gives 61:40, and zero or negative gives an
        // empty string.
        if (seconds <= 0) return ""
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    fun countdown(ms: Long): String {
        // Negative input clamps to 0:00; 1999 ms truncates to 0:01.
        val s = (ms / 1000L).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    fun size(bytes: Long): String = when {
        bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
        bytes >= 1024 -> "%.0f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

    /** "dd/MM/aaaa" a partir de um epoch em milissegundos. */
    fun date(epochMs: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("pt-BR")).format(Date(epochMs))

    fun songs(n: Int): String = if (n == 1) "1 música" else "$n músicas"
}
