/*
 * Keeps download preferences in a StateFlow backed by Prefs. init reads the stored values once.
 * Each setter writes to Prefs first and then updates the flow. Until init runs, the flow holds the
 * defaults from Values.
 */
package com.draravio.pro.download

import com.draravio.pro.util.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Preferências de download. */
object Settings {
    data class Values(
        val concurrency: Int = 2,
        val subfolderPerPlaylist: Boolean = true,
        val nameTemplate: String = TEMPLATES.first().first,
    )

    /**
     * Each pair holds a placeholder pattern and its label for the user, and the first pair is the
     * default.
     */
    val TEMPLATES: List<Pair<String, String>> = listOf(
        "{artist} - {title}" to "Artista - Música",
        "{title} - {artist}" to "Música - Artista",
        "{index} - {artist} - {title}" to "01 - Artista - Música",
        "{title}" to "Música",
    )

    private val _values = MutableStateFlow(Values())
    val values: StateFlow<Values> = _values.asStateFlow()

    fun init() {
        /**
         * Example: a stored 7 becomes 4, and 0 becomes 1.
         */
        val c = Prefs.int("concurrency", 2).coerceIn(1, 4)
        val sub = Prefs.bool("subfolderPerPlaylist", true)
        /**
         * A stored template not found in TEMPLATES falls back to the first one.
         */
        val tpl = Prefs.str("nameTemplate").takeIf { t -> TEMPLATES.any { it.first == t } }
            ?: TEMPLATES.first().first
        _values.value = Values(c, sub, tpl)
    }

    fun setConcurrency(n: Int) {
        val v = n.coerceIn(1, 4)
        Prefs.setInt("concurrency", v)
        _values.value = _values.value.copy(concurrency = v)
    }

    fun setSubfolder(on: Boolean) {
        Prefs.setBool("subfolderPerPlaylist", on)
        _values.value = _values.value.copy(subfolderPerPlaylist = on)
    }

    /**
     * The template is stored as given, and only init checks it against TEMPLATES.
     */
    fun setNameTemplate(t: String) {
        Prefs.setStr("nameTemplate", t)
        _values.value = _values.value.copy(nameTemplate = t)
    }
}
