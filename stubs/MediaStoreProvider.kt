// Stands in for Android's MediaStore provider (authority "media"), which Robolectric lacks: rows kept in
// memory, each file written in the emulated storage's public folder its RELATIVE_PATH names (Music/...).
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private val rows = mutableMapOf<Long, ContentValues>()
    private var lastId = 0L

    override fun onCreate() = true
    /**
     * This stub always gives null, while Android's MediaStore gives the MIME type of an item Uri.
     */
    override fun getType(uri: Uri): String? = null

    private fun file(row: ContentValues): File {
        val (top, rest) = row.getAsString(MediaColumns.RELATIVE_PATH).split("/", limit = 2)
        return File(Environment.getExternalStoragePublicDirectory(top),
            rest + row.getAsString(MediaColumns.DISPLAY_NAME))
    }

    /** The rows of [uri] (one when it ends with an id) that meet a selection of "column = value" and AND. */
    private fun select(uri: Uri, selection: String?, args: Array<out String>?): Map<Long, ContentValues> {
        val given = args.orEmpty().iterator()
        // This stub understands only "column = value" terms joined by " AND ", unlike MediaStore,
        // which takes any SQLite WHERE clause.
        val wanted = selection.orEmpty().split(" AND ").filter(String::isNotBlank).map { term ->
            val (column, value) = term.split("=").map(String::trim)
            column to if (value == "?") given.next() else value
        }
        val id = uri.lastPathSegment?.toLongOrNull()
        return rows.filter { (key, row) ->
            (id == null || key == id) && wanted.all { (column, value) -> row.getAsString(column) == value }
        }
    }

    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ++lastId
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                                     args: Array<out String>?, sortOrder: String?) =
        MatrixCursor(projection ?: arrayOf(MediaColumns._ID)).apply {
            for ((id, row) in select(uri, selection, args)) addRow(columnNames.map {
                when (it) { MediaColumns._ID -> id; MediaColumns.SIZE -> file(row).length(); else -> row.get(it) }
            })
        }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        select(uri, selection, args).values.onEach { it.putAll(values) }.size

    @Synchronized override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        select(uri, selection, args).onEach { (id, row) -> rows.remove(id); file(row).delete() }.size

    @Synchronized override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(select(uri, null, null).values.single())
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
