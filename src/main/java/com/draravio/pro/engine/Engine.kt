package com.draravio.pro.engine

import android.content.Context
import com.draravio.pro.util.Prefs
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Motor on-device: yt-dlp via youtubedl-android e o binário ffmpeg nativo
 * para a conversão para MP3.
 */
object Engine {

    sealed interface State {
        data object Loading : State
        data object Ready : State
        data class Failed(val message: String) : State
    }

    // 86.400.000 ms = 24 h entre atualizações silenciosas.
    private const val YTDLP_CHECK_MS = 86_400_000L

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _version = MutableStateFlow<String?>(null)
    val version: StateFlow<String?> = _version.asStateFlow()

    private lateinit var app: Context
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        // Holds the application context so no Activity is kept alive.
        app = context.applicationContext
        scope.launch {
            try {
                YoutubeDL.getInstance().init(app)
                FFmpeg.getInstance().init(app)
                _version.value = YoutubeDL.getInstance().versionName(app)
                _state.value = State.Ready
                // With no stored timestamp the default 0 makes the check due on the first start.
                val due = System.currentTimeMillis() -
                    Prefs.long("ytdlpCheckedAt", 0L) > YTDLP_CHECK_MS
                // Update failures are swallowed because the engine is already Ready with the
                // installed yt-dlp.
                if (due) try { updateYtDlp() } catch (e: Throwable) { /* falha na atualização é ignorada */ }
            } catch (t: Throwable) {
                _state.value = State.Failed(t.message ?: t.javaClass.simpleName)
            }
        }
    }

    /** Suspende até o motor estar pronto; lança se ele falhou. */
    suspend fun awaitReady() {
        // State only moves from Loading to Ready or Failed, so this waits once and then returns at
        // once on later calls.
        when (val s = state.first { it !is State.Loading }) {
            is State.Failed -> throw IOException("O motor de download não iniciou: ${s.message}")
            else -> Unit
        }
    }

    /**
     * Atualiza o binário yt-dlp on-device.
     * Retorna true se uma atualização foi aplicada.
     */
    suspend fun updateYtDlp(): Boolean = withContext(Dispatchers.IO) {
        awaitReady()
        val status = YoutubeDL.getInstance()
            .updateYoutubeDL(app, YoutubeDL.UpdateChannel.STABLE)
        // Stored only after the update call returns; if it throws, the next init tries again.
        Prefs.setLong("ytdlpCheckedAt", System.currentTimeMillis())
        _version.value = YoutubeDL.getInstance().versionName(app)
        status == YoutubeDL.UpdateStatus.DONE
    }

    /**
     * Executa o yt-dlp e devolve a saída padrão. [onProgress] é opcional.
     * Cancelar a coroutine mata o processo nativo correspondente.
     */
    suspend fun ytdlp(args: List<String>, onProgress: ((Float) -> Unit)? = null): String {
        awaitReady()
        // A unique id lets destroyProcessById stop only this run.
        val processId = UUID.randomUUID().toString()
        // Cache do yt-dlp na pasta de cache do app.
        val request = YoutubeDLRequest(emptyList<String>())
            .addOption("--cache-dir", File(app.cacheDir, "yt-dlp").absolutePath)
            .addCommands(args)
        return killOnCancel(kill = { YoutubeDL.getInstance().destroyProcessById(processId) }) {
            YoutubeDL.getInstance().execute(request, processId) { progress, _, _ ->
                onProgress?.invoke(progress)
            }.out
        }
    }

    // ==================================================================
    // FFmpeg (conversão para MP3)
    // ==================================================================

    /**
     * Roda o binário ffmpeg nativo com [args] e devolve linhas de STDOUT via
     * [onLine]. Falha se ffmpeg sair != 0.
     */
    suspend fun ffmpeg(args: List<String>, onLine: (String) -> Unit) {
        awaitReady()
        val nativeBin = File(app.applicationInfo.nativeLibraryDir, "libffmpeg.so")
        // Bibliotecas do python/ffmpeg extraídas pelo youtubedl-android.
        val root = File(app.noBackupFilesDir, "youtubedl-android/packages")
        val pb = ProcessBuilder(listOf(nativeBin.absolutePath) + args)
            .apply {
                environment()["LD_LIBRARY_PATH"] =
                    "${root}/python/usr/lib:${root}/ffmpeg/usr/lib"
                environment()["TMPDIR"] = app.cacheDir.absolutePath
            }
        val process = withContext(Dispatchers.IO) { pb.start() }
        val tail = StringBuilder()
        // Stderr is drained on its own thread so the process cannot stall on a full pipe while
        // stdout is read below.
        val errThread = thread(isDaemon = true) {
            process.errorStream.bufferedReader().forEachLine { line ->
                synchronized(tail) {
                    tail.append(line).append('\n')
                    // mantém um rabo curto p/ mensagem de falha
                    if (tail.length > 6000) tail.delete(0, tail.length - 6000)
                }
            }
        }
        killOnCancel(kill = { process.destroy() }) {
            process.inputStream.bufferedReader().forEachLine(onLine)
            val code = process.waitFor()
            // Aguarda a thread de stderr para ter o fim da saída de erro.
            errThread.join(2_000)
            if (code != 0) {
                val last = synchronized(tail) {
                    // Empty when stderr had no text; trim() then drops the trailing space in the
                    // message.
                    tail.lines().lastOrNull { it.isNotBlank() }.orEmpty()
                }
                throw IOException("A conversão para MP3 falhou (ffmpeg $code). $last".trim())
            }
        }
    }

    /**
     * Roda [block] em Dispatchers.IO; se a coroutine for cancelada enquanto
     * ele roda, chama [kill]. Ao terminar, o vigia é cancelado, o que também
     * chama [kill].
     */
    private suspend fun <T> killOnCancel(kill: () -> Unit, block: () -> T): T = coroutineScope {
        val watchdog = launch {
            try {
                // Both cancelling the coroutine and the normal watchdog.cancel() end up here, so
                // kill always runs once the block ends, even on success.
                awaitCancellation()
            } catch (e: Throwable) {
                kill()
                throw e
            }
        }
        val result = try {
            // The block blocks its thread and does not react to cancellation by itself; killing
            // the process is what makes it return.
            withContext(Dispatchers.IO) { block() }
        } catch (e: Throwable) {
            watchdog.cancel()
            throw e
        }
        watchdog.cancel()
        result
    }
}
