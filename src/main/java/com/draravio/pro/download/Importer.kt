/*
 * Holds the import screen's state in a StateFlow and turns a pasted or shared link into a playlist
 * load. Both share and import pass the text through Sources.extractUrl. When that returns null,
 * they only set an error message and leave any running job alone. Otherwise import cancels the
 * previous job and starts a coroutine on the main dispatcher. That coroutine resolves the URL and
 * hands the result to Downloads.load. State is set to loading before the launch, then back to not
 * loading, or to an error, when the coroutine ends.
 */
package com.draravio.pro.download

import com.draravio.pro.sources.Sources
import com.draravio.pro.util.Errors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Ação do "Importar": resolve a playlist a partir do link colado. */
object Importer {
    data class State(
        val link: String = "",
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun setLink(text: String) {
        _state.value = _state.value.copy(link = text, error = null)
    }

    /** Extrai a URL do texto compartilhado e resolve. */
    fun share(text: String) {
        val url = Sources.extractUrl(text)
        if (url == null) {
            setError("Não encontrei um link nesse compartilhamento.")
            return
        }
        setLink(url)
        import(url)
    }

    private fun setError(msg: String) {
        _state.value = _state.value.copy(loading = false, error = msg)
    }

    private var job: Job? = null
    /**
     * SupervisorJob keeps one failed import from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Resolve a playlist e a carrega em Downloads; cancela uma importação anterior em andamento. */
    fun import(raw: String = _state.value.link) {
        val url = Sources.extractUrl(raw)
        if (url == null) {
            setError(
                if (raw.isBlank()) "Cole o link de uma playlist do Spotify, Deezer ou YouTube Music."
                else "Link não reconhecido. Use um link do Spotify, Deezer ou YouTube Music.",
            )
            return
        }
        job?.cancel()
        // A fresh State replaces the copy, which clears any earlier error while storing the
        // extracted URL as the link.
        _state.value = State(link = url, loading = true)
        job = scope.launch {
            try {
                Downloads.load(Sources.resolve(url))
                _state.value = State(link = url, loading = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                setError(Errors.friendly(e))
            }
        }
    }
}
