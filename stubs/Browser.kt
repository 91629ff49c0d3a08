// Stands in for the web browser the app opens addresses in (Robolectric has none): takes the app's pending
// ACTION_VIEW intents and loads each http(s) address, following its redirects by hand (https may lead to http).
package stubs

import android.content.Intent
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Browser {
    /** Opens the addresses the app asked to view since the last call; returns each one loaded, redirects too. */
    fun open(): List<String> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val views = generateSequence { app.nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
            .mapNotNull { it.dataString }.toList().asReversed()
        val opened = mutableListOf<String>()
        val loader = thread {
            for (view in views) {
                var url = view
                while (true) {
                    opened += url
                    if (!url.startsWith("http")) break
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.instanceFollowRedirects = false
                    val code = conn.responseCode
                    (conn.errorStream ?: conn.inputStream)?.use { it.readBytes() }
                    url = conn.getHeaderField("Location")?.takeIf { code in 300..399 }
                        ?.let { URL(URL(url), it).toString() } ?: break
                }
            }
        }
        // The app may answer a loaded address on the main looper, which this thread then runs.
        while (loader.isAlive) { shadowOf(Looper.getMainLooper()).idle(); loader.join(10) }
        return opened
    }
}
