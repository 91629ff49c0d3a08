// Stands in for youtubedl-android's FFmpeg (init, which installs the Android ffmpeg): links Debian's
// /usr/bin/ffmpeg as libffmpeg.so into the app's native library folder (made here, as Robolectric gives
// none), where Engine.ffmpeg runs it.
package com.yausername.ffmpeg

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

object FFmpeg {
    @JvmStatic fun getInstance() = this

    fun init(context: Context) {
        val info = context.applicationInfo
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(context.dataDir, "lib").path
        val lib = File(info.nativeLibraryDir, "libffmpeg.so")
        if (lib.exists()) return
        lib.parentFile.mkdirs()
        Files.createSymbolicLink(lib.toPath(), Paths.get("/usr/bin/ffmpeg"))
    }
}
