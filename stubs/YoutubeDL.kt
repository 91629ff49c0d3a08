// Stands in for youtubedl-android's YoutubeDL, YoutubeDLRequest and YoutubeDLResponse (the members Engine
// calls) and for yt-dlp with YouTube behind it, which can't run here: same class names, found first on the
// test class path; answers from the catalog's "youtube" and "ytdlp" parts; a download is a generated tone.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import stubs.Catalog

class YoutubeDLRequest(urls: List<String>) {
    val args = urls.toMutableList()
    fun addOption(option: String, value: String) = apply { args += listOf(option, value) }
    fun addCommands(commands: List<String>) = apply { args += commands }
}

/**
 * Carries only the output text; the library's response also holds the exit code, stderr, command
 * and elapsed time.
 */
class YoutubeDLResponse(val out: String)

object YoutubeDL {
    sealed class UpdateChannel { object STABLE : UpdateChannel() }
    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }
    class CanceledException : Exception()

    private const val RATE = 8000
    private const val STEPS = 10
    private val running = ConcurrentHashMap.newKeySet<String>()

    @JvmStatic fun getInstance() = this

    /**
     * Does nothing in this stub, unlike the library's init, which unpacks Python and yt-dlp and
     * can throw YoutubeDLException.
     */
    fun init(context: Context) {}

    private fun versionFile(context: Context) = File(context.noBackupFilesDir, "yt-dlp.version")

    fun versionName(context: Context): String = versionFile(context).takeIf { it.exists() }?.readText()
        ?: Catalog.json.getJSONObject("ytdlp").getString("installed")

    /**
     * Downloads nothing: it writes the catalog's "latest" version to the version file, and the
     * channel argument is ignored.
     */
    fun updateYoutubeDL(context: Context, channel: UpdateChannel): UpdateStatus {
        val latest = Catalog.json.getJSONObject("ytdlp").getString("latest")
        if (versionName(context) == latest) return UpdateStatus.ALREADY_UP_TO_DATE
        versionFile(context).writeText(latest)
        return UpdateStatus.DONE
    }

    /**
     * Only drops the id from the running set, so a stubbed download stops at its next step with
     * CanceledException; the library kills a real process.
     */
    fun destroyProcessById(id: String): Boolean = running.remove(id)

    /** Fails as yt-dlp does: YoutubeDLException with its stderr, or CanceledException once destroyed. */
    fun execute(request: YoutubeDLRequest, processId: String,
                callback: (Float, Long, String) -> Unit): YoutubeDLResponse {
        running += processId
        try {
            val args = request.args
            val url = args.last()
            val yt = Catalog.json.getJSONObject("youtube")
            val videos = yt.getJSONObject("videos")
            val list = Regex("""[?&]list=([\w-]+)""").find(url)?.groupValues?.get(1)
            val search = Regex("""^ytsearch(\d*):(.*)""").find(url)?.groupValues
            val id = Regex("""(?:[?&]v=|youtu\.be/|/shorts/)([\w-]{11})""").find(url)?.groupValues?.get(1)
            // Without -J no media is fetched: download writes a generated WAV tone in ten steps
            // instead.
            if ("-J" !in args) return YoutubeDLResponse(download(info(videos, id ?: unsupported(url)),
                args[args.indexOf("-o") + 1], processId, callback))
            val json = when {
                search != null -> playlist(search[2], search[2],
                    ranked(videos, words(search[2]), search[1].toIntOrNull() ?: 1).map { entry(videos, it) })
                list != null -> {
                    val p = yt.getJSONObject("playlists").optJSONObject(list)
                        ?: fail("ERROR: [youtube:tab] $list: The playlist does not exist.")
                    val ids = p.getJSONArray("videos")
                    playlist(list, p.getString("title"), (0 until ids.length()).map { entry(videos, ids.getString(it)) })
                }
                id != null -> info(videos, id)
                else -> unsupported(url)
            }
            return YoutubeDLResponse(json.toString())
        } finally {
            running.remove(processId)
        }
    }

    /** Up to [count] public videos, most query words in title and channel first; none for no word. */
    private fun ranked(videos: JSONObject, query: Set<String>, count: Int) = videos.keys().asSequence()
        .map { it to videos.getJSONObject(it) }.filter { !it.second.optBoolean("private") }
        .map { (id, v) -> id to words("${v.getString("title")} ${v.getString("channel")}").count(query::contains) }
        .filter { it.second > 0 }.sortedByDescending { it.second }.take(count).map { it.first }.toList()

    private fun fail(message: String): Nothing = throw YoutubeDLException(message)
    private fun unsupported(url: String): Nothing = fail("ERROR: Unsupported URL: $url")

    private fun words(text: String) =
        text.lowercase().split(Regex("""[^\p{L}\p{N}]+""")).filter { it.isNotEmpty() }.toSet()

    private fun info(videos: JSONObject, id: String): JSONObject {
        val v = videos.optJSONObject(id) ?: fail("ERROR: [youtube] $id: Video unavailable")
        if (v.optBoolean("private"))
            fail("ERROR: [youtube] $id: Private video. Sign in if you've been granted access to this video")
        return JSONObject(v.toString()).put("id", id).put("uploader", v.getString("channel"))
    }

    private fun entry(videos: JSONObject, id: String): JSONObject {
        val v = videos.optJSONObject(id) ?: return JSONObject().put("id", id).put("title", "[Deleted video]")
        if (v.optBoolean("private")) return JSONObject().put("id", id).put("title", "[Private video]")
        return JSONObject().put("id", id).put("title", v["title"]).put("channel", v["channel"])
            .put("duration", v["duration"])
    }

    private fun playlist(id: String, title: String, entries: List<JSONObject>) =
        JSONObject().put("_type", "playlist").put("id", id).put("title", title).put("entries", JSONArray(entries))

    /** Writes a 440 Hz tone as long as the video into "<output>.part", then renames it to the output. */
    private fun download(info: JSONObject, template: String, processId: String,
                         callback: (Float, Long, String) -> Unit): String {
        info.put("ext", "wav")
        val path = Regex("""%\((\w+)\)s""").replace(template) { info.optString(it.groupValues[1]) }
        val samples = info.getInt("duration") * RATE
        val part = File("$path.part").apply { parentFile?.mkdirs() }
        part.outputStream().buffered().use { out ->
            out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2).array())
            for (step in 1..STEPS) {
                if (processId !in running) throw CanceledException()
                val from = samples * (step - 1) / STEPS
                val chunk = ByteBuffer.allocate((samples * step / STEPS - from) * 2).order(ByteOrder.LITTLE_ENDIAN)
                while (chunk.hasRemaining())
                    chunk.putShort((sin((from + chunk.position() / 2) * 880 * Math.PI / RATE) * 8000).toInt().toShort())
                out.write(chunk.array())
                val percent = 100f * step / STEPS
                callback(percent, 0L, "[download] $percent% of ${samples * 2 + 44} bytes")
                Thread.sleep(30)
            }
        }
        part.renameTo(File(path))
        return "[download] Destination: $path\n"
    }
}
