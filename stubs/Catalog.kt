// Stand-in data: the catalog that the local servers and the yt-dlp stand-in answer from, in place of
// the real Spotify, Deezer, YouTube, update and yt-dlp release data. A run points at its own file with
// -Dcatalog=<path>; the default is stubs/catalog.json.
package stubs

import java.io.File
import org.json.JSONObject

object Catalog {
    /** Read at each use, so a run can change the file while the app runs. */
    val json: JSONObject get() = JSONObject(File(System.getProperty("catalog") ?: "stubs/catalog.json").readText())
}
