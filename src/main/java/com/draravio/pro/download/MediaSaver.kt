/*
 * Copies a finished temporary MP3 into the shared Music folder under ROOT, optionally inside a
 * subfolder, and checks whether a file of that name is already there. Both existing and save
 * branch on SDK level. Below Q they use a java.io.File under the public Music directory. From Q on
 * they go through MediaStore, using the RELATIVE_PATH built by relativePath. Callers can check
 * existing first, then call save, which returns the number of bytes written.
 */
package com.draravio.pro.download

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.media.MediaScannerConnection
import java.io.File
import java.io.IOException

/**
 * Grava o MP3 na pasta Música compartilhada (Music/Playlist Converter Pro/).
 * No Android 10+ usa MediaStore; antes do 29, grava direto no armazenamento
 * público e pede ao MediaScanner para indexar o arquivo.
 */
object MediaSaver {
    const val ROOT = "Playlist Converter Pro"

    /**
     * Example: subfolder "Rock" gives "Music/Playlist Converter Pro/Rock/", and null gives
     * "Music/Playlist Converter Pro/". existing compares this string for equality, so save and
     * existing must build it the same way.
     */
    private fun relativePath(subfolder: String?): String =
        Environment.DIRECTORY_MUSIC + "/" + ROOT + "/" + (subfolder?.plus("/") ?: "")

    /** Caminho amigável para exibir ao usuário. */
    fun displayPath(subfolder: String?): String =
        relativePath(subfolder).trimEnd('/').replace("/", " › ")

    private fun legacyFile(fileName: String, subfolder: String?): File {
        val base = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), ROOT)
        return File(if (subfolder != null) File(base, subfolder) else base, fileName)
    }

    /** Já existe um arquivo com esse nome? Retorna o tamanho em bytes ou null. */
    fun existing(context: Context, fileName: String, subfolder: String?): Long? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val f = legacyFile(fileName, subfolder)
            return if (f.isFile) f.length() else null
        }
        val resolver = context.contentResolver
        val selection =
            "${MediaStore.Audio.Media.RELATIVE_PATH} = ? AND ${MediaStore.Audio.Media.DISPLAY_NAME} = ? AND ${MediaStore.Audio.Media.IS_PENDING} = 0"
        val args = arrayOf(relativePath(subfolder), fileName)
        resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media.SIZE),
            selection,
            args,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        return null
    }

    /** Salva o arquivo temporário na pasta Música. Retorna o tamanho gravado. */
    @Throws(IOException::class)
    fun save(context: Context, source: File, fileName: String, subfolder: String?): Long {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val target = legacyFile(fileName, subfolder)
            target.parentFile?.mkdirs()
            // overwrite = true replaces a same-named file. scanFile runs asynchronously with no
            // callback, so the returned length does not wait for indexing.
            source.copyTo(target, overwrite = true)
            MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf("audio/mpeg"), null)
            return target.length()
        }

        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath(subfolder))
            // The pending flag hides the new entry until its bytes are written, and the update
            // after the copy clears it.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
        }
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Não foi possível gravar na pasta Música.")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                source.inputStream().use { it.copyTo(out) }
            } ?: throw IOException("Não foi possível gravar na pasta Música.")
            resolver.update(uri, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
            return source.length()
        } catch (e: Exception) {
            // If anything fails after the insert, the pending row is deleted, any delete error is
            // ignored, and the original exception is rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }
}
