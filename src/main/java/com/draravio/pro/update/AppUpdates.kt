package com.draravio.pro.update

import com.draravio.pro.BuildConfig
import com.draravio.pro.util.Http
import com.draravio.pro.util.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Checagem de atualização.
 * Compara o versionCode publicado com o da build instalada e expõe o resultado
 * num StateFlow.
 */
object AppUpdates {

    data class Available(val version: String, val size: Long, val url: String)

    private val _available = MutableStateFlow<Available?>(null)
    val available: StateFlow<Available?> = _available.asStateFlow()

    /** Intervalo da checagem (10 min). */
    const val CHECK_EVERY_MS = 10 * 60_000L

    /**
     * Consulta o latest e atualiza o flow. Erro de rede resulta em nenhum
     * update disponível (null), sem lançar.
     */
    suspend fun check(): Available? = withContext(Dispatchers.IO) {
        val data = runCatching { Http.getJson("https://updates.example/api/android/latest") }.getOrNull()
        val available = if (data == null) {
            null
        } else {
            // A missing versionCode reads as 0, so it never counts as newer than this build.
            val versionCode = data.optInt("versionCode")
            if (data.optBoolean("available") && versionCode > BuildConfig.VERSION_CODE) {
                Available(
                    version = data.str("version").orEmpty(),
                    size = data.optLong("size"),
                    url = "https://updates.example" + (data.str("url") ?: "/download/android"),
                )
            } else {
                null
            }
        }
        // Written on every check, so a failed or negative check clears a previously announced
        // update.
        _available.value = available
        available
    }
}
