package com.draravio.pro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draravio.pro.download.Importer
import com.draravio.pro.ui.MainActivity
import java.io.File
import java.nio.ByteBuffer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.Stubs

/**
 * Starts the app for a person (not a test; surefire's default run skips it):
 * `mvn -B -q test -Dtest=Launch [-Dshare=<text>] [-Drobolectric.graphicsMode=NATIVE]`.
 * Prints the screen's text; with native graphics it also writes target/launch.png.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Stubs.install()
        // Native graphics look up the NIO buffer classes once, on the first call that takes a buffer, and abort when
        // that first caller is a worker (covers load on workers): one such call here, on the test thread, first.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("share")?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitUntil(60_000) { !Importer.state.value.loading }
            compose.waitForIdle()
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/launch.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
        }
    }
}
